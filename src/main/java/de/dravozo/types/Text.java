/*
 * Describes an element of type text with an optional regular expression string, passed with code 8
 * to AbstractType. The pattern is stored and returned as given and is not compiled or checked
 * here.
 */
package de.dravozo.types;

import de.dravozo.types.impl.AbstractType;

/**
 * The class for the DravoZo type "text".
 */
public final class Text extends AbstractType {
	/**
	 * Package access lets classes in de.dravozo.types reassign this field; because hashCode and
	 * equals read it, changing it alters the instance's hash.
	 */
	String regExp;

	public Text(String elementName, String description, boolean required, String regExp) {
		super(elementName, description, required, 8);
		this.regExp = regExp;
	}
	public String getRegExp() {
		return this.regExp;
	}
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((regExp == null) ? 0 : regExp.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || (getClass() != obj.getClass())) {
			return false;
		}
		final Text other = (Text) obj;
		if (regExp == null) {
			if (other.regExp != null) {
				return false;
			}
		} else if (!regExp.equals(other.regExp)) {
			return false;
		}
		return true;
	}
	public String toString() {
		return new StringBuffer()
				.append("[Text: name=")
				.append(super.getName())
				.append((this.regExp == null) ? "" : ";regExp=" + this.regExp)
				.append(";description=")
				.append(super.getDescription() == null ? "<n.a.>" : super.getDescription())
				.append("]")
				.toString();
	}
}
