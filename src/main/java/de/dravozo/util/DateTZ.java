package de.dravozo.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Used to represent dates with timezone offset.
 */
public class DateTZ extends Date {
	
	
	/**
	 * Values for validity, telling whether the date part, the time part or both are meaningful.
	 */
	public static final int DATE_TIME = 0;
	public static final int DATE      = 1;
	public static final int TIME      = 2;
	
	private static final long serialVersionUID = 4194607758267831147L;
	
	/**
	 * Offset in milliseconds, fixed at construction. It is not recomputed if the default time zone
	 * changes later.
	 */
	private final int offset;
	private final int validity;
	
	
	/**
	 * Standard constructor. It can be constructed by inheriting
	 * timezone information from system time or it can be
	 * constructed by specifying the time of date and the offset,
	 * which should be set.
	 */
	public DateTZ() {
		super();
		// Offset of the default zone at this very instant, daylight saving included; e.g. 3600000
		// for a zone one hour ahead of UTC.
		offset = TimeZone.getDefault().getOffset(getTime());
		validity = DATE_TIME;
	}
	
	
	/**
	 * Standard constructor. It can be constructed by inheriting
	 * timezone information from system time or it can be
	 * constructed by specifying the time of date and the offset,
	 * which should be set.
	 * @param date Containing time information of date value
	 */
	public DateTZ(long date) {
		super(date);
		offset = TimeZone.getDefault().getOffset(date);
		validity = DATE_TIME;
	}
	
	
	/**
	 * Standard constructor. It can be constructed by inheriting
	 * timezone information from system time or it can be
	 * constructed by specifying the time of date and the offset,
	 * which should be set.
	 * @param date The date and time value
	 */
	public DateTZ(Date date) {
		// date must not be null.
		super(date.getTime());
		offset = TimeZone.getDefault().getOffset(date.getTime());
		validity = DATE_TIME;
	}
	
	
	/**
	 * Standard constructor. It can be constructed by inheriting
	 * timezone information from system time or it can be
	 * constructed by specifying the time of date and the offset,
	 * which should be set.
	 * @param date Containing time information of date value
	 * @param offset Offset to be set on this object
	 */
	public DateTZ(long date, int offset) {
		super(date);
		this.offset = offset;
		validity    = DATE_TIME;
	}
	
	
	/**
	 * Standard constructor. It can be constructed by inheriting
	 * timezone information from system time or it can be
	 * constructed by specifying the time of date, the offset,
	 * and a flag which determines what kind of content this
	 * instance of type DateTZ offers. With the validity flag
	 * (use the given constants!) one can state if this object
	 * is only valid for time or date information. Default is
	 * DATE_TIME.
	 * @param date Containing time information of date value
	 * @param offset Offset to be set on this object
	 * @param validity Flag containing the data validity type
	 */
	public DateTZ(long date, int offset, int validity) {
		super(date);
		this.offset = offset;
		// validity is stored as given and is not checked against the three constants.
		this.validity = validity;
	}
	
	
	/**
	 * Returns the timezone offset, which has
	 * been set during construction of this object
	 * @return Timezone offset in milliseconds
	 */
	public int getOffset() {
		return offset;
	}
	
	
	/**
	 * Returns the flag which has been set on this object.
	 * The flag describes the validity of data.
	 * Via the provided constants, you can check the data
	 * validity easily.
	 * @return Data validity flag
	 */
	public int getValidity() {
		return validity;
	}

	
	/**
	 * @see java.util.Date#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		// Offset and validity are mixed in because equals compares both, so equal objects hash
		// alike.
		int result = super.hashCode();
		result = prime * result + offset;
		result = prime * result + validity;
		return result;
	}
	
	
	/**
	 * @see java.util.Date#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean result = true;
		
		if(this == obj) {
			result = true;
		}
		else {
			if(!super.equals(obj)) {
				result = false;
			}
			else {
				// This is reached only after super.equals returned true, which it never does for
				// null or a non-Date, so obj is non-null here. The class check keeps a plain Date
				// from ever equalling a DateTZ.
				if (getClass() != obj.getClass()) {
					result = false;
				}
				else {
					DateTZ other = (DateTZ) obj;
					if(offset != other.offset) {
						result = false;
					}
					else {
						if(validity != other.validity) {
							result = false;
						}
					}
				}
			}
		}
		
		return result;
	}
	

}
