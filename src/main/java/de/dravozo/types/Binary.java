package de.dravozo.types;

import de.dravozo.types.impl.AbstractType;

/**
 * The class for the DravoZo type "binary".
 */
public final class Binary extends AbstractType {
	private final String contentType;
	/**
	 * The constructor.
	 */
	public Binary(String elementName, String description, boolean required, String contentType) {
		// Type code 3.
		super(elementName, description, required, 3);
		this.contentType = contentType;
	}
	public String getContentType() {
		return this.contentType;
	}
	public String toString() {
		// contentType is appended as is, so an unset value prints as "null".
		return new StringBuffer()
				.append("[Binary: name=")
				.append(super.getName())
				.append(", encoding=")
				.append(this.contentType)
				.append("]")
				.toString();
	}
}
