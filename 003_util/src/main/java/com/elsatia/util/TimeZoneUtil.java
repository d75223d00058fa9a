package com.elsatia.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * TimeZone Utility
 * 
 */
public class TimeZoneUtil {
	/**
	 * UTC as String value.
	 */
	public static final String UTC = "UTC";
	/**
	 * GMT as String value.
	 */
	public static final String GMT = "GMT";

	private TimeZoneUtil() {
	}

	/**
	 * Returns (UTC+/-HH:mm) TimeZoneDisplayName from timeZoneId .
	 * 
	 * @param timeZoneId
	 * @return (UTC+/-HH:mm) TimeZoneDisplayName
	 */
	public static String returnTimeZoneNameAndOffset(String timeZoneId) {
		TimeZone tz = TimeZone.getTimeZone(timeZoneId);

		//timeZoneId is invalid if getTimeZone returns GMT instead of the provided value
		if (tz.getID().equals(timeZoneId)) {
			Calendar cal = GregorianCalendar.getInstance(tz);
			if (cal != null) {
				// Offset at the current instant, so it includes daylight saving if that is in
				// effect now.
				int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
				// Integer division and remainder keep the sign, so abs is applied to each part and
				// the sign is added separately. Example: -12600000 ms gives -3 hours and -30
				// minutes, formatted "-03:30". 19800000 gives "+05:30".
				String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000),
						Math.abs((offsetInMillis / 60000) % 60));
				offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

				// Uses the daylight name when the zone is in daylight time now, in the default
				// locale.
				String timeZoneName = tz.getDisplayName(tz.inDaylightTime(cal.getTime()), TimeZone.LONG);

				// calculating desired end result:
				// (UTC+/-HH:mm) TimeZoneDisplayName
				timeZoneId = String.format("(%s%s) %s", UTC, offset, timeZoneName);
			}
		}
		// Ids that getTimeZone does not recognise are returned unchanged.
		return timeZoneId;
	}

	/**
	 * Returns (UTC+/-HH:mm) only from timeZoneId .
	 * 
	 * @param timeZoneId
	 * @return (UTC+/-HH:mm)
	 */
	public static String returnTimeZoneOffset(String timeZoneId) {
		TimeZone tz = TimeZone.getTimeZone(timeZoneId);
		
		//timeZoneId is invalid if getTimeZone returns GMT instead of the provided value 
		if (tz.getID().equals(timeZoneId)) {
			Calendar cal = GregorianCalendar.getInstance(tz);
			if (cal != null) {
				int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
				String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000),
						Math.abs((offsetInMillis / 60000) % 60));
				offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

				// calculating desired end result:
				// (UTC+/-HH:mm)
				timeZoneId = String.format("(%s%s)", UTC, offset);
			}
		} 
		return timeZoneId;
	}
	
	
	/** 
	 * Check if the provided timezone is valid 
	 * 
	 * @param timeZoneId
	 * @return true if valid timezone is provided
	 */
	public static boolean isValidTimeZoneId(String timeZoneId) {
		return !isInvalidTimeZoneId(timeZoneId);
	}
	
	/** 
	 * Check if the provided timezone is invalid 
	 * 
	 * @param timeZoneId
	 * @return true if invalid timezone is provided
	 */
	public static boolean isInvalidTimeZoneId(String timeZoneId) {
		
		// Example: "GMT" and "gmt" count as valid, while an unknown id counts as invalid because
		// getTimeZone maps it to GMT.
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		
		/* 
			"If the given ID cannot be understood as one of the Java.util-supported IDs or one of the custom IDs 
			in the form GMT[+|-]hh:mm or [+|-]hhmm, then "GMT" will be returned." --from Javadocs 
			 
			Therefore, to check for invalid timezone, we must check that : Both 
			1. the provided timeZoneId is not GMT. For this case, a case-insensitive comparison is used,
				 so any case variant of GMT is treated as valid.
			2. if it's not GMT, then the return value is also not GMT
		*/		
		
		return !StringUtil.equalsIgnoreCase(timeZoneId, GMT) && StringUtil.equalsIgnoreCase(timeZone.getID(), GMT);
	}
}
