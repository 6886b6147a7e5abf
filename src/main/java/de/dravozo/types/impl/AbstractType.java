/*
 * Holds the four values every DRAVOZO type shares, set once and read through getters. Equality and
 * hashing use all four, and a match also needs the exact same runtime class.
 */
package de.dravozo.types.impl;

import de.dravozo.types.DravozoType;

/**
 * Common part of all DRAVOZO types: name, description, required flag and type code.
 */
public abstract class AbstractType implements DravozoType {
	private final String name;
	private final String description;
	private final boolean required;
	private final int type;

	protected AbstractType(String name, String description, boolean required, int type) {
		this.name = name;
		this.description = description;
		this.required = required;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRequired() {
		return required;
	}

	public int getType() {
		return type;
	}

	/**
	 * Combines the fields with the usual 31 multiplier; a null name or description adds 0, and the
	 * flag adds 1231 for true or 1237 for false.
	 */
	public int hashCode() {
		int result = 31 + ((name == null) ? 0 : name.hashCode());
		result = 31 * result + ((description == null) ? 0 : description.hashCode());
		result = 31 * result + (required ? 1231 : 1237);
		return 31 * result + type;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Because getClass is compared, a subclass instance never equals a parent-class instance
		// that has the same values.
		if (obj == null || getClass() != obj.getClass())
			return false;
		AbstractType other = (AbstractType) obj;
		return type == other.type && required == other.required
				&& (name == null ? other.name == null : name.equals(other.name))
				&& (description == null ? other.description == null : description.equals(other.description));
	}
}
