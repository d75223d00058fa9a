package com.elsatia.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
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
import java.util.regex.Pattern;

/**
 * String Utility methods, some of which are similar to those in Apache Commons
 */
public class StringUtil
{

    public static final String EMPTY_STRING = "";

    /**
     * Read once at class load.
     */
    public static final String LINE_SEPARATOR = System.getProperty( "line.separator" );
    public static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static final String FAILURE_SEPARATOR = "; Caused by: ";

    /**
     * Filter for getting non-blank strings
     */
    public static final CollectionUtil.Filter<String> NON_BLANK_FILTER = new CollectionUtil.Filter<String>()
            {
        public boolean accept( String s )
        {
            return !isBlank( s );
        }
            };

    /**
     * Filter for getting non-empty strings
     */
    public static final CollectionUtil.Filter<String> NON_EMPTY_FILTER = new CollectionUtil.Filter<String>()
            {
        public boolean accept( String s )
        {
            return !isEmpty( s );
        }
            };
    /**
     * This is the text "null". getMessage treats a message equal to it, ignoring case, as missing.
     */
    private static final String NULL_MESSAGE = String.valueOf( (Object)null );
    private static final String DEFAULT_MESSAGE = "Unknown failure";
    /**
     * Only used when the separator is empty, where Pattern.split breaks the string between every
     * character.
     */
    private static final Pattern EMPTY_PATTERN = Pattern.compile("");
    /**
     * Matched by exact class in getAllMessages, so subclasses of these wrappers still contribute
     * their messages.
     */
    private static final Set<Class<?>> IGNORED_EXCEPTIONS = Collections.<Class<?>> unmodifiableSet( new HashSet<Class<?>>(
            Arrays.<Class<?>> asList(
                    ExecutionException.class,
                    InvocationTargetException.class,
                    PrivilegedActionException.class
    ) ) );

    /**
     * Joins together a list of strings with the given token
     *
     * @param token to join
     * @param args strings to join with a token, may be null
     *
     * @return the joined string, or an empty string if there are no entries
     */
    public static String join( String token, Iterable<?> args )
    {
        if ( args == null )
        {
            return EMPTY_STRING;
        }
        Iterator<?> iter = args.iterator();
        if ( !iter.hasNext() )
        {
            return EMPTY_STRING;
        }
        // The iterator is taken once and passed on, so an Iterable that can only be walked once is
        // read a single time.
        return joinImpl( new StringBuilder(), token, iter ).toString();
    }


    /**
     * Same as {@link #join(String, Iterable)}, but allows for providing a {@link StringBuilder} to append
     * to.
     * @param sb StringBuilder to append joined values, must not be null.
     * @param token join token
     * @param args values to join
     * @return sb
     */
    public static StringBuilder join(StringBuilder sb, String token, Iterable<?> args )
    {
        if ( args == null )
        {
            return sb;
        }
        Iterator<?> iter = args.iterator();
        if ( !iter.hasNext() )
        {
            return sb;
        }
        return joinImpl( sb , token, iter );
    }


    /**
     * Joins together a list of strings with the given token
     *
     * @param token to join
     * @param args strings to join with a token, may be null
     *
     * @return the joined string, or an empty string if there are no entries
     */
    public static String join( String token, Collection<?> args )
    {
        if ( CollectionUtil.isEmpty( args ) )
        {
            return EMPTY_STRING;
        }
        if ( args.size() == 1 )
        {
            // A single null element becomes "null", the same as StringBuilder.append gives in
            // joinImpl.
            return String.valueOf(CollectionUtil.getFirst( args ));
        }
        return joinImpl( new StringBuilder(), token, args.iterator() ).toString();
    }


