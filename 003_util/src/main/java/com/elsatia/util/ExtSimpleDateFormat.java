package com.elsatia.util;

import java.text.AttributedCharacterIterator;
import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides substantially the same interface as SimpleDateFormat, but extends it to handle the following
 * scenarios which SimpleDateFormat does not:
 * <ul>
 *   <li>handling the special case of time zone "Z" as meaning UTC and parsing/formatting appropriately</li>
 *   <li>handling the special case of time zone (w/colon): "ZZ" as a close approximation to ISO/W3C time zone format</li>
 * </ul>
 * Because of the above, this class does not support localized patterns. It also will not support the "Z" time
 * zone distinct from UTC.
 */
public class ExtSimpleDateFormat extends SimpleDateFormat
{
    private static final long serialVersionUID = 20090108L;

    // we include the single quotes here so that they are interpreted as literals in the pattern
    public static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * A literal quoted 'Z' at the end marks a UTC pattern.
     */
    private static final String UTC_FORMAT_SUFFIX = "'Z'";
    /**
     * A pattern ending in ZZ has one Z stripped by fixPattern, so SimpleDateFormat sees a plain Z
     * and handles +hhmm offsets.
     */
    private static final String ISO_TZ_FORMAT_SUFFIX = "ZZ";

    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    private static final String UTC_TIMEZONE_OFFSET = "+0000";
    private static final char UTC_TIMEZONE_SUFFIX = 'Z';
    private static final char COLON = ':';
    /**
     * A colon followed by two digits at the end, with optional trailing whitespace; "+05:30"
     * becomes "+0530".
     */
    private static final Pattern ISO_TZ_DATE_PATTERN = Pattern.compile("[:]([0-9]{2}\\s*)$");
    private static final String ISO_TZ_REPLACEMENT = "$1";

    // flag to indicate UTC format has been specified - note, this does not imply that the time zone
    // is UTC, since that can be changed via setTimeZone()
    private boolean _utc;
    // flag to handle pattern with ISO timezone format: ZZ (w/ colon), which is not directly supported in
    // SimpleDateFormat patterns
    private boolean _handleTZColon;

    /**
     * Both flags stay false, so this behaves like a plain SimpleDateFormat.
     */
    public ExtSimpleDateFormat()
    {
        super();
    }

    public ExtSimpleDateFormat(String pattern)
    {
        // The pattern must be fixed before super parses it. update gets the unfixed pattern
        // because it must still see both Z's.
        super(fixPattern(pattern));
        update(pattern);
    }

    public ExtSimpleDateFormat(String pattern, DateFormatSymbols formatSymbols)
    {
        super(fixPattern(pattern), formatSymbols);
        update(pattern);
    }

    public ExtSimpleDateFormat(String pattern, Locale locale)
    {
        super(fixPattern(pattern), locale);
        update(pattern);
    }

    public boolean isUTC() { return _utc; }

    public boolean isHandleISOColon() { return _handleTZColon; }

    private void update(String pattern)
    {
        boolean isUtcPattern = false;
        if (isUtcPattern(pattern))
        {
            isUtcPattern = true;
            if (!_utc)
            {
                // The flag is set before the call; setTimeZone accepts UTC while the flag is set.
                _utc = true;
                setTimeZone(UTC_TIMEZONE);
            }
        }
        else if (_utc)
        {
            // reset to default local timezone
            _utc = false;
            // _utc was cleared first because setTimeZone rejects non-UTC zones while it is set.
            setTimeZone(TimeZone.getDefault());
        }

        // A quoted-Z pattern ends with a quote, so it can never also end in ZZ.
        if (!isUtcPattern && isIsoPattern(pattern))
        {
            _handleTZColon = true;
        }
        else
        {
            _handleTZColon = false;
        }
    }

    @Override
    public void applyPattern(String pattern)
    {
        super.applyPattern(fixPattern(pattern));
        update(pattern);
    }

    @Override
    public void applyLocalizedPattern(String pattern)
    {
        // not handled for now
        throw new UnsupportedOperationException("localized patterns not handled");
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
    {
        StringBuffer result = super.format(date, toAppendTo, pos);
        if (_handleTZColon)
        {
            // The offset ends the output because the pattern ends in Z. Inserting before the last
            // two digits turns "+0530" into "+05:30".
            result.insert(result.length()-2, COLON);
        }
        return result;
    }

    @Override
    public AttributedCharacterIterator formatToCharacterIterator(Object obj)
    {
        if (_handleTZColon)
        {
            // The inserted colon would not match the attribute positions reported by the
            // superclass.
            throw new UnsupportedOperationException(); // not worth hassles
        }
        return super.formatToCharacterIterator(obj);
    }

    @Override
    public Date parse(String text, ParsePosition pos)
    {
        if (_handleTZColon)
        {
            // format that is 2006-01-02T15:04:05+00:00 which SimpleDateFormat chokes on, 
            // so need to fix up
            Matcher m = ISO_TZ_DATE_PATTERN.matcher(text);
            // The search starts at the parse position, and only the colon is dropped. Otherwise a
            // trailing 'Z' is rewritten, so "2006-01-02T15:04:05Z" parses as "...05+0000".
            if (m.find(pos.getIndex()))
            {
                StringBuffer newText = new StringBuffer();
                m.appendReplacement(newText, ISO_TZ_REPLACEMENT);
                m.appendTail(newText);
                text = newText.toString();
            }
            else if (!text.isEmpty() && text.charAt(text.length()-1) == UTC_TIMEZONE_SUFFIX)
            {
                // need to replace Z with +0000 for SimpleDateFormat parsing
                text = text.substring(0, text.length()-1) + UTC_TIMEZONE_OFFSET;
            }
        }
        return super.parse(text, pos);
    }

    @Override
    public String toPattern()
    {
        String pattern = super.toPattern();
        if (_handleTZColon)
        {
            // Restores the Z removed by fixPattern, so passing the result to applyPattern gives
            // the same behaviour.
            pattern += "Z";
        }
        return pattern;
    }

    @Override
    public String toLocalizedPattern()
    {
        // not handled for now
        throw new UnsupportedOperationException("localized patterns not handled");
    }

    @Override
    public void setTimeZone(TimeZone newZone)
    {
        // Enforced only while a UTC pattern is active; zones with UTC's rules, such as GMT, are
        // accepted.
        if (_utc && !UTC_TIMEZONE.hasSameRules(newZone))
        {
            throw new UnsupportedOperationException("Cannot set timezone to non-UTC-equivalent timezone when UTC format is being used");
        }
        super.setTimeZone(newZone);
    }

    private static String fixPattern(String pattern)
    {
        // Only one of the two Z's is removed, so "...ssZZ" becomes "...ssZ".
        if (isIsoPattern(pattern))
        {
            // remove Z from end of pattern
            pattern = pattern.substring(0, pattern.length()-1);
        }
        return pattern;
    }

    private static boolean isUtcPattern(String pattern)
    {
        // A null pattern throws NullPointerException here.
        return pattern.endsWith(UTC_FORMAT_SUFFIX);
    }

    private static boolean isIsoPattern(String pattern)
    {
        return pattern.endsWith(ISO_TZ_FORMAT_SUFFIX);
    }
}
