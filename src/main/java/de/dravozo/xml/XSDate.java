package de.dravozo.xml;

import de.dravozo.util.DateTZ;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utility class for converting XMLSchema dateTime format into an DateTZ instance
 * and back.
 */
public final class XSDate {

	/* Type of temporal information. */
	/**
	 * temporal information represents a date (YYYY-MM-DD)
	 */
	public static final int TYPE_DATE = 1;

	/**
	 * temporal information represents a time (HH:MM:SS.FF)
	 */
	public static final int TYPE_TIME = 2;

	/**
	 * temporal information represents a date time(YYYY-MM-DDThh:mm:ss.fffZ or
	 * YYYY-MM-DDThh:mm:ss.fff+hh:mm or YYYY-MM-DDThh:mm:ss.fff-hh:mm))
	 */
	public static final int TYPE_DATE_TIME = 3;

	/* Multipliers - for convinience */
	private static final int MULT_SEC = 1000;
	/**
	 * All multipliers are in milliseconds. MULT_DAY is 86,400,000, which still fits in an int.
	 */
	private static final int MULT_MIN = MULT_SEC * 60;
	private static final int MULT_HOUR = MULT_MIN * 60;
	private static final int MULT_DAY = MULT_HOUR * 24;

	/**
	 * Days per month in a non-leap year. getMonth adds the extra February day itself.
	 */
	private static final int[] MONTHS = { 31, 28, 31, 30, 31, 30, 31, 31, 30,
			31, 30, 31 };

	/**
	 * Shared GMT calendar, created on first use. It is only touched inside the synchronized
	 * dateTZToXs, which keeps its fields from being overwritten mid-format.
	 */
	private static Calendar calDateToXs = null;
	private static final int EPOCH_YEAR = 1970;

	/**
	 * Writes exactly two digits, so i must be in 0..99; 7 becomes "07". A year is written with two
	 * calls: 2024 gives "20" then "24".
	 */
	private static void formatDoubleDigit(StringBuffer buf, int i) {
		buf.append((char) (i / 10 + '0'));
		buf.append((char) (i % 10 + '0'));
	}