    /**
     * Same as {@link #join(String, Collection)}, but allows for providing a {@link StringBuilder} to append
     * to.
     * @param sb StringBuilder to append joined values, must not be null.
     * @param token join token
     * @param args values to join
     * @return sb
     */
    public static StringBuilder join(StringBuilder sb, String token, Collection<?> args )
    {
        if ( CollectionUtil.isEmpty( args ) )
        {
            return sb;
        }
        if ( args.size() == 1 )
        {
            return sb.append( CollectionUtil.getFirst( args ) );
        }
        return joinImpl( sb, token, args.iterator() );
    }


    private static StringBuilder joinImpl( StringBuilder sb, String token, Iterator<?> iter )
    {
        // The token goes only between elements, so [a, b, c] joined with "," gives "a,b,c".
        while ( iter.hasNext() )
        {
            sb.append( iter.next() );
            if ( iter.hasNext() )
            {
                sb.append( token );
            }
        }
        return sb;
    }


    /**
     * Joins together a list of strings with the given token
     *
     * @param token to join
     * @param strings strings to join with a token
     *
     * @return the joined string
     */
    public static String join( String token, String... strings )
    {
        // The cast makes this call the Object... overload instead of calling itself again.
        return join( token, (Object[])strings );
    }

    /**
     *  Appends separated string representations of objects into <code>sb</code>.
     *
     * @param sb StringBuilder to append joined values, must not be null.
     * @param token separator
     * @param strings values to join
     * @return sb
     */
    public static StringBuilder join(StringBuilder sb, String token, Object... strings )
    {
        if ( CollectionUtil.isEmpty( strings ) )
        {
            return sb;
        }
        if (strings.length == 1){
            // One part is appended as is, without any token.
            return sb.append(strings[0]);
        }
        return joinImpl( sb, token, strings );
    }


    /**
     * Joins together a list of strings with the given token
     *
     * @param token to join
     * @param strings objects to join (each converted to string via subsequent call to the object's toString).
     * @return the joined string, or an empty string if no parts were specified
     */
    public static String join( String token, Object... strings )
    {
        if ( CollectionUtil.isEmpty( strings ) )
        {
            return EMPTY_STRING;
        }
        // if there is only one part, returns it as is, avoiding creating a StringBuilder
        if ( strings.length == 1 )
        {
            return String.valueOf( strings[0] );
        }
        return joinImpl( new StringBuilder(), token, strings ).toString();
    }


    /**
     * Callers guarantee at least one element, because strings[0] is read without a check.
     */
    private static StringBuilder joinImpl( StringBuilder sb, String token, Object... strings )
    {
        sb.append( strings[0] );
        for ( int x = 1; x < strings.length; x++ )
        {
            sb.append( token );
            sb.append( strings[x] );
        }
        return sb;
    }
    
    /**
     * Returns the hex values of the byte array passed to the method
     * @param data values in byte
     * @return converted values in hex
     */
    public static String byte2hex(byte[] data)
    {
    	StringBuilder sb = new StringBuilder();
    	for (byte aData : data) {
			// & 0xFF maps the signed byte to 0..255, so -1 gives "ff" and not "ffffffff". Values
			// below 16 get a leading zero, for example 10 gives "0a". A null data array throws
			// NullPointerException.
			String hexChar = Integer.toHexString(aData & 0xFF);
			if(hexChar.length() < 2)
				sb.append("0");
			sb.append(hexChar);
		}
    	return sb.toString();
    }

