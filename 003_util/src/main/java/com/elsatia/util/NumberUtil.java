package com.elsatia.util;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NumberUtil {
    private static final Logger logger = LogUtil.getLogger(NumberUtil.class);

    private NumberUtil() {
        // for utils class
    }

    /**
     * Converts a String to a Boolean using {@link Boolean#valueOf(String)}.
     * 
     * @param strValue the string.
     * @return the Boolean, or null if the string was blank.
     */
    public static Boolean toBoolean(String strValue) {
        // Blank input gives null. After trimming, only "true" in any case yields true; any other
        // text, e.g. "yes" or "1", is false and never an error.
        if (! StringUtil.isBlank(strValue)) {
            return Boolean.valueOf(strValue.trim());
        }

        return null;
    }

    /**
     * Converts a String to a primitive boolean using {@link Boolean#valueOf(String)}.
     * 
     * @param strValue the string to parse.
     * @param defaultValue the default value to use if the string does not represent a value.
     * @return the boolean that was parsed.
     */
    public static boolean toBoolean(String strValue, boolean defaultValue) {
        Boolean value = toBoolean(strValue);

        // The default applies only to blank input, since any non-blank string parses.
        return (value != null)?value:defaultValue;
    }

    /**
     * Converts a Boolean to a primitive boolean using {@link Boolean#booleanValue()}.
     * 
     * @param bool the Boolean to convert.
     * @param defaultValue the default value to use if the Boolean is null.
     * @return the converted boolean.
     */
    public static boolean toBoolean(Boolean bool, boolean defaultValue) {
        return (bool != null)?bool.booleanValue():defaultValue;
    }

    /**
     * Converts a String to a Long.
     * 
     * @param strValue the string to parse.
     * @return the parsed value, or null if the string was blank.
     * @throws NumberFormatException if there is a parsing error.
     */
    public static Long toLong(String strValue) throws NumberFormatException {
        if (! StringUtil.isBlank(strValue)) {
            // The value is trimmed before parsing. "1.0" or "9223372036854775808" (one past
            // Long.MAX_VALUE) throws NumberFormatException.
            return Long.valueOf(strValue.trim());
        }

        return null;
    }

    /**
     * Converts a String to a primitive long.
     * 
     * @param strValue the string to parse.
     * @param defaultValue the default value to use if the string does not represent a long.
     * @return the parsed long.
     */
    public static long toLong(String strValue, long defaultValue) {
        // Null, blank, malformed and out-of-range strings all return defaultValue.
        try {
            Long value = toLong(strValue);
    
            return (value != null)?value.longValue():defaultValue;
        } catch (NumberFormatException nfe) {
            // The guard means the message is only built when FINEST is enabled.
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Failed parsing long from '" + strValue + "': " + nfe);
            }

            return defaultValue;
        }
    }

    /**
     * Converts a Number to a primitive long.
     * 
     * @param num the number to convert
     * @param defaultValue the default value to use if the number is null.
     * @return the converted value.
     */
    public static long toLong(Number num, long defaultValue) {
        // longValue truncates toward zero, e.g. 3.9 becomes 3, and may lose range for wider number
        // types.
        return (num != null)?num.longValue():defaultValue;
    }

    /**
     * Converts a String to a Double.
     * 
     * @param strValue the string to parse.
     * @return the parsed value, or null if the string was blank.
     * @throws NumberFormatException if there is a parsing error.
     */
    public static Double toDouble(String strValue) throws NumberFormatException {
        if (! StringUtil.isBlank(strValue)) {
            // Double.valueOf also accepts "NaN", "Infinity" and suffixes such as "1.5d", so these
            // parse instead of falling back to the default.
            return Double.valueOf(strValue.trim());
        }

        return null;
    }

    /**
     * Converts a String to a primitive double.
     * 
     * @param strValue the string to parse.
     * @param defaultValue the default value to use if the string does not represent a double.
     * @return the parsed double.
     */
    public static double toDouble(String strValue, double defaultValue) {
        try {
            Double value = toDouble(strValue);
    
            return (value != null)?value.doubleValue():defaultValue;
        } catch (NumberFormatException nfe) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Failed parsing double from '" + strValue + "': " + nfe);
            }

            return defaultValue;
        }
    }

    /**
     * Converts a Number to a primitive double.
     * 
     * @param num the number to convert.
     * @param defaultValue the default value to use if the number is null.
     * @return the converted double.
     */
    public static double toDouble(Number num, double defaultValue) {
        return (num != null)?num.doubleValue():defaultValue;
    }

    /**
     * Converts a String to an Integer.
     * 
     * @param strValue the string to parse.
     * @return the parsed value, or null if the string was blank.
     * @throws NumberFormatException if there is a parsing error.
     */
    public static Integer toInteger(String strValue) throws NumberFormatException {
        if (! StringUtil.isBlank(strValue)) {
            // Values outside int range, e.g. "2147483648", throw NumberFormatException.
            return Integer.valueOf(strValue.trim());
        }

        return null;
    }

    /**
     * Converts a String to a primitive int.
     * 
     * @param strValue the string to parse.
     * @param defaultValue the default value to use if the string does not represent a int.
     * @return the parsed int.
     */
    public static int toInteger(String strValue, int defaultValue) {
        try {
            Integer value = toInteger(strValue);
    
            return (value != null)?value.intValue():defaultValue;
        } catch (NumberFormatException nfe) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Failed parsing integer from '" + strValue + "': " + nfe);
            }

            return defaultValue;
        }
    }

    /**
     * Converts a Number to a primitive int.
     * 
     * @param num the number to convert.
     * @param defaultValue the default value to use if the number is null.
     * @return the converted int.
     */
    public static int toInteger(Number num, int defaultValue) {
        // intValue narrows, so Long 4294967297 becomes 1.
        return (num != null)?num.intValue():defaultValue;
    }

    /**
     * Ensures that a Number is within a certain range, using {@link #toIntRange(int, int, int)}.
     * 
     * @param num the number to range.
     * @param minValue the minimum value it should have.
     * @param maxValue the maximum value it should have.
     * @return <code>minValue</code> if <code>num</code> is null or less than
     * <code>minValue</code>, <code>maxValue</code> if <code>num</code> is
     * greater than <code>maxValue</code>, or else <code>num</code> if it is
     * already in range.
     */
    public static int toIntRange(Number num, int minValue, int maxValue) {
        // Null gives minValue. intValue narrows before clamping, so Long 4294967297 becomes 1 and
        // is clamped as 1, not to maxValue.
        return (num != null)?toIntRange(num.intValue(), minValue, maxValue):minValue;
    }

    public static int toIntRange(int num, int minValue, int maxValue) {
        // minValue is tested first, and minValue > maxValue is not rejected: with 10 and 5, 7
        // returns 10 and 20 returns 5.
        if (num < minValue) {
            return minValue;
        }

        if (num > maxValue) {
            return maxValue;
        }

        return num;
    }

    /**
     * Ensures that a Number is within a certain range, using {@link #toLongRange(long, long, long)}.
     * 
     * @param num the number to range.
     * @param minValue the minimum value it should have.
     * @param maxValue the maximum value it should have.
     * @return <code>minValue</code> if <code>num</code> is null or less than
     * <code>minValue</code>, <code>maxValue</code> if <code>num</code> is
     * greater than <code>maxValue</code>, or else <code>num</code> if it is
     * already in range.
     */
    public static long toLongRange(Number num, long minValue, long maxValue) {
        // Fractions are truncated before clamping, e.g. Double 4.7 in range 0..10 gives 4.
        return (num != null)?toLongRange(num.longValue(), minValue, maxValue):minValue;
    }

    public static long toLongRange(long num, long minValue, long maxValue) {
        if (num < minValue) {
            return minValue;
        }

        if (num > maxValue) {
            return maxValue;
        }

        return num;
    }

    /**
     * Ensures that a Number is within a certain range, using {@link #toDoubleRange(double, double, double)}.
     * 
     * @param num the number to range.
     * @param minValue the minimum value it should have.
     * @param maxValue the maximum value it should have.
     * @return <code>minValue</code> if <code>num</code> is null or less than
     * <code>minValue</code>, <code>maxValue</code> if <code>num</code> is
     * greater than <code>maxValue</code>, or else <code>num</code> if it is
     * already in range.
     */
    public static double toDoubleRange(Number num, double minValue, double maxValue) {
        return (num != null)?toDoubleRange(num.doubleValue(), minValue, maxValue):minValue;
    }

    public static double toDoubleRange(double num, double minValue, double maxValue) {
        // NaN fails both comparisons and is returned unchanged.
        if (num < minValue) {
            return minValue;
        }

        if (num > maxValue) {
            return maxValue;
        }

        return num;
    }

    /**
     * Checks to see if a string exactly matches the name of an enumeration value.
     * 
     * @param <E> the enumeration type.
     * @param candidateName the name to check.
     * @param enumClazz the enumeration class.
     * @return <code>true</code> if <code>candidateName</code> corresponds
     * to a value of the enumeration, or <code>false</code> otherwise.
     */
    public static <E extends Enum<E>> boolean isInEnum(String candidateName, Class<E> enumClazz) {
        // The comparison is exact and case-sensitive, with no trimming; blank names never match.
        if (StringUtil.isBlank(candidateName)) {
            return false;
        }

        for (E entry : enumClazz.getEnumConstants()) {
            if (entry.name().equals(candidateName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts a String to an Enum.
     * 
     * The trimmed string is first matched in upper case against the enumeration values' names.
     * If that value is not found, a literal match is tried using {@link Enum#valueOf(Class, String)}.
     *
     * @param enumClazz The Enum Class
     * @param strValue the string
     * @return the parsed Enum, or null if the string was blank.
     * @throws IllegalArgumentException if a match cannot be found.
     */
    public static <E extends Enum<E>> E toEnum(Class<E> enumClazz, String strValue) throws IllegalArgumentException {
        if (! StringUtil.isBlank(strValue)) {
            strValue = strValue.trim();

            try {
                // The upper-cased name is tried first, so "red" can find RED. On failure the exact
                // trimmed name is tried, so mixed-case constants still match.
                return StringUtil.valueOfUppercase(enumClazz, strValue);
            } catch (IllegalArgumentException ex) {} // swallow when falling back to the literal match

            // This throws IllegalArgumentException when neither form names a constant.
            return Enum.valueOf(enumClazz, strValue);
        }

        return null;
    }

    /**
     * Converts a String to an enumeration value.
     * 
     * See {@link #toEnum(Class, String)} for details.
     * 
     * @param <E> the enum type.
     * @param enumClazz the enum class.
     * @param strValue the string to parse.
     * @param defaultValue the default value to use if the string does not represent an enum.
     * @return the parsed enum value.
     */
    public static <E extends Enum<E>> E toEnum(Class<E> enumClazz, String strValue, E defaultValue) {
        try {
            E value = toEnum(enumClazz, strValue);
    
            // Blank input and unknown names both give defaultValue, and failures are logged only
            // at FINEST.
            return (value != null)?value:defaultValue;
        } catch (IllegalArgumentException iae) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Failed parsing enum of type " + enumClazz + " from '" + strValue + "': " + iae);
            }

            return defaultValue;
        }
    }

    /**
     * if val is not zero, strips any trailing zeroes from the value and sets a scale of 0 to it, if it is less
     * than 0.
     *
     * @param val an instance of {@link BigDecimal} to be stripped off trailing zeros.
     * @return an instance of {@link BigDecimal} without trailing zeros.
     * @throws NullPointerException if val is null
     */
     public static BigDecimal stripTrailingDecimalZeros(BigDecimal val) {
        // Values with scale 0 are returned as-is, so 1200 stays 1200 rather than being stripped.
        // Null throws NullPointerException here.
        if (val.scale() == 0) {
           return val;
        }

        // compareTo ignores scale, so 0.00 and 0E+3 both return plain ZERO with scale 0.
        if (val.compareTo(BigDecimal.ZERO) == 0) {
           return BigDecimal.ZERO;
        }

        // For example, 12.3400 becomes 12.34 and 1200.0 becomes 1.2E+3 with scale -2.
        val = val.stripTrailingZeros();

        if (val.scale() < 0) {
           // Raising a negative scale to 0 never rounds: 1.2E+3 becomes 1200.
           val = val.setScale(0);
        }

        return val;
     }

}
