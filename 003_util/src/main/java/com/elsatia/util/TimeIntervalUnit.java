package com.elsatia.util;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods related to converting between different time intervals.
 * 
 *
 */
public enum TimeIntervalUnit {
	/**
	 * An interval unit of milliseconds.
	 */
	MS(TimeUnit.MILLISECONDS),
	/**
	 * An interval unit of seconds.
	 */
	S(TimeUnit.SECONDS),
	/**
	 * An interval unit of minutes.
	 */
	M(TimeUnit.MINUTES),
	/**
	 * An interval unit of hours.
	 */
	H(TimeUnit.HOURS),
	/**
	 * An interval unit of days.
	 */
	D(TimeUnit.DAYS);

	/**
	 * Digits, then an optional unit letter that may be followed by a lowercase s, with whitespace
	 * allowed around both. "5m" is five minutes and "5 ms" is five milliseconds. "5 MS" does not
	 * match, and "5hs" matches but names no constant, so valueOf throws.
	 */
	private static final Pattern PATTERN = Pattern.compile("\\s*(\\d+)\\s*([mshdMSHD][s]?)?\\s*");
	
	private final TimeUnit _unit;
	
	TimeIntervalUnit(TimeUnit unit) {
		_unit = unit;
	}
	
	public TimeUnit getUnit() {
		return _unit;
	}            
       
	
	/**
	 * Converts an interval in milliseconds to a string representation in the
	 * specified interval unit. For example, 300000 milliseconds in minutes
	 * would be "5 M".
	 * 
	 * @param size the number of milliseconds to convert into the formatted
	 *        string.
	 * @param timeUnit an interval unit.
	 * @return the formatted string.
	 */
	public static String format(long size, TimeIntervalUnit timeUnit) {
		// TimeUnit.convert truncates, so 90000 ms in M gives "1 M".
		return timeUnit.getUnit().convert(size, TimeUnit.MILLISECONDS) + " " + timeUnit;
	}
	
	/**
	 * Formats the given number of milliseconds into a human readable
	 * agreeable presentation of the time interval. 
	 * 
	 * @param size a number of milliseconds to format.
	 * @return a presentation of <i>size</i>.
	 */
	public static String format(long size) {
        if (size >= Const.DAY) {
            return format(size, D);
        } else if (size >= Const.HOUR) {
            return format(size, H);
        } else if (size >= Const.MINUTE) {
            return format(size, M);
        } else if (size >= Const.SECOND) {
            return format(size, S);
        } else {
            // Values under one second, including negatives, are returned without a unit.
            return String.valueOf(size);
        }
	}
	
	/**
	 * Convert an interval in seconds to an interval in milliseconds
	 * 
	 * @param time number of seconds
	 * @return time in milliseconds
	 */
	public static long S(long time) {
		return quantize(time, S);
	}
	
	/**
	 * Convert an interval in minutes to an interval in milliseconds
	 * 
	 * @param time number of minutes
	 * @return time in milliseconds
	 */
	public static long M(long time) {
		return quantize(time, M);
	}	
	
	/**
	 * Convert an interval in hours to an interval in milliseconds
	 * 
	 * @param time number of hours
	 * @return time in milliseconds
	 */
	public static long H(long time) {
		return quantize(time, H);
	}	

	/**
	 * Convert an interval in days to an interval in milliseconds
	 * 
	 * @param time number of days
	 * @return time in milliseconds
	 */
	public static long D(long time) {
		return quantize(time, D);
	}
	
	public static long parseTimeInterval(String timeSpec) {
		long size = 0;
		Matcher matcher = PATTERN.matcher(timeSpec);
		if (matcher.matches()) {
			// Digit strings too large for a long make parseLong throw NumberFormatException.
			size = Long.parseLong(matcher.group(1));
			return timeInterval(size, matcher.group(2));
		}
		throw new IllegalArgumentException("invalid time spec identifier: "+ timeSpec);
	}
	
	public static long timeInterval(long size, String timeUnit) {
		// A missing unit means milliseconds.
		return quantize(size, StringUtil.isBlank(timeUnit) ? 
				MS : valueOf(timeUnit.toUpperCase()));
	}
	
	private static long quantize(long size, TimeIntervalUnit timeUnit) {
		// toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing.
		return timeUnit.getUnit().toMillis(size);
	}
	
	static final class Const {
		static final long SECOND	=  TimeUnit.SECONDS.toMillis(1);
		static final long MINUTE	=  TimeUnit.MINUTES.toMillis(1);
		static final long HOUR		=  TimeUnit.HOURS.toMillis(1);
		static final long DAY		=  TimeUnit.DAYS.toMillis(1);
	}		
}
