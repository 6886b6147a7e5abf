/*
 * Describes an element of type time with one flag that tells whether the value is local time. The
 * flag is passed with code 9 to AbstractType and is fixed after construction.
 */
package de.dravozo.types;

import de.dravozo.types.impl.AbstractType;

/**
 * The class for the DravoZo type <i>time</i>.
 */
public final class Time extends AbstractType {
	private final boolean localtime;
	/**
	 * The constructor.
	 */
	public Time(String elementName, String description, boolean required, boolean isLocalTime) {
		super(elementName, description, required, 9);
		this.localtime = isLocalTime;
	}
	public boolean isLocalTime() {
		return this.localtime;
	}
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the hashes Boolean.hashCode gives for true and false, so the flag
		// changes the result even when the inherited hash is 0.
		result = prime * result + (localtime ? 1231 : 1237);
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || (getClass() != obj.getClass())) {
			return false;
		}
		final Time other = (Time) obj;
		if (localtime != other.localtime) {
			return false;
		}
		return true;
	}
	public String toString() {
		return new StringBuffer()
				.append("[Time: name=")
				.append(super.getName())
				.append(";isLocalTime=")
				.append(this.localtime ? "true" : "false")
				.append(";description=")
				.append(super.getDescription() == null ? "<n.a.>" : super.getDescription())
				.append("]")
				.toString();
	}
}
