/*
 * Describes an element of type activity, which adds no fields of its own and passes code 1 to
 * AbstractType; equals and hashCode are inherited as they are.
 */
package de.dravozo.types;

import de.dravozo.types.impl.AbstractType;

/**
 * The class for the DravoZo type "activity".
 */
public final class Activity extends AbstractType {
	/**
	 * The constructor.
	 */
	public Activity(String elementName, String description, boolean required) {
		super(elementName, description, required, 1);
	}
	public String toString() {
		return new StringBuffer()
				.append("[Activity: name=")
				.append(super.getName())
				.append(";description=")
				.append(super.getDescription() == null ? "<n.a.>" : super.getDescription())
				.append("]")
				.toString();
	}
}
