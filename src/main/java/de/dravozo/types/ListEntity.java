/*
 * Describes an element of type listEntity that holds a typeRef string next to the inherited name,
 * description and required flag, and passes code 5 to AbstractType. Equality and hashing include
 * typeRef, with null treated as a value of its own.
 */
package de.dravozo.types;

import de.dravozo.types.impl.AbstractType;

/**
 * The class for the DravoZo type "listEntity".
 */
public final class ListEntity extends AbstractType {
	private String typeRef = null;
	
	public ListEntity(String elementName, String description, boolean required, String typeRef) {
		super(elementName, description, required, 5);
		this.typeRef = typeRef;
	}
	public String getTypeRef() {
		return this.typeRef;
	}
	/**
	 * A null typeRef adds 0, so the result is then 31 times super.hashCode().
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((typeRef == null) ? 0 : typeRef.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || (getClass() != obj.getClass())) {
			return false;
		}
		final ListEntity other = (ListEntity) obj;
		if (typeRef == null) {
			if (other.typeRef != null) {
				return false;
			}
		} else if (!typeRef.equals(other.typeRef)) {
			return false;
		}
		return true;
	}
	/**
	 * A null typeRef drops its part entirely: name x with no typeRef and no description prints as
	 * [ListEntity: name=x;description=<n.a.>].
	 */
	public String toString() {
		return new StringBuffer()
				.append("[ListEntity: name=")
				.append(super.getName())
				.append((this.typeRef == null) ? "" : ";typeRef=" + this.typeRef)
				.append(";description=")
				.append(super.getDescription() == null ? "<n.a.>" : super.getDescription())
				.append("]")
				.toString();
	}
}
