/*
 * Describes an element of type absolute. Besides the name, description and required flag handed to
 * AbstractType, it holds an optional unit and optional numeric min, max and resolution, all fixed
 * at construction. The getters return these values unchanged. equals, hashCode and toString
 * combine the inherited state with all four fields, so two instances that differ only in unit are
 * unequal.
 */
package de.dravozo.types;

import de.dravozo.types.impl.AbstractType;

/**
 * The class for the DravoZo type "absolute".
 */
public final class Absolute extends AbstractType {
	private final String unit;
	private final Double min;
	private final Double max;
	private final Double resolution;

	/**
	 * The constructor.
	 */
	public Absolute(String elementName, String description, boolean required, String unit, Double min, Double max, Double res) {
		// Passes the fixed code 0 to AbstractType; the other classes shown here pass their own
		// codes, 1 through 9.
		super(elementName, description, required, 0);
		this.unit = unit;
		this.min = min;
		this.max = max;
		this.resolution = res;
	}
	public String getUnit() {
		return this.unit;
	}
	public Double getMin() {
		return this.min;
	}
	public Double getMax() {
		return this.max;
	}
	public Double getResolution() {
		return this.resolution;
	}
	/**
	 * Folds each field into the inherited hash with factor 31, and a null field adds 0; with all
	 * four fields null the result is 31^4 = 923521 times super.hashCode().
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((max == null) ? 0 : max.hashCode());
		result = prime * result + ((min == null) ? 0 : min.hashCode());
		result = prime * result + ((resolution == null) ? 0 : resolution.hashCode());
		result = prime * result + ((unit == null) ? 0 : unit.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || (getClass() != obj.getClass())) {
			return false;
		}
		// Double.equals is used, so NaN matches NaN while 0.0 and -0.0 differ, which agrees with
		// hashCode.
		final Absolute other = (Absolute) obj;
		if (max == null) {
			if (other.max != null) {
				return false;
			}
		} else if (!max.equals(other.max)) {
			return false;
		}
		if (min == null) {
			if (other.min != null) {
				return false;
			}
		} else if (!min.equals(other.min)) {
			return false;
		}
		if (resolution == null) {
			if (other.resolution != null) {
				return false;
			}
		} else if (!resolution.equals(other.resolution)) {
			return false;
		}
		if (unit == null) {
			if (other.unit != null) {
				return false;
			}
		} else if (!unit.equals(other.unit)) {
			return false;
		}
		return true;
	}
	public String toString() {
		return new StringBuffer()
			.append("[Absolute: name=")
			.append(this.getName())
			.append(";unit=")
			.append(this.unit == null ? "<n.a.>" : unit)
			.append(";min=")
			.append(this.min == null ? "<n.a.>" : this.min.toString())
			.append(";max=")
			.append(this.max == null ? "<n.a.>" : this.max.toString())
			.append(";resolution=")
			.append(this.resolution == null ? "<n.a.>" : this.resolution.toString())
			.append(";description=")
			.append(this.getDescription() == null ? "<n.a.>" : this.getDescription())
			.append("]")
			.toString();
	}
}
