/*
 * Describes an element of type relative: an optional numeric range from min to max, a text label
 * for each end, and an optional resolution, all passed with code 7 to AbstractType. The
 * constructor stores them unchecked, so min above max or missing labels pass through, and the
 * getters return them as given. equals, hashCode and toString use all five fields together with
 * the inherited state.
 */
package de.dravozo.types;

import de.dravozo.types.impl.AbstractType;

/**
 * The class for the DravoZo type "relative".
 */
public final class Relative extends AbstractType {
	private final Double min;
	private String minLabel = null;
	private final Double max;
	private String maxLabel = null;
	private final Double resolution;
	
	/**
	 * Mind the argument order: both bounds come before both labels, and the resolution comes last.
	 */
	public Relative(String elementName, String description, boolean required, Double min, Double max, String minLabel, String maxLabel, Double res) {
		super(elementName, description, required, 7);
		this.min = min;
		this.max = max;
		this.minLabel = minLabel;
		this.maxLabel = maxLabel;
		this.resolution = res;
	}
	public Double getMin() {
		return this.min;
	}
	public String getMinLabel() {
		return this.minLabel;
	}
	public Double getMax() {
		return this.max;
	}
	public String getMaxLabel() {
		return this.maxLabel;
	}
	public Double getResolution() {
		return this.resolution;
	}
	/**
	 * Mixes in max, maxLabel, min, minLabel and resolution in that order, and each null adds 0
	 * before the next multiplication by 31.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((max == null) ? 0 : max.hashCode());
		result = prime * result + ((maxLabel == null) ? 0 : maxLabel.hashCode());
		result = prime * result + ((min == null) ? 0 : min.hashCode());
		result = prime * result + ((minLabel == null) ? 0 : minLabel.hashCode());
		result = prime * result + ((resolution == null) ? 0 : resolution.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || (getClass() != obj.getClass())) {
			return false;
		}
		final Relative other = (Relative) obj;
		// Each pair of fields must be both null or equal by equals; the first mismatch returns
		// false.
		if (max == null) {
			if (other.max != null)
				return false;
		} else if (!max.equals(other.max))
			return false;
		if (maxLabel == null) {
			if (other.maxLabel != null)
				return false;
		} else if (!maxLabel.equals(other.maxLabel))
			return false;
		if (min == null) {
			if (other.min != null)
				return false;
		} else if (!min.equals(other.min))
			return false;
		if (minLabel == null) {
			if (other.minLabel != null)
				return false;
		} else if (!minLabel.equals(other.minLabel))
			return false;
		if (resolution == null) {
			if (other.resolution != null)
				return false;
		} else if (!resolution.equals(other.resolution))
			return false;
		return true;
	}
	public String toString() {
		// Labels are appended without a null check, so a missing label prints as (null), while
		// null numbers print <n.a.>; for example, min 0.0 labelled low gives min=0.0 (low).
		return new StringBuffer()
			.append("[Relative: name=")
			.append(this.getName())
			.append(";min=")
			.append(this.min == null ? "<n.a.>" : this.min.toString())
			.append(" (")
			.append(this.minLabel)
			.append(")")
			.append(";max=")
			.append(this.max == null ? "<n.a.>" : this.max.toString())
			.append(" (")
			.append(this.maxLabel)
			.append(")")
			.append(";resolution=")
			.append(this.resolution == null ? "<n.a.>" : this.resolution.toString())
			.append(";description=")
			.append(this.getDescription() == null ? "<n.a.>" : this.getDescription())
			.append("]")
			.toString();
	}
}
