package com.elsatia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A byte unit enumeration.
 */
public enum ByteUnit {
	/**
	 * Short and long names share a size so that every upper-cased suffix accepted by PATTERN names
	 * a constant.
	 */
	B(1L), K(Const.KILOBYTE), KB(Const.KILOBYTE), M(Const.MEGABYTE), MB(Const.MEGABYTE), G(Const.GIGABYTE), GB(
			Const.GIGABYTE), T(Const.TERABYTE), TB(Const.TERABYTE);

	/**
	 * Canned size constants.
	 */
	static final class Const {
		/** kilobyte size */
		static final long KILOBYTE = 1024L;
		/** megabyte size */
		static final long MEGABYTE = 1024L * KILOBYTE;
		/** gigabyte size */
		static final long GIGABYTE = 1024L * MEGABYTE;
		/** terabyte size */
		static final long TERABYTE = 1024L * GIGABYTE;
	}

	/**
	 * Accepts digits only, with no sign or fraction, then an optional scale letter and optional b
	 * in either case, with whitespace allowed around both.
	 */
	private static final Pattern PATTERN = Pattern.compile("\\s*(\\d+)\\s*([kmgtKMGT]?[bB]?)?\\s*");

	/** The size of the byte unit. */
	private final long _byteUnitSize;

	/**
	 * Constructor.
	 * 
	 * @param byteSize the size of the byte unit
	 */
	ByteUnit(final long byteSize) {
		_byteUnitSize = byteSize;
	}

	/**
	 * Get the size of this byte unit in bytes.
	 * 
	 * @return the size of this byte unit in bytes
	 */
	public long getByteUnitSize() {
		return _byteUnitSize;
	}

	/**
	 * Format the number of bytes using the given byte unit. For example, passing 2048 and ByteUnit.KB as parameters
	 * will produce the output "2 KB"
	 * 
	 * @param size the size
	 * @param byteUnit the units to use when formatting
	 * 
	 * @return a string representation of the units
	 */
	public static String format(final long size, final ByteUnit byteUnit) {
		// Integer division truncates, so 1536 bytes in KB gives "1 KB".
		return Long.toString(size / byteUnit.getByteUnitSize()) + ' ' + byteUnit;
	}

	/**
	 * Format the number of bytes using the best matching byte unit.
	 * 
	 * @param size the size
	 * 
	 * @return a string representation of the units
	 */
	public static String format(final long size) {
		// Uses the largest unit not above size; below 1024 the plain number is returned with no
		// unit.
		if (size >= Const.TERABYTE) {
			return format(size, ByteUnit.TB);
		} else if (size >= Const.GIGABYTE) {
			return format(size, ByteUnit.GB);
		} else if (size >= Const.MEGABYTE) {
			return format(size, ByteUnit.MB);
		} else if (size >= Const.KILOBYTE) {
			return format(size, ByteUnit.KB);
		} else {
			return Long.toString(size);
		}
	}

	/**
	 * Quantize a number given a byte unit. 1 KB becomes 1024 bytes.
	 * 
	 * @param units the number of units to quantize
	 * 
	 * @return the size in bytes
	 */
	public static long KB(final long units) {
		return quantize(units, ByteUnit.KB);
	}

	/**
	 * Quantize a number given a byte unit.
	 * 
	 * @param units the number of units to quantize
	 * 
	 * @return the size in bytes
	 */
	public static long MB(final long units) {
		return quantize(units, ByteUnit.MB);
	}

	/**
	 * Quantize a number given a byte unit.
	 * 
	 * @param units the number of units to quantize
	 * 
	 * @return the size in bytes
	 */
	public static long GB(final long units) {
		return quantize(units, ByteUnit.GB);
	}

	/**
	 * Quantize a number given a byte unit.
	 * 
	 * @param units the number of units to quantize
	 * 
	 * @return the size in bytes
	 */
	public static long TB(final long units) {
		return quantize(units, ByteUnit.TB);
	}

	/**
	 * Parse a byte unit size. Allows the values "" (bytes), "t" (terabytes), "tb" (terabytes), "g" (gigabytes), "gb"
	 * (gigabytes), "m" (megabytes), "mb" (megabytes), "k" (kilobytes), "kb" (kilobytes), and "b" (bytes). The parsing
	 * is case-insensitive.
	 * 
	 * @param byteSpec the byte spec to parse
	 * 
	 * @return the quantized value in bytes
	 */
	public static long parseByteUnit(final String byteSpec) {
		long size = 0L;
		final Matcher matcher = PATTERN.matcher(byteSpec);
		if (matcher.matches()) {
			// A digit run beyond the long range makes parseLong throw NumberFormatException.
			size = Long.parseLong(matcher.group(1));
			return byteSize(size, matcher.group(2));
		}
		throw new IllegalArgumentException("invalid byte spec identifier: " + byteSpec);
	}

	/**
	 * Get a byte size from a string.
	 * 
	 * @param size the size
	 * @param byteUnit a byte unit. e.g. KB, k, GB, etc., see documentation for parseByteUnit().
	 * 
	 * @return the quantized size
	 */
	public static long byteSize(final long size, final String byteUnit) {
		// Upper-casing lets "kb" and "Kb" reach KB; an absent or blank suffix means bytes.
		return quantize(size, StringUtil.isBlank(byteUnit) ? ByteUnit.B : ByteUnit.valueOf(byteUnit.toUpperCase()));
	}

	private static long quantize(final long size, final ByteUnit byteUnit) {
		// For example, 2 with MB gives 2 * 1048576 = 2097152 bytes.
		return size * byteUnit.getByteUnitSize();
	}
}
