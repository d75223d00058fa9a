/*
 * Converts JAXB string values to and from java.util.Date as XML Schema dateTime text, with both
 * directions going through static helpers. A null input gives null either way. Parsing honours any
 * offset in the text, and printing always writes UTC.
 */
package com.elsatia.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class XMLDateAdapter extends XmlAdapter<String, Date> {

    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    
    @Override
    public Date unmarshal(String dateStr) {
        return parseDate(dateStr);
    }

    @Override
    public String marshal(Date date) {
        return printDate(date);
    }
    
    public static Date parseDate(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        return DatatypeConverter.parseDateTime(dateStr).getTime();
    }
    
    public static String printDate(Date date) {
        if (date == null) {
            return null;
        }
        // The calendar's zone sets the printed offset, so one instant always prints the same way
        // whatever the JVM default zone is. For example, "2000-01-01T01:00:00+01:00" prints back
        // as midnight UTC.
        Calendar cal = new GregorianCalendar(UTC_TIMEZONE);
        cal.setTime(date);
        return DatatypeConverter.printDateTime(cal);        
    }
    
}
