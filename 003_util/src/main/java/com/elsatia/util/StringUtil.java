package com.elsatia.util;

import com.elsatia.util.io.FastStringWriter;
import com.elsatia.util.retry.RetryException;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.security.PrivilegedActionException;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for string operations.
 * <p>
 * This class is thread-safe.
 */
public class StringUtil {

	/**
	 * The empty String <code>""</code>.
	 */
	public static final String EMPTY_STRING = "";
	
	/**
	 * The system dependent line separator used to separate lines of text.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * The default ASCII character set.
	 */
	public static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");
	
	/**
	 * The default UTF-8 character set.
	 */
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * Message separator for {@link #getAllMessages(Throwable) failure messages}.
	 */
	public static final String FAILURE_SEPARATOR = "; Caused by: ";
	
	/** Filter out blank strings. */
	public static final CollectionUtil.Filter<String> NON_BLANK_FILTER = new CollectionUtil.Filter<String>() {
		@Override
		public boolean accept(String s) {
			return !StringUtil.isBlank(s);
		}
	};
	
	/** Filter out empty strings. */
	public static final CollectionUtil.Filter<String> NON_EMPTY_FILTER = new CollectionUtil.Filter<String>() {
		@Override
		public boolean accept(String s) {
			return !StringUtil.isEmpty(s);
		}
	};
	
	private static final String NULL_MESSAGE = String.valueOf((Object) null);
	private static final String DEFAULT_MESSAGE = "Unknown failure";
	private static final Pattern EMPTY_PATTERN = Pattern.compile("");
	/*pkg*/ static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
	private static final String MATCH_EVERY_CHAR_BUT_LAST = ".(?=.)";
	private static final String PUT_CHAR = "$0";
	
	private static final Set<Class<?>> IGNORED_EXCEPTIONS;
	static {
		Set<Class<?>> s = new HashSet<Class<?>>(
				Arrays.<Class<?>>asList(
						ExecutionException.class, 
						InvocationTargetException.class, 
						PrivilegedActionException.class, 
						RetryException.class,
						UndeclaredThrowableException.class
				)
		);
		IGNORED_EXCEPTIONS = Collections.unmodifiableSet(s);
	}
	
	/**
	 * Concatenate a group of arguments to a string.
	 * 
	 * @param token Separator which will be added between each argument.  This value should not be null.
	 * @param args  Collection of arguments which should be appended to the string.
	 * 
	 * @return String containing all arguments with the token between each argument.
	 */
	public static String join(String token, Iterable<?> args) {
		if (args == null) {
			return "";
		}
		Iterator<?> iter = args.iterator();
		if (!iter.hasNext()) {
			return "";
		}
		return joinImpl(new StringBuilder(), token, iter).toString();
	}

	/**
	 * Concatenate a group of arguments to a string.
	 * 
	 * @param sb StringBuilder in which the arguments should be appended.
	 * @param token Separator which will be added between each argument.  This value should not be null.
	 * @param args  Collection of arguments which should be appended to the string.
	 * 
	 * @return StringBuilder containing all arguments with the token between each argument.
	 */
	public static StringBuilder join(StringBuilder sb, String token, Iterable<?> args) {
		if (args == null) {
			return sb;
		}
		Iterator<?> iter = args.iterator();
		if (!iter.hasNext()) {
			return sb;
		}
		return joinImpl(sb, token, iter);
	}

	/**
	 * Concatenate a group of arguments to a string.
	 *
	 * @param token Separator which will be added between each argument.  This value should not be null.
	 * @param args	Collection of arguments which should be appended to the string.
	 *
	 * @return String containing all arguments with the token between each argument.
	 */
	public static String join(String token, Collection<?> args) {
		if (CollectionUtil.isEmpty(args)) {
			return "";
		}
		if (args.size() == 1) {
			return String.valueOf(CollectionUtil.getFirst(args));
		}
		return joinImpl(new StringBuilder(), token, args.iterator()).toString();
	}

	/**
	 * Concatenate a group of arguments to a string.
	 *
	 * @param sb StringBuilder in which the arguments should be appended.
	 * @param token Separator which will be added between each argument.  This value should not be null.
	 * @param args	Collection of arguments which should be appended to the string.
	 *
	 * @return StringBuilder containing all arguments with the token between each argument.
	 */
	public static StringBuilder join(StringBuilder sb, String token, Collection<?> args) {
		if (CollectionUtil.isEmpty(args)) {
			return sb;
		}
		if (args.size() == 1) {
			return sb.append(CollectionUtil.getFirst(args));
		}
		return joinImpl(sb, token, args.iterator());
	}

	private static StringBuilder joinImpl(StringBuilder sb, String token, Iterator<?> iter) {
		while (iter.hasNext()) {
			sb.append(iter.next());
			if (iter.hasNext()) {
				sb.append(token);
			}
		}
		return sb;
	}

	/**
	 * Concatenate a group of arguments to a string.
	 *
	 * @param token Separator which will be added between each argument.  This value should not be null.
	 * @param strings  Array of strings which should be appended to the string.
	 *
	 * @return String containing all strings with the token between each string.
	 */
	public static String join(String token, String... strings) {
		return join(token, (Object[]) strings);
	}
	
	/**
	 * Concatenate a group of arguments to a string.
	 * 
	 * @param sb StringBuilder in which the strings should be appended.
	 * @param token Separator which will be added between each string.  This value should not be null.
	 * @param strings  Array of strings which should be appended to the string.
	 * 
	 * @return StringBuilder containing all strings with the token between each string.
	 */
	public static StringBuilder join(StringBuilder sb, String token, Object... strings) {
		if (CollectionUtil.isEmpty(strings)) {
			return sb;
		}
		if (strings.length == 1) {
			return sb.append(strings[0]);
		}
		return joinImpl(sb, token, strings);
	}
	
	/**
	 * Concatenate a group of arguments to a string.
	 *
	 * @param token Separator which will be added between each argument.  This value should not be null.
	 * @param strings  Array of objects which should be appended to the string.
	 *
	 * @return String containing all objects with the token between each object.
	 */
	public static String join(String token, Object... strings) {
		if (CollectionUtil.isEmpty(strings)) {
			return "";
		}
		if (strings.length == 1) {
			return String.valueOf(strings[0]);
		}
		return joinImpl(new StringBuilder(), token, strings).toString();
	}
	
	private static StringBuilder joinImpl(StringBuilder sb, String token, Object... strings) {
		sb.append(strings[0]);
		for (int x = 1; x < strings.length; x++) {
			sb.append(token).append(strings[x]);
		}
		return sb;
	}

	/**
	 * Convert a byte array into a string of hex characters.
	 * 
	 * @param data byte array containing binary data.
	 * @return String containing the hex characters.
	 */
	public static String byte2hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte aData : data) {
			String hexChar = Integer.toHexString(aData & 0xFF);
			if (hexChar.length() < 2) {
				sb.append("0");
			}
			sb.append(hexChar);
		}
		return sb.toString();
	}
	
	/**
	 * Convenience method that tests {@link String#trim()} {@link String#isEmpty() empty}.
	 * 
	 * @param s String to test.
	 * @return boolean {@code true} if {@code s} is null or trims to be empty
	 */
	public static boolean isBlank(String s) {
		return (s == null || s.trim().isEmpty());
	}
	
	/**
	 * Convenience method that tests {@link #isBlank(String)} with reversed result.
	 * @param s The String to test.
	 * @return {@code true} if the {@code s} is not null and is not empty after being trimmed. 
	 */
	public static boolean isNotBlank(String s) {
		return (!isBlank(s));
	}
	
	/**
	 * Convenience method that tests {@link String#isEmpty()}.
	 * 
	 * @param s String to test.
	 * @return boolean {@code true} if {@code s} is null or {@link String#length() length} is {@code 0}
	 */
	public static boolean isEmpty(String s) {
		return (s == null || s.isEmpty());
	}
	
	/**
	 * Convenience method that tests {@link #isEmpty(String)} with reversed result.
	 * @param s The String to test.
	 * @return {@code true} if the {@code s} is not null and is not empty. 
	 */
	public static boolean isNotEmpty(String s) {
		return (!isEmpty(s));
	}

    /**
     * Test a character sequence for emptiness.
     * 
     * @param cs character sequence to test.
     * 
     * @return <code>true</code> when <code>cs</code> is <code>null</code> or has a <code>length</code> of 0.
     */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Check character sequence for emptiness.
     * 
     * @param cs character sequence to test.
     * 
     * @return <code>true</code> if <code>cs</code> is not <code>null</code> and has a <code>length</code> > 0.
     */
    public static boolean isNotEmpty(final CharSequence cs) {
        return !isEmpty(cs);
    }

    /**
     * Get the length of a character sequence.
     * 
     * @param cs character sequence for which the length should be returned.
     * 
     * @return character sequence <code>length</code> if <code>cs</code> is not <code>null</code>, otherwise 0.
     */
    public static int length(CharSequence cs) {
        return cs == null ? 0 : cs.length();
    }

    /**
     * Conveninence method that acts just like {@link String#trim()},
     * but is null-safe.
     * 
     * @param s string to trim.
     * @return {@code null} if {@code s} is {@code null}, otherwise, {@code s.trim()}
     */
    public static String trim(String s) {
    	return (s != null ? s.trim() : null);
    }

    /**
     * Convenience method that acts just like {@link String#trim()},
     * but is null-safe.
     * 
     * @param s string to trim.
     * @return <code>""</code> if <code>s</code> is <code>null</code> or blank, otherwise, <code>s.trim()</code>
     */
    public static String trimToEmpty(String s) {
    	s = trim(s);
    	return (s != null ? s : "");
    }
    
    /**
     * Convenience method that acts just like {@link String#trim()},
     * but is null-safe and returns <code>null</code> if the input string
     * is <code>null</code> or trims to empty.
     * 
     * @param s string to trim.
     * @return <code>null</code> if <code>s</code> is <code>null</code> or blank, otherwise, <code>s.trim()</code>
     */
    public static String trimToNull(String s) {
        s = trim(s);
        return (s != null && !s.isEmpty() ? s : null);
    }
    
    /**
     * Returns a string that is not longer than the specified maximum length.
     * 
     * @param s string to truncate.
     * @param maxLength maximum length of the truncated string.
     * @return input string if its length is less than or equal to maximum length,
     *         otherwise string truncated to a length of {@code maxLength}.
     *         
     * @see #truncateAndTrimStorage(String, int)         
     */
    public static String truncate(String s, int maxLength) {
		if (StringUtil.length(s) > maxLength) {
			return s.substring(0, maxLength);
		} else {
			return s;
		}
	}
    
    /**
     * Returns a string builder that is not longer than the specified maximum length.
     * 
     * @param s string builder to truncate.
     * @param maxLength maximum length of the truncated string.
     * @return input string if its length is less than or equal to maximum length,
     *         otherwise string truncated to a length of {@code maxLength}.
     */
    public static StringBuilder truncate(StringBuilder s, int maxLength) {
		if (StringUtil.length(s) > maxLength) {
			s.setLength(maxLength);
		}
		return s;
	}
    
    /**
     * Truncates a string to the specified maximum length and marks the truncation.
     * <p>
     * If the string length is greater than the specified maximum, the returned 
     * string will be the first {@code maxLength} characters of the string 
     * followed by the truncation indicator.
     * 
     * @param s string to truncate.
     * @param maxLength maximum length of the string before the truncation indicator.
     * @param truncationIndicator indicator to append to a truncated string.
     * @return input string if its length is less than or equal to maximum length,
     *         otherwise string truncated to a length of {@code maxLength} 
     *         with the truncation indicator appended.
     *         
     * @see #truncateAndTrimStorage(String, int)         
     */
    public static String truncate(String s, int maxLength, String truncationIndicator) {
		if (StringUtil.length(s) > maxLength) {
			return s.substring(0, maxLength).concat(truncationIndicator);
		} else {
			return s;
		}
	}
    
    /**
     * Truncate a string as in {@link #truncate(String, int)} and trim storage if
     * its length can be reduced by more than 33%.
     * <p>
     * If the input string is not null and its length is greater ({@code >})
     * than the maximum, this method returns the truncated string as in 
     * {@link #truncate(String, int)} after checking if the truncated string 
     * should reclaim storage of the truncated portion of the input string.  
     * Re-creating the truncated string will only occur if the input string 
     * length is greater than {@code maxLength * 1.5}.  In such cases, the input 
     * string truncation results in storage reclamation.
     * 
     * @param s string to truncate.
     * @param maxLength maximum length of the truncated string.
     * @return input string if its length is less than or equal to maximum length,
     *         otherwise string truncated to a length of {@code maxLength} and may
     *         or may not allocate a new string instance based on if the trimming
     *         of storage is sufficiently warranted.
     */
    public static String truncateAndTrimStorage(String s, int maxLength) {
		final int oldLen = StringUtil.length(s);
		if (oldLen > maxLength) {
			s = s.substring(0, maxLength);
			// specific length at which truncation rule takes effect
			// deterministic and testable with simple string length
			if (oldLen > (int) (maxLength * 1.5)) {
				s = new String(s); //trigger actual truncation of the backing storage
			}
		}
		return s;
	}
    
    /**
     * A cheap way of doing String.format and getting a result in one call, 
     * but only executing String.format if the argument is not <code>null</code>, 
     * otherwise returning an empty string.
     * 
     * @param format printf format string.
     * @param object argument to be formatted.
     * @return an empty string if {@code object} is <code>null</code>, or
     * 		   the result of {@link String#format} for {@code format, object}
     */
    public static String formatIfNotNull(String format, Object object) {
    	return object == null ? "" : String.format(format, object);
    }

	/**
	 * Same as {@link #formatIfNotNull(String, Object)}, except restricted to single String argument
	 * and in the case where this argument is empty, returns an empty string.
	 *
	 * @param format printf format string.
	 * @param string argument to be formatted.
	 * @return an empty string if string is empty, or
	 * 		   the result of {@link String#format} for {@code format, string}
	 *
	 */
	public static String formatIfNotEmpty(String format, String string) {
		if (isEmpty(string)) {
			return "";
		} else {
			return String.format(format, string);
		}
	}

    /**
     * Same as {@link #formatIfNotNull(String, Object)}, except restricted to single String argument
     * and in the case where this argument is blank, returns an empty string.
     * 
     * @param format printf format string.
     * @param string argument to be formatted.
     * @return an empty string if string is blank, or
     * 		   the result of {@link String#format} for {@code format, string}
     *           
     */
	public static String formatIfNotBlank(String format, String string) {
		if (isBlank(string)) {
			return "";
		} else {
			return String.format(format, string);
		}
	}

    /**
     * <p>Returns defaultStr if str is empty.  Otherwise, str is returned.</p>
     *
     * @param str the String to check
     * @param defaultStr the default String to return
     *  if the input is empty ("") or {@code null}
     * @return the passed in String, or the default
     */
    public static String defaultIfEmpty(String str, String defaultStr) {
        if (isEmpty(str)) {
            return defaultStr;
        }
        return str;
    }
    
    /**
     * <p>Returns defaultStr if str is blank.  Otherwise, str is returned.</p>
     *
     * @param str the String to check
     * @param defaultStr the default String to return
     *  if the input is empty (""), {@code null}, or only white space (" ", etc.)
     * @return the passed in String, or the default
     */
    public static String defaultIfBlank(String str, String defaultStr) {
        if (isBlank(str)) {
            return defaultStr;
        }
        return str;
    }
    
    /**
     * Convenience method that acts just like {@link String#toLowerCase()},
     * but is null-safe.
     * 
     * @param s string to convert.
     * @return <code>null</code> if <code>s</code> is <code>null</code>, otherwise <code>s.toLowerCase()</code>
     */
    public static String toLowerCase(String s) {
    	return (s != null ? s.toLowerCase() : null);
    }

    /**
     * Convenience method that acts just like {@link String#toUpperCase()},
     * but is null-safe.
     * 
     * @param s string to convert.
     * @return <code>null</code> if <code>s</code> is <code>null</code>, otherwise <code>s.toUpperCase()</code>
     */
    public static String toUpperCase(String s) {
    	return (s != null ? s.toUpperCase() : null);
    }

    /**
     * Acts just like {@link #toString(Object, String)} with {@code defaultString} set to <code>null</code>.
     * 
     * @param obj called with method {@link Object#toString()}
     * @return {@link Object#toString()} of {@code obj}
     * 
     * @see #toString(Object, String)
     */
    public static String toString(Object obj) {
    	return toString(obj, null);
    }

    /**
     * Acts just like {@link String#valueOf(Object)} with a default value
     * provided in case obj is <code>null</code>.
     * 
     * @param obj called with method {@link Object#toString()}
     * @param defaultString value returned when {@code obj} is <code>null</code>
     * @return {@link Object#toString()} of {@code obj} if non-<code>null</code>,
     *         otherwise {@code defaultString}
     * 
     * @see String#valueOf(Object)
     */
    public static String toString(Object obj, String defaultString) {
    	return (obj != null ? obj.toString() : defaultString);
    }
    
    /**
     * The same as {@link String#equalsIgnoreCase(String)} 
     * but is null safe and returns true if a and b are the same instance
     * or both null.
     * 
     * @param a string to test as the receiver in {@link String#equalsIgnoreCase(String)}.
     * @param b string to test as the argument in {@link String#equalsIgnoreCase(String)}.
     * @return true if the two strings are equal ignoring case or both null; false otherwise.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
    	return (a == b) || (a != null && a.equalsIgnoreCase(b));
    }

    /**
     * Tests if a string ends with a given string, ignoring case sensitivity. This method is null safe.
     * 
     * @param primaryString to check.
     * @param ending specifies ending to check.
     * 
     * @return <code>true</code> if <code>primaryString</code> ends with <code>ending</code> ignoring case.
     */
    public static boolean endsWithIgnoreCase(String primaryString, String ending) {
        if (primaryString != null && ending != null) {
            String primaryStringLower = primaryString.toLowerCase();
            String endingLower = ending.toLowerCase();
            return primaryStringLower.endsWith(endingLower);
        } else {
            return false;
        }
    }

    /**
     * Tests if a string contains a given string, ignoring case sensitivity. This method is null safe.
     * 
     * @param a string to test as the receiver.
     * @param b string to test as the target.
     * @return true if b in a ignoring case.
     */
    public static boolean containsIgnoreCase(String a, String b) {
    	return a != null && b != null
    			&& a.toLowerCase().contains(b.toLowerCase());
    }
    
	/**
	 * Tests if a string starts with a given string.
	 * 
	 * @param str specifies the string to check.
	 * @param prefix specifies prefix to check.
	 * @return true if <code>str</code> starts with <code>prefix</code>.
	 */
	public static boolean startsWith(String str, String prefix) {
		return (str != null && prefix != null && str.startsWith(prefix));
	}

	/**
	 * Tests if a string starts with a given string, ignoring case sensitivity.
	 * 
	 * @param s specifies the string to check.
	 * @param prefix specifies prefix to check.
	 * @return true if <code>s</code> starts with <code>prefix</code> ignoring case.
	 */
	public static boolean startsWithIgnoreCase(String s, String prefix) {
        return (s != null) && (prefix != null) && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Tests if a string ends with a given string.
	 * 
	 * @param str specifies the string to check.
	 * @param suffix specifies suffix to check.
	 * @return true if <code>str</code> ends with <code>suffix</code>
	 */
	public static boolean endsWith(String str, String suffix) {
		return (str != null && suffix != null && str.endsWith(suffix));
	}
	
	/**
	 * Remove a prefix from a string, ignoring case sensitivity.
	 * 
	 * @param str specifies the string to check.
	 * @param prefix specifies prefix to check.
	 * @return new String with the first occurrence of the <code>prefix</code> stripped away,
	 * 		   or original string if <code>str</code> does not start with the <code>prefix</code> or is null.
	 */
	public static String removePrefixIgnoreCase(String str, String prefix) {
		if (str == null) {
			return null;
		}
		if (startsWithIgnoreCase(str, prefix)) {
			return str.substring(prefix.length());
		} else {
			return str;
		}
	}
	
	/**
     * Remove as many characters from the end of a string as the suffix is long.  The end of the string is
     * not compared with the suffix.
     * 
	 * @param str String to remove the suffix from
	 * @param suffix String whose length is removed from the end of str
	 * @return A copy of str with the last {@code suffix.length()} characters removed
	 */
	public static String removeSuffix(String str, String suffix) {
		return removeSuffix(str, suffix.length());
	}
	
	/**
	 * Remove a specified number of characters from the end of the string
	 * 
	 * @param str String to remove a suffix from
	 * @param suffixLen Number of characters to remove from the end of the string
	 * @return A copy of str with the last {@code suffixLen} characters removed
	 */
	public static String removeSuffix(String str, int suffixLen) {
		return str.substring(0, str.length() - suffixLen);
	}

	/**
	 * Converts a given String to the given enum type. This method will convert a string to
	 * uppercase, matching it to the supplied enum.
	 * 
	 * @param enumClass enum to convert to.
	 * @param str String to convert.
	 * @return Enum of type {@code enumClass} with a value of that of {@code str}.
	 */
	public static <E extends Enum<E>> E valueOfUppercase(Class<E> enumClass, String str) {
		str = str.trim().toUpperCase();
		return Enum.valueOf(enumClass, str);
	}
	
	/**
	 * Returns the name of the supplied enum after error-checking for null.  If the enum is null, an empty
	 * String is returned.
	 * 
	 * @param e Enum to retrieve the name of.
	 * @return The name of the supplied enum, or an empty String if the enum is null.
	 */
	public static String getEnumName(Enum<?> e) {
		return getEnumName(e, EMPTY_STRING);
	}

	/**
	 * Returns the name of the supplied enum after error-checking for null.  If the enum is null, the supplied
	 * defaultValue is returned.
	 * 
	 * @param e Enum to retrieve the name of.
	 * @param defaultValue Value to be returned if enum is supplied as null.
	 * @return The name of the supplied enum, or the defaultValue if the enum is null.
	 */
	public static String getEnumName(Enum<?> e, String defaultValue) {
		if (e == null) {
			return defaultValue;
		}
		return e.name();
	}
	
	/**
	 * Build a stack trace as a String from a {@link Throwable}.
	 * 
	 * @param t throwable to get the stack trace from.
	 * @return the stack trace
	 * 
	 * @see Throwable#printStackTrace(PrintWriter)
	 */
	public static String stackTraceToString(Throwable t) {
		return stackTraceToString(t, -1);
	}
	
	/**
	 * Build a stack trace as a String from a {@link Throwable}.
	 * Optionally, allow the stack trace to be truncated.
	 * 
	 * @param t throwable to get the stack trace from.
	 * @param limit maximum stack trace size; {@code <=0} indicates no limit.
	 * @return the stack trace.
	 * 
	 * @see Throwable#printStackTrace(PrintWriter)
	 */
	public static String stackTraceToString(Throwable t, int limit) {
		if (t == null) {
			return "";
		}
		FastStringWriter sw = new FastStringWriter();
		t.printStackTrace(new PrintWriter(sw));
		if (limit > 0) {
			sw.truncate(limit);
		}
		return sw.toString();
	}
	
	/**
	 * Get an appropriate non-null message from a throwable, if possible.
	 * <p>
	 * In the case that <code>getMessage</code> on the given throwable
	 * returns an empty or null value, fall back to the throwable's
	 * <code>toString()</code> result.
	 * <p>
	 * In the case that the given throwable or its message is null,
	 * this will always return a non-null String.
	 * <p>
	 * NOTE:  This method is meant to be a cheap-and-easy proxy to getting
	 * a human-friendly message regarding an exception circumstance.
	 * 
	 * @param t the throwable to get a message from.
	 * @return a human-friendly message, if one can be found/created.
	 */
	public static String getMessage(Throwable t) {
		return getMessage(t, DEFAULT_MESSAGE);
	}

	/**
	 * Behaves like {@link #getMessage(Throwable)} except
	 * a customized message is returned in the case that no
	 * exception is available.
	 * 
	 * @param t the throwable to get a message from.
	 * @param defaultMessage custom default message
	 * @return a human-friendly message, if one can be found/created.
	 */
	public static String getMessage(Throwable t, String defaultMessage) {
		String message = defaultMessage;
		if (t != null) {
			message = t.getMessage();
			if (isBlank(message) || NULL_MESSAGE.equalsIgnoreCase(message)) {
				message = t.toString();
			}
		}
		return message;
	}
	
	/**
	 * Quick and dirty helper method that returns details regarding all 
	 * exceptions in a chain, separated by the indicated <code>separator</code>.
	 * <p>
	 * The order of the messages follows the order of the chain.
	 * This method is useful for failures where the exception
	 * being thrown is only a wrapper for other exceptions which most likely
	 * hold some context of the failure being reported.
	 * 
	 * @param t throwable for which to get messages
	 * @param separator message separator
	 * @return all messages from the chain, separated by the provided separator.
	 */
	public static String getAllMessages(Throwable t, String separator) {
		return getAllMessages(t, separator, DEFAULT_MESSAGE);
	}
	
	/**
	 * Quick and dirty helper method that returns details regarding all
	 * exceptions in a chain starting with <code>t</code>.  If no messages
	 * are found, returns <code>defaultMessage</code>.
	 *
	 * @param t throwable for which to get messages
	 * @param separator message separator
	 * @param defaultMessage message to be used if no messages are found
	 * @return all messages from the chain, separated by the provided separator.
	 * @see #FAILURE_SEPARATOR
	 */
	public static String getAllMessages(Throwable t, String separator, String defaultMessage) {
		List<String> msgs = getAllMessages(t);
		return !msgs.isEmpty() ? join(separator, msgs) : defaultMessage;
	}

	/**
	 * Create a list of strings detailing the messages of all exceptions in a chain starting with <code>t</code>.
	 * 
	 * @param t exception.
	 * @return list of messages from all exceptions. List will be empty if no messages found.
	 */
	public static List<String> getAllMessages(Throwable t) {
		if (t == null) {
			return Collections.emptyList();
		}
		List<String> msgs = new ArrayList<String>();
		while (t != null) {
			if (!IGNORED_EXCEPTIONS.contains(t.getClass())) {
				String msg = getMessage(t, null);
				if (!msgs.contains(msg)) {
					msgs.add(msg);
				}
			}
			t = t.getCause();
		}
		return msgs;
	}
	
	/**
	 * Acts just like {@link Format#parseObject(String, ParsePosition)} except throws an exception when a
	 * string does NOT completely match the pattern. By default, Format.parseObject(), etc. ignores trailing
	 * characters and will parse something like "1abc" (using #,##0) to 1.
	 *
	 */
	public static Object parseStrict(Format fmt, String val) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Object ret = fmt.parseObject(val, pos);
		if (pos.getIndex() < val.length()) {
			String trailing = val.substring(pos.getIndex());
			if (!isBlank(trailing)) {
				throw new ParseException("Failed parsing '" + val
						+ "' due to extra trailing character(s) '" + trailing + "'", pos.getIndex());
			}
		}
		return ret;
	}

	/**
	 * Split a string into pieces of the given length.  The last piece holds the remaining characters
	 * and may be shorter.
	 *
	 * @param input String to split
	 * @param splitLength length of each piece
	 * @return list of pieces; empty if {@code input} is empty or {@code splitLength < 1}
	 */
	public static List<String> splitByLength(String input, int splitLength) {
		if (isEmpty(input) || splitLength < 1) {
			return Collections.emptyList();
		}
		if (input.length() <= splitLength) {
			return Collections.singletonList(input);
		}
		int numPieces = (input.length() + splitLength - 1) / splitLength;
		List<String> pieces = new ArrayList<String>(numPieces);
		for (int i = 0; i < numPieces - 1; i++) {
			int start = i * splitLength;
			pieces.add(input.substring(start, start + splitLength));
		}
		pieces.add(input.substring((numPieces - 1) * splitLength));
		return pieces;
	}

	/**
	 * Similar to {@link org.apache.commons.lang3.StringUtils#splitByWholeSeparator} but doesn't use regexes.
	 *
	 * <p>Unlike {@link String#split}, the returned array is not affected if <pre>str</pre> begins or ends with <pre>
	 * splitStr</pre> and results in no elements being returned when the given string contains only separators.
	 *
	 * <p>Note that the equivalent of {@link String#split(String, int)} with a {@code limit <= 0} is used.</p>
	 *
	 * @param splitStr Separator string
	 * @param str String to split
	 * @return Split string
	 */
	public static String[] fastSplit(String splitStr, String str) {
		return fastSplit(splitStr, str, 0);
	}

	/**
	 * Similar to {@link org.apache.commons.lang3.StringUtils#splitByWholeSeparator} but doesn't use regexes.
	 *
	 * <p>Unlike {@link String#split}, the returned array is not affected if <pre>str</pre> begins or ends with <pre>
	 * splitStr</pre> and match {@link String#split} against a {@code limit != 0}.</p>
	 *
	 * @param splitStr Separator string
	 * @param str String to split
	 * @param limit if {@code <= 0}, use {@link String#split} semantics wrt trailing empty strings.
	 * @return Split string
	 */
	public static String[] fastSplit(String splitStr, String str, int limit) {
		if (isEmpty(str)) {
			return new String[] {str};
		}
		if (splitStr.length() == 0) {
			return EMPTY_PATTERN.split(str, limit);
		}

		List<String> results = new ArrayList<String>();
		int realLimit = (limit > 0 ? limit : Integer.MAX_VALUE) - 1;
		int splitLen = splitStr.length();
		int startIdx = 0;
		int endIdx = str.indexOf(splitStr, startIdx);
		while (endIdx >= 0 && results.size() < realLimit) {
			results.add(startIdx < endIdx ? str.substring(startIdx, endIdx) : "");
			startIdx = endIdx + splitLen;
			endIdx = str.indexOf(splitStr, startIdx);
		}
		endIdx = str.length();
		if (startIdx <= endIdx) {
			results.add(startIdx < endIdx ? str.substring(startIdx, endIdx) : "");
		}

		int resultsSize = results.size();
		if (limit != 0) {
			return results.toArray(new String[resultsSize]);
		}
		for (; resultsSize > 0 && "".equals(results.get(resultsSize-1)); resultsSize--);
		return results.subList(0, resultsSize).toArray(new String[resultsSize]);
	}

	/**
	 * A fast split method for single-character delimiters that does not use regular expressions.  This is primarily
	 * needed because {@link String#split} will match empty strings around {@code splitChar} characters.
	 *
	 * @param splitChar char to split on
	 * @param str String to split
	 * @return Split string
	 */
	public static String[] fastSplit(char splitChar, String str) {
		return fastSplit(splitChar, str, 0);
	}

	/**
	 * A fast split method for single-character delimiters that does not use regular expressions.  This is primarily
	 * needed because {@link String#split} will match empty strings around {@code splitChar} characters.  Optional
	 * {@code limit} compliments {@link String#split} behavior.  If {@code limit <= 0}, then
	 * {@link String#split} handling of trailing blank strings is used, otherwise, {@code limit}
	 * limits the number of fields in the returned array.
	 *
	 * @param splitChar char to split on
	 * @param str String to split
	 * @param limit if {@code <= 0}, use {@link String#split} semantics wrt trailing empty strings.
	 * @return Split string
	 */
	public static String[] fastSplit(char splitChar, String str, int limit) {
		if (isEmpty(str)) {
			return new String[] {str};
		}

		List<String> results = new ArrayList<String>();
		fastSplitInto(splitChar, str, limit, results);
		int resultsSize = results.size();
		if (limit != 0) {
			return results.toArray(new String[resultsSize]);
		}
		for (; resultsSize > 0 && "".equals(results.get(resultsSize-1)); resultsSize--);
		return results.subList(0, resultsSize).toArray(new String[resultsSize]);
	}

	/**
	 * Split and add to an existing collection.
	 *
	 * @param splitChar char to split on
	 * @param str String to split
	 * @param results collection to add results to.
	 * @return results parameter
	 */
	public static <C extends Collection<String>> C fastSplitInto(char splitChar, String str, C results) {
		return fastSplitInto(splitChar, str, 0, results);
	}

	/**
	 * Split and add to an existing collection.  This method does not use {@link String#split}
	 * semantics wrt trailing matches to the split pattern! If {@code results} is a
	 * {@link java.util.List}, then you can remove trailing empty strings like so:
	 * <pre>
	 * List l = StringUtil.fastSplitInto(',', str, new ArrayList());
	 * for (int ix = l.size()-1; ix >= 0 && l.get(ix).equals(""); ix--) {
	 *  l.remove(ix);
	 * }
	 * </pre>
	 *
	 * @param splitChar char to split on
	 * @param str String to split
	 * @param limit if {@code > 0}, limits the number of fields added to the collection.
	 * @param results collection to add results to.
	 * @return results parameter
	 */
	public static <C extends Collection<String>> C fastSplitInto(char splitChar, String str, int limit, C results) {
		if (isEmpty(str)) {
			return results;
		}

		// the limit counts the fields this call adds, not what the collection already holds
		int realLimit = (limit > 0 ? results.size() + limit : Integer.MAX_VALUE) - 1;
		int startIdx = 0;
		int endIdx = str.indexOf(splitChar, startIdx);
		while (endIdx >= 0 && results.size() < realLimit) {
			results.add(startIdx < endIdx ? str.substring(startIdx, endIdx) : "");
			startIdx = endIdx + 1;
			endIdx = str.indexOf(splitChar, startIdx);
		}
		endIdx = str.length();
		if (startIdx <= endIdx) {
			results.add(startIdx < endIdx ? str.substring(startIdx, endIdx) : "");
		}
		return results;
	}
	
	/**
	 * Acts just like String.substring(), but is more Pythonic in that negative
	 * numbers are treated as offsets from the end.
	 * 
	 * @param s string to be sliced.
	 * @param start starting character offset (0-based). 
	 * @param end character offset where slicing stops.  
	 * 		  If less than zero, is treated as an offset from the end.
	 * @return substring from <code>start</code> to the end indicated by <code>end</code>, 
	 * 		   where a negative value for <code>end</code> means the offset <code>end</code> characters 
	 * 		   from the end of s.  If <code>end</code> is zero, slicing is done to the end of <code>s</code>.
	 */
	public static String slice(String s, int start, int end) {
		return s != null ? s.substring(start, (end > 0 ? end : s.length()+end)) : null;
	}
	 
	/**
	 * Insert a delimiter between characters in a string.
	 *
	 * @param s String to delimitize.
	 * @param d Delimiter to insert.
	 */
	public static String delimitChars(String s, String d) {
		return s != null ? (d != null ? s.replaceAll(MATCH_EVERY_CHAR_BUT_LAST, PUT_CHAR+Matcher.quoteReplacement(d)) : s) : null;
	}

	/**
	 * Alternative to String.replace that does not use regular expressions, 
	 * but rather uses simple String search techniques.
	 *
	 * @param str the string to be altered
	 * @param target the string to search for
	 * @param replacement the string to replace it with
	 */
	public static String fastReplace(String str, String target, String replacement) {
		if (isEmpty(str) || isEmpty(target) || replacement == null) {
			return str;
		}
		int start = 0, end = str.indexOf(target, start);
		if (end == -1) {
			return str;
		}
		final int targetLength = target.length();
		int increase = replacement.length() - targetLength;
		increase = (increase < 0 ? 0 : increase);
		increase *= 8; // 8 is just an arbitrary number
		final StringBuilder buf = new StringBuilder(str.length() + increase);
		while (end != -1) {
			buf.append(str, start, end).append(replacement);
			start = end + targetLength;
			end = str.indexOf(target, start);
		}
		buf.append(str.substring(start));
		return buf.toString();
	}
	
	/**
	 * Removes all spaces from a string. Implemented with fastReplace instead of 
	 * replaceAll, so no regular expression is used.
	 * @param str String for which spaces are being removed
	 * @return String with spaces removed.
	 */
	public static String removeSpaces(String str) {
	 	return fastReplace(str, " ", "");
	}
	
	/**
	 * Removes whitespace (as matched by the regular expression {@code \s}) from a string.
	 * Implemented with {@link #normalizeWhitespace(String, String)} using an empty replacement.
	 * @param str String for which whitespace is being removed
	 * @return String with whitespace removed
	 */
	public static String removeWhitespace(String str) {
		return normalizeWhitespace(str, "");
	}
	
	/**
	 * Replaces each run of whitespace in a string with a single space.  Whitespace is what the
	 * regular expression {@code \s} matches: space, \t, \n, \u000B (vertical tab), \f and \r.
	 * 
	 * @param str String for which whitespace is being normalized
	 * @return String with whitespace normalized
	 */
	public static String normalizeWhitespace(String str) {
		return normalizeWhitespace(str, " ");
	}
	
	/**
	 * Replaces each run of whitespace in a string with the given replacement.  Whitespace is what the
	 * regular expression {@code \s} matches: space, \t, \n, \u000B (vertical tab), \f and \r.
     * 
	 * @param str String for which whitespace is being normalized
	 * @param replacement replacement for each run of whitespace
	 * @return String with whitespace normalized, or {@code str} if either argument is null
	 */
	public static String normalizeWhitespace(final String str, final String replacement) {
		if (str == null || replacement == null) {
			return str;
		}
		
		return WHITESPACE_PATTERN.matcher(str).replaceAll(replacement);
	}
	
	/**
	 * Escapes all occurrences of a particular substring in a string
	 * with another string. For example, escaping "&amp;" with "\" turns
	 * "a&amp;b" into "a\&amp;b".
	 * @param str the string being operated upon (altered)
	 * @param strToEscape the string to be escaped
	 * @param escapeCharacter the string to be inserted before every instance of strToEscape
	 */
	public static void escapeAll(final StringBuilder str, final String strToEscape, final String escapeCharacter) {
		if (strToEscape != null && escapeCharacter != null) {
			int index = str.indexOf(strToEscape);
			final int escLen = strToEscape.length() + escapeCharacter.length();
			
			while (index > -1) {
				// insert the new string in the overall string, and adjust the search point
				str.insert(index, escapeCharacter);
				index += escLen;
				index = str.indexOf(strToEscape, index);
			}
		}
	}
}