	/**
	 * Converts the given date into the XMLSchema format. Depending on the
	 * validity of the date, only the date part, only the time part or both
	 * are written.
	 * 
	 * @param date
	 *            The date to be converted.
	 * @return the date in XMLSchema format
	 */
	synchronized public static String dateTZToXs(DateTZ date)
			{
		if (date == null) {
			throw new IllegalArgumentException(
					"The given argument date must not be null");
		}
		if (calDateToXs == null) {
			calDateToXs = Calendar.getInstance();
			calDateToXs.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		// Fields are read in GMT, so the digits are the UTC instant. The offset is only appended
		// as a suffix and never shifts them.
		calDateToXs.setTime(date);
		StringBuffer buf = new StringBuffer();

		// validity: 1 = date only, 2 = time only, 0 = date and time
		if (date.getValidity() == DateTZ.DATE
				|| date.getValidity() == DateTZ.DATE_TIME) {
			int year = calDateToXs.get(Calendar.YEAR);
			formatDoubleDigit(buf, year / 100);
			formatDoubleDigit(buf, year % 100);
			buf.append('-');
			formatDoubleDigit(buf, calDateToXs.get(Calendar.MONTH) - Calendar.JANUARY + 1);
			buf.append('-');
			formatDoubleDigit(buf, calDateToXs.get(Calendar.DAY_OF_MONTH));
			if (date.getValidity() == DateTZ.DATE_TIME) {
				buf.append("T");
			}
		}
		if (date.getValidity() == DateTZ.TIME
				|| date.getValidity() == DateTZ.DATE_TIME) {
			formatDoubleDigit(buf, calDateToXs.get(Calendar.HOUR_OF_DAY));
			buf.append(':');
			formatDoubleDigit(buf, calDateToXs.get(Calendar.MINUTE));
			buf.append(':');
			formatDoubleDigit(buf, calDateToXs.get(Calendar.SECOND));
			buf.append('.');
			// Written as three digits, one for the hundreds plus two more: 45 ms gives "045".
			int ms = calDateToXs.get(Calendar.MILLISECOND);
			buf.append((char) (ms / 100 + '0'));
			formatDoubleDigit(buf, ms % 100);

			if(date.getOffset() == 0){
				buf.append('Z');
			}else {
				if (date.getOffset() > 0) {
					buf.append('+');
				} else {
					buf.append('-');
				}
				// The offset is in milliseconds. 19,800,000 gives 5 hours, and the remainder
				// 1,800,000 gives 30 minutes, written "+05:30".
				formatDoubleDigit(buf, Math.abs(date.getOffset()) / MULT_HOUR);
				buf.append(':');
				formatDoubleDigit(buf, (Math.abs(date.getOffset()) % MULT_HOUR) / MULT_MIN);
			}
		}
		return buf.toString();
	}

	/**
	 * Converts an XMLSchema xs:dateTime formated string into a DateTZ object.
	 * The XS dateTime format is as follows: YYYY-MM-DDThh:mm:ss.fffZ
	 * YYYY-MM-DDThh:mm:ss.fff+hh:mm YYYY-MM-DDThh:mm:ss.fff-hh:mm
	 * 
	 * @throws IllegalArgumentException
	 *             if String is null or not a valid XS dateTime string
	 */
	public static DateTZ xsToDateTZ(String xsDateTime)
			throws IllegalArgumentException {
		if (xsDateTime == null) {
			throw new IllegalArgumentException("Argument must not be null");
		}
		if (xsDateTime.length() < 8) {
			throw new IllegalArgumentException("Argument must be least 8 characters long.");
		}
		char[] dd = xsDateTime.toCharArray();

		String xsTimePart = null;
		int year = EPOCH_YEAR;
		int month = 1;
		int day = 1;
		int ms = 0;
		int offset;
		int validity = DateTZ.DATE_TIME;
		int hour;
		int min;
		int sec;

		try {
			// Length is at least 8 here, so indexes 4 and 7 exist. A time-only string has ':' at 2
			// and 5 and takes the else branch.
			if (dd[4] == '-' && dd[7] == '-') {
				// Date is part of the String
				if (xsDateTime.length() < 10) {
					throw new IllegalArgumentException("Date part must be least 10 characters long (YYYY-MM-DD).");
				}
				
				year = getInt(dd, 0, 3);
				month = getInt(dd, 5, 6);
				if (month > 12 || month < 1) {
					throw new IllegalArgumentException("Month is not in range 1-12.");
				}
				day = getInt(dd, 8, 9);
				if (day > 31) {
					throw new IllegalArgumentException("Day is bigger than 31.");
				}
				
				if (xsDateTime.length() > 10) {
					//time is also part of the String
					if (!(dd[10] == 'T')) {
						throw new IllegalArgumentException(
								"Argument longer then date information but no 'T' to separate date from time.");
					}
					// Drops the leading "YYYY-MM-DDT" so the time part starts at index 0.
					xsTimePart = xsDateTime.substring(11);
				} else {
					// Date only
					validity = DateTZ.DATE;
					xsTimePart = "00:00:00Z";
				}
			} else {
				xsTimePart = xsDateTime;
				// Time only
				validity = DateTZ.TIME;
			}
			if (xsTimePart == null) {
				throw new IllegalArgumentException("Illegal time fortmat (must be HH:MM:SS[Z])");
			}
			if (xsTimePart.length() < 8) {
				throw new IllegalArgumentException("Time part must be least 8 characters long (HH:MM:SS[Z]).");
			}
			
			dd = xsTimePart.toCharArray();
			if (!(dd[2] == ':' && dd[5] == ':')) {
				throw new IllegalArgumentException("Time information in the format HH:MM:SS.fractions expected");
			}
			
			hour = getInt(dd, 0, 1);
			min = getInt(dd, 3, 4);
			sec = getInt(dd, 6, 7);
			// Index 8 is the first character after "HH:MM:SS".
			int pos = 8;
			ms = 0;
			// on the first non-digit, pos stays on it for the time zone part
			fraction: if (pos < dd.length && dd[pos] == '.') {
				// Weights 100, 10 and 1 turn the first three fraction digits into milliseconds;
				// later digits add zero. ".5" gives 500 and ".1234" gives 123.
				int f = 100;
				do {
					pos++;
					char d = dd[pos];
					if (d >= '0' && d <= '9') {
						ms = ms + f * (d - '0');
						f = f / 10;
					} else {
						break fraction;
					}
				} while (pos + 1 < dd.length);
				// Reached only when the loop ran out of characters. pos then equals the length,
				// which means no zone is given.
				pos++;
			}
			if (pos < dd.length) {
				if (dd[pos] == '+' || dd[pos] == '-') {
					boolean posOffset = dd[pos] == '+';
					// time offset
					if (dd.length - pos - 1 != 5) {
						// offset has invalid length
						throw new IllegalArgumentException("Time zone offset not in HH:MM format.");
					}
					// The sign must be followed by exactly five characters "hh:mm": hours at
					// pos+1..pos+2, minutes at pos+4..pos+5.
					int zh = getInt(dd, pos + 1, pos + 2);
					int zm = getInt(dd, pos + 4, pos + 5);
					if (posOffset) {
						// For "+01:30": 3,600,000 + 1,800,000 = 5,400,000 ms.
						offset = zh * MULT_HOUR + zm * MULT_MIN;
					} else {
						offset = -(zh * MULT_HOUR + zm * MULT_MIN);
					}
				} else {
					if (dd[pos] == 'Z') {
						offset = 0;
					} else {
						throw new IllegalArgumentException("Illegal time zone information - neither '+', '-' or 'Z'.");
					}
				}
			} else {
				// No offset set
				offset = 0;
			}
		} catch (NumberFormatException e) {
			// A non-digit found by getInt is reported as IllegalArgumentException, the only
			// failure the javadoc names.
			throw new IllegalArgumentException("Non-numbers in time format where they are not expected");
		}
		// The final 0 means the offset is never applied: the digits are taken as UTC and the
		// offset is stored separately.
		return new DateTZ(getTime(year, month, day, hour, min, sec, ms, 0),
								offset, validity);
	}

	/**
	 * Parses the inclusive range fromPos..toPos as an unsigned decimal number. Any non-digit
	 * throws NumberFormatException.
	 */
	private static int getInt(char[] charArray, int fromPos, int toPos) {
		int ret = 0;
		for (int i = fromPos; i <= toPos; i++) {
			int val = charArray[i];
			if (val < '0' || val > '9') {
				throw new NumberFormatException("could not parse integer");
			}
			ret = ret * 10 + (val - '0');
		}
		return ret;
	}

	/**
	 * Milliseconds since 1970-01-01 UTC for the given fields, plus o. For example, 1970-01-02
	 * 00:00:00.000 gives 86,400,000.
	 */
	private static long getTime(long y, long m, long d, long h, long min, long s,
			long ms, long o) {
		long time = ms;
		time += s * MULT_SEC;
		time += min * MULT_MIN;
		time += h * MULT_HOUR;
		time += (d - 1) * MULT_DAY;
		time += getMonth(y, m);
		if (y < EPOCH_YEAR) {
			time = -time;
			time = -(time + getYear(y));
		} else {
			time = time + getYear(y);
		}
		return time + o;
	}

	/**
	 * Milliseconds from 1 January to the start of month m. In a leap year, months after
	 * February get one more day; m=3 in 2024 gives 60 days.
	 */
	private static long getMonth(long y, long m) {
		long tmp = 0;
		if (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) {
			if (m > 2) {
				tmp++;
			}
		}
		for (int i = 1; i < m; i++) {
			tmp += MONTHS[i - 1];
		}
		return tmp * MULT_DAY;
	}

	/**
	 * Milliseconds spanned by whole years between y and 1970, with each leap year
	 * counted as 366 days. y=1972 covers 1970 and 1971, giving 730 days.
	 */
	private static long getYear(long y) {
		long tmp = 0;
		int start;
		int end;
		if (y < EPOCH_YEAR) {
			start = (int) y;
			end = EPOCH_YEAR;
		} else {
			start = EPOCH_YEAR;
			end = (int) y;
		}
		for (int i = start; i < end; i++) {
			if (i % 4 == 0 && (i % 100 != 0 || i % 400 == 0)) {
				tmp += 366;
			} else {
				tmp += 365;
			}
		}
		return tmp * MULT_DAY;
	}

}
