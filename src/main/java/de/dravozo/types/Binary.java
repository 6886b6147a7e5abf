/*
 * Describes an element of type binary that carries one extra string, the content type. It is set
 * once at construction and used in equals, hashCode and toString.
 */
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
		super(elementName, description, required, 3);
		this.contentType = contentType;
	}
	public String getContentType() {
		return this.contentType;
	}
	public boolean equals(Object o) {
		// Since the class is final, instanceof accepts exactly Binary instances; a null
		// contentType equals only another null.
		if (!(o instanceof Binary) || !super.equals(o)) {
			return false;
		}
		String other = ((Binary) o).contentType;
		return this.contentType == null ? other == null : this.contentType.equals(other);
	}
	public int hashCode() {
		return 31 * super.hashCode() + (this.contentType == null ? 0 : this.contentType.hashCode());
	}
	public String toString() {
		// A null content type is printed as the text null.
		return new StringBuffer()
				.append("[Binary: name=")
				.append(super.getName())
				.append(", encoding=")
				.append(this.contentType)
				.append("]")
				.toString();
	}
}