    /**
     * Checks if a String is whitespace, empty ("") or null. Same as Apache Commons isBlank()
     *
     * For example, "", "\n\t" and null will return true but " foo" will not.
     *
     * @param s the String to check
     *
     * @return true if the String is blank
     */
    public static boolean isBlank( String s )
    {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Not Blank
     *
     * @see #isBlank(String)
     *
     * @param s the String to check
     *
     * @return true if the String is not blank
     */
    public static boolean isNotBlank( String s )
    {
        return !isBlank( s );
    }

    /**
     * Is Empty
     *
     * Checks if a String is empty ("") or null. Same as Apache Commons isEmpty().
     *
     * For example, "\n" and " " will return false, only "" or null will return true.
     *
     * @param s the String to check
     *
     * @return true if the String is empty
     */
    public static boolean isEmpty( String s )
    {
        return s == null || s.isEmpty();
    }

    /**
     * Is Not Empty
     *
     * @param s the String to check
     *
     * @return true if the String is not empty
     *
     * @see #isEmpty(String)
     */
    public static boolean isNotEmpty( String s )
    {
        return !isEmpty( s );
    }

    /**
     * Semantics same as isEmpty(String), except using a CharSequence instead of just Strings
     *
     * @param cs the CharSequence to check
     *
     * @return true if the String is empty
     */
    public static boolean isEmpty(CharSequence cs){
        return cs == null || cs.length() == 0;
    }

    /**
     * Same as isNotEmpty(String), except using a CharSequence instead of just Strings
     *
     * @param cs the CharSequence to check
     *
     * @return true if the CharSequence is not empty
     *
     * @see #isEmpty(String)
     */
    public static boolean isNotEmpty( CharSequence cs )
    {
        return !isEmpty(cs);
    }
    
    /**
     * Returns the length of a String or 0 if String is null. Same as Apache Commons length().
     * 
     * @param s the String to check
     * 
     * @return the length
     */
    public static int length(CharSequence s) {
        return s == null ? 0 : s.length();
    }

    /**
     * Trims extra white space (" ") from a String, Same as Apache Commons trim()
     *
     * For example, " hello " will be converted to "hello"
     *
     * @param s the String to check
     *
     * @return a new trimmed string
     */
    public static String trim(String s) {
        return s != null ? s.trim() : null;
    }

    /**
     * Trims extra white space (" ") from a String, Same as Apache Commons trim()
     *
     * For example, " hello " will be converted to "hello". If the string is null or empty an empty string is returned ("").
     *
     * @param s the string to check
     *
     * @return a new trimmed string or empty string
     */
    public static String trimToEmpty( String s )
    {
        s = trim(s);
        return s != null ? s : EMPTY_STRING;
    }

    /**
     * Trims extra white space (" ") from a String, Same as Apache Commons trim()
     *
     * For example, " hello " will be converted to "hello". If the string is null or empty , null is returned.
     *
     * @param s the string to check
     *
     * @return a new trimmed string or null
     */
    public static String trimToNull( String s )
    {
        s = trim(s);
        return (s == null || s.isEmpty()) ? null : s;
    }
    
    /**
     * Truncates a String to the maxLength if the String is longer than maxLength
     * 
     * @param s the string to truncate
     * @param maxLength to truncate over
     * 
     * @return String with maxLength or smaller
     */
    public static String truncate( String s , int maxLength ){
    	
    	// length(s) is 0 for null, so null is returned unchanged. A negative maxLength with a
    	// non-empty s throws from substring.
    	if(length(s) > maxLength ){
    		return s.substring(0, maxLength);
    	}
    	return s;
    }

    /**
     * Truncates a StringBuilder to the maxLength if the String is longer than maxLength
     *
     * @param s the string to truncate
     * @param maxLength to truncate over
     *
     * @return StringBuilder instance with maxLength or smaller
     */
    public static StringBuilder truncate( StringBuilder s , int maxLength ){

        if(length(s) > maxLength ){
            // Truncates in place; the same instance is returned.
            s.setLength(maxLength);
        }
        return s;
    }

    /**
     * Returns either the passed in String, or the default String if the specified String is empty ("") or null.
     *
     * @param str value to check
     * @param defaultStr String to return when str is empty or null
     *
     * @return str if it is not empty/null, otherwise defaultStr
     */
    public static String defaultIfEmpty(String str, String defaultStr) {
        return (isEmpty( str ) ? defaultStr : str);
    }

    /**
     * Returns either the passed in String, or the default String if the specified String is whitespace, empty ("") or null.
     *
     * @param str value to check
     * @param defaultStr String to return when str is whitespace, empty or null.
     *
     * @return str if is not whitespace, empty/null, otherwise defaultStr
     */
    public static String defaultIfBlank(String str, String defaultStr) {
        return (isBlank( str ) ? defaultStr : str);
    }

    /**
     * Returns a new String in lower case, Same as Apache Commons toLowerCase().
     * If the String is null then null is returned
     *
     * @param s the string to check
     *
     * @return a new lower case string
     */
    public static String toLowerCase( String s ) {
        // Uses the JVM default locale.
        return s != null ? s.toLowerCase() : null;
    }

    /**
     * Returns a new String in upper case, Same as Apache Commons toUpperCase().
     * If the String is null then null is returned
     *
     * @param s the string to check
     *
     * @return a new upper case string
     */
    public static String toUpperCase( String s ) {
        return s != null ? s.toUpperCase() : null;
    }

    /**
     * Returns toString() value of Object or null if Object is null.
     *
     * @param obj the object whose value will be returned as a String.
     *
     * @return The value of toString() for non-null obj or null.
     */
    public static String toString(final Object obj){
        return toString(obj, null);
    }

    /**
     * Returns toString() value of Object or defaultString if Object is null.
     *
     * @param obj the object whose value will be returned as a String.
     * @param defaultString the string that will be returned if obj is null.
     *
     * @return The value of toString() for non-null obj or defaultString.
     */
    public static String toString(final Object obj, final String defaultString){
        return obj != null ? obj.toString() : defaultString;
    }

    /**
     * Compares two Strings ignoring case, Same as Apache Commons equalsIgnoreCase().
     *
     * @param a String to compare to b
     * @param b String to compare to a
     *
     * @return true if the Strings are equal ignoring case.
     */
    public static boolean equalsIgnoreCase( String a, String b ) {
        // a == b covers both being null. If only one is null the result is false.
        return a == b || (a != null && a.equalsIgnoreCase( b ));
    }

    /**
     * Determines if one String contains another, ignoring case. Same as Apache Commons containsIgnoreCase().
     *
     * @param a String to search in
     * @param b String to search for
     *
     * @return true if the String a contains String b ignoring case, false otherwise
     */
    public static boolean containsIgnoreCase( String a, String b ) {
        // Returns false if either side is null. An empty b matches any non-null a.
        return a != null && b != null && a.toLowerCase().contains( b.toLowerCase() );
    }

    /**
     * Enum#valueOf(String) is case sensitive on the string value passed in.  This trims and converts str to uppercase
     * before calling valueOf().
     * @param str
     * @param enumClass
     * @return Enum value based on the string
     */
    public static <E extends Enum<E>> E valueOfUppercase(Class<E> enumClass, String str) {
        // A null str throws NullPointerException. A name with no matching constant throws
        // IllegalArgumentException from Enum.valueOf.
        str = str.trim().toUpperCase();
        return Enum.valueOf( enumClass, str );
    }


    /**
     * Returns the name of the enum or an empty string if enum is null.
     * @param e
     * @return the name of the enum or an empty string if enum is null
     */
    public static String getEnumName( Enum<?> e )
    {
        return getEnumName( e, "" );
    }

    /**
     * Returns the name of the enum or defaultValue if enum is null.
     * @param e
     * @return the name of the enum or defaultValue if enum is null
     */
    public static String getEnumName( Enum<?> e, String defaultValue )
    {
        if ( e == null )
        {
            return defaultValue;
        }
        return e.name();
    }

    /**
     * Returns the Throwable's stack trace as a String. If t is null, an empty string is returned.
     *
     * @param t Throwable to generate stack trace for
     *
     * @return the Throwable's stack trace
     */
    public static String stackTraceToString( Throwable t ) {
        if ( t == null ) {
            return EMPTY_STRING;
        }
        StringWriter sw = new StringWriter();
        // The output includes the whole cause chain, as printStackTrace prints it.
        t.printStackTrace( new PrintWriter( sw ) );
        return sw.toString();
    }

    /**
     * Returns the message of the throwable or a default message of DEFAULT_MESSAGE. If t's message is blank or
     * "null" then t.toString() will be returned.
     *
     *
     * @param t the throwable to check, may be null
     *
     * @return the message of t or DEFAULT_MESSAGE if t is null
     */
    public static String getMessage( Throwable t ) {
        return getMessage( t, DEFAULT_MESSAGE );
    }

    /**
     * Returns the message of the throwable or a default message of defaultMessage. If t's message is blank or
     * "null" then t.toString() will be returned.
     *
     *
     * @param t the throwable to check, may be null
     *
     * @return the message of t or defaultMessage if t is null
     */
    public static String getMessage( Throwable t, String defaultMessage ) {
        // defaultMessage is used only when t is null. A blank or "null" message falls back to
        // t.toString(), which includes the class name.
        String message = defaultMessage;
        if ( t != null ) {
            message = t.getMessage();
            if ( isBlank(message) || NULL_MESSAGE.equalsIgnoreCase(message) ) {
                message = t.toString();
            }
        }
        return message;
    }

    /**
     * Returns all messages of the Throwable t joined with the given separator. If there are no messages,
     * DEFAULT_MESSAGE is returned.
     *
     * @param t the throwable to check
     * @param separator the separator to use
     *
     * @return String containing all cause's messages
     */
    public static String getAllMessages( Throwable t, String separator) {
        return getAllMessages( t, separator, DEFAULT_MESSAGE );
    }

    /**
     * Returns all messages of the Throwable t joined with the given separator. If there are no messages,
     * defaultMessage is returned.
     *
     * @param t the throwable to check
     *
     * @return String containing all cause's messages
     */
    public static String getAllMessages( Throwable t, String separator, String defaultMessage) {
        List<String> msgs = getAllMessages( t );
        // The list is empty only when t is null or every throwable in the chain is an ignored
        // wrapper.
        return !msgs.isEmpty() ? join( separator , msgs ) : defaultMessage;
    }


    /**
     * Returns all messages of the Throwable by it's unique cause.  The list of all messages will be a unique
     * single occurrence list, with no duplicates. In addition, the wrapping exceptions (determined by IGNORED_EXCEPTIONS)
     * will be excluded.
     *
     * @param t the throwable to process
     * @return list of unique messages that will be empty if the Throwable was null or all of the causes were excluded.
     */
    public static List<String> getAllMessages( Throwable t ) {
        if ( t == null ) {
            return Collections.emptyList();
        }
        List<String> msgs = new ArrayList<String>();
        while ( t != null ) {

            // Exclude these exceptions since they just comprise a typical unwrap scenario
            if ( !IGNORED_EXCEPTIONS.contains( t.getClass() ) ) {
                String msg = getMessage( t, null );
                // Compared with equals, so a message repeated by wrapping causes is kept once, in
                // the order first seen.
                if ( !msgs.contains( msg ) ) {
                    msgs.add( msg );
                }
            }
            t = t.getCause();
        }

        return msgs;
    }


    /**
     * Verifies whole String is parsed successfully with the passed-in Format.
     *
     * @param fmt
     * @param value
     * @return if there's no failure then the parsed value of the format is returned,
     *      otherwise an exception is thrown
     * @throws ParseException if there is a failure with parsing
     */
    public static Object parseStrict( Format fmt, String value ) throws ParseException
    {
        // parseObject does not throw on a partial parse; pos shows how far it got. Trailing
        // whitespace is accepted, so "12 " parses but "12x" throws with error offset 2. If nothing
        // parses and value is blank, the result is null.
        ParsePosition pos = new ParsePosition( 0 );
        Object result = fmt.parseObject( value, pos );
        if ( pos.getIndex() < value.length() )
        {
            String trailing = value.substring( pos.getIndex() );
            if ( !isBlank( trailing ) )
            {
                throw new ParseException(
                        "Failed parsing '" + value + "' due to extra trailing character(s) '" + trailing + "'",
                        pos.getIndex() );
            }
        }
        return result;
    }



    /**
     *  Splits an input string up into pieces of length, splitLength and returns the pieces in a List.
     *
     *  If the input string is null, empty or the input split length is less than one an empty list is returned.
     *  If the input string has a length at most the split length then a List with only the input string is returned.
     *
     *  For example:
     *
     * input:          0         1         2         3         4         5
     *                 01234567890123456789012345678901234567890123456789012345
     * input:          ABCDEFGHIJabcdefghijOPQRSTUVWpqrstuvwxyz01000_$%^&_qrZY
     *
     * splitLength = 26, output = { "ABCDEFGHIJabcdefghijOPQRST", "UVWpqrstuvwxyz01000_$%^&_q", "rZY"}
     * splitLength = 21, output = { "ABCDEFGHIJabcdefghijO", "PQRSTUVWpqrstuvwxyz01", "000_$%^&_qrZY"}
     *
     * @param input the String to split.
     * @param splitLength the length of each final piece of the input, except the last piece which will be
     *                    the remainder at most the length of the splitLength
     *
     * @return a list containing all pieces of the input string of length splitLength or the
     *         remaining piece of the string if less than length of splitLength
     */
    public static List<String> splitByLength( String input, int splitLength )
    {

        if ( isEmpty(input) || splitLength < 1 )
        {
            return Collections.emptyList();
        }

        if ( input.length() <= splitLength )
        {
            return Collections.singletonList( input );
        }

        // Ceiling division. For example, 55 chars with splitLength 26 gives (55 + 25) / 26 = 3
        // pieces of 26, 26 and 3 chars.
        int numPieces = (input.length() + splitLength - 1) / splitLength;
        List<String> pieces = new ArrayList<String>(numPieces);

        for ( int i = 0; i < numPieces - 1; i++ )
        {
            int start = i * splitLength;
            pieces.add( input.substring( start, start + splitLength ) );
        }

        // The last piece takes the remainder, from 1 to splitLength chars.
        pieces.add( input.substring( ( numPieces - 1 ) * splitLength ) );

        return pieces;
    }

    /**
     * The same functionality as java.lang.String&#x28;s split method except it uses a simple find
     * instead of a regex.
     *
     * @param splitStr String on which to split the String
     * @param str String to split
     * @return The same result returned by {@link String#split(java.lang.String)},
     * an empty array returned if the input string is context only of the splitstr
     */
    public static String[] fastSplit( String splitStr, String str )
    {
        return fastSplit( splitStr, str, 0 );
    }

    /**
     * The same functionality as
     * {@link java.lang.String#split(java.lang.String, int) }
     * except it uses a simple find instead of a regex.
     *
     * @param splitStr String on which to split the String
     * @param str String to split
     * @param limit Limit of the number of elements to return in the result array
     * @return The same result returned by
     * {@link java.lang.String#split(java.lang.String, int) },
     * an empty array returned if the input string is context only of the splitstr
     */
    public static String[] fastSplit( String splitStr, String str, int limit )
    {
        if ( StringUtil.isEmpty( str ) )
        {
            // null gives {null} and "" gives {""}, whatever the limit.
            return new String[] { str };
        }
        // A null splitStr throws NullPointerException here.
        if ( splitStr.length() == 0 )
        {
            // Using pattern split instead since they handle everything.
            // This is kind of just a hack, but it works.
            return EMPTY_PATTERN.split( str, limit );
        }

        List<String> results = new ArrayList<String>( );

        // The end result of realLimit will be:
        // -1 (<=0): realLimit will be max value
        // 1: will just get the string
        // 2: will split string once, etc
        int realLimit = (limit > 0 ? limit : Integer.MAX_VALUE) - 1;
        final int splitLen = splitStr.length();
        int startIdx = 0;
        int endIdx = str.indexOf( splitStr, startIdx );

        // Stops after realLimit pieces, so the add below keeps the unsplit rest. For example,
        // "a,b,c,d" with limit 2 gives {"a", "b,c,d"}.
        while ( endIdx >= 0 && results.size() < realLimit )
        {
            results.add( startIdx < endIdx ? str.substring( startIdx, endIdx ) : "" );
            // Steps past the whole separator, so matches never overlap. For example, "aaa" split
            // on "aa" gives {"", "a"}.
            startIdx = endIdx + splitLen;
            endIdx = str.indexOf( splitStr, startIdx );
        }

        endIdx = str.length();
        // startIdx never passes str.length(), so a trailing piece is always added; it is "" when
        // str ends with the separator.
        if ( startIdx <= endIdx )
        {
            results.add( startIdx < endIdx ? str.substring( startIdx, endIdx ) : "" );
        }

        int resultsSize = results.size();
        // If the limit is 0, then all empty strings (trailing) are taken off.
        if ( limit != 0 )
        {
            return results.toArray( new String[resultsSize] );
        }

        // remove empty strings until there's a non-empty string. Yes, this could just be done calling
        // String#split too
        for (; resultsSize > 0 && EMPTY_STRING.equals( results.get( resultsSize - 1 ) ); resultsSize-- )
        {
            // do nothing
        }
        // For example, "a,,b,," first collects {"a","","b","",""} and is trimmed to {"a","","b"}.
        // A string of only separators gives an empty array.
        return results.subList( 0, resultsSize ).toArray( new String[resultsSize] );
    }

    /**
     * The same functionality as java.lang.String&#x28;s split method except it uses a simple find
     * instead of a regex.
     *
     * @param splitChar character on which to split the String
     * @param str String to split
     * @return The same result returned by {@link String#split(java.lang.String)},
     * an empty array returned if the input string is context only of the splitChar
     */
    public static String[] fastSplit( char splitChar, String str )
    {
        return fastSplit( splitChar, str, 0 );
    }

    /**
     * The same functionality as
     * {@link java.lang.String#split(java.lang.String, int) }
     * except it uses a simple find instead of a regex.
     *
     * @param splitChar character on which to split the String
     * @param str String to split
     * @param limit Limit of the number of elements to return in the result array
     * @return The same result returned by
     * {@link java.lang.String#split(java.lang.String, int) },
     * an empty array returned if the input string is context only of the splitChar
     */
    public static String[] fastSplit( char splitChar, String str, int limit )
    {
        if ( StringUtil.isEmpty( str ) )
        {
            return new String[] {str};
        }
        List<String> results = new ArrayList<String>();

        // The end result of realLimit will be:
        // -1 (<=0): realLimit will be max value
        // 1: will just get the string
        // 2: will split string once, etc
        int realLimit = (limit > 0 ? limit : Integer.MAX_VALUE) - 1;
        int startIdx = 0;
        int endIdx = str.indexOf( splitChar, startIdx );

        while ( endIdx >= 0 && results.size() < realLimit )
        {
            results.add( startIdx < endIdx ? str.substring( startIdx, endIdx ) : "" );
            // Steps past the single separator char. The rest of this method follows the String
            // separator version above.
            startIdx = endIdx + 1;
            endIdx = str.indexOf( splitChar, startIdx );
        }

        endIdx = str.length();
        if ( startIdx <= endIdx )
        {
            results.add( startIdx < endIdx ? str.substring( startIdx, endIdx ) : "" );
        }

        int resultsSize = results.size();
        // If the limit is 0, then all empty strings (trailing) are taken off.
        if ( limit != 0 )
        {
            return results.toArray( new String[resultsSize] );
        }

        // remove empty strings until there's a non-empty string. Yes, this could just be done calling
        // String#split too
        for (; resultsSize > 0 && EMPTY_STRING.equals( results.get( resultsSize - 1 ) ); resultsSize-- )
        {
            // do nothing
        }
        // With limit 0, trailing empty strings are trimmed as above, so ",," gives an empty array.
        return results.subList( 0, resultsSize ).toArray( new String[resultsSize] );
    }




}
