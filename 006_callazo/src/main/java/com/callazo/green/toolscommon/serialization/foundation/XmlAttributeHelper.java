package com.callazo.green.toolscommon.serialization.foundation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jdom.Element;

/**
 * Writes and reads typed values as XML attributes.
 */
public class XmlAttributeHelper {
    /** Dates are written in this pattern (local time with its zone offset). */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public void setDate(Element element, String attributeName, Calendar date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setTimeZone(date.getTimeZone());
        element.setAttribute(attributeName, format.format(date.getTime()));
    }

    /**
     * @return the date of the attribute, or null when it is missing or is not a date
     */
    public Calendar getDate(Element element, String attributeName) {
        String value = element.getAttributeValue(attributeName);
        if (value == null)
            return null;
        try {
            Calendar date = Calendar.getInstance();
            date.setTime(new SimpleDateFormat(DATE_PATTERN).parse(value));
            return date;
        } catch (ParseException e) {
            return null;
        }
    }

    public void setString(Element element, String attributeName, String value) {
        element.setAttribute(attributeName, value == null ? "" : value);
    }

    /** @return the attribute, or the default when it is missing */
    public String getString(Element element, String attributeName, String defaultValue) {
        String value = element.getAttributeValue(attributeName);
        return value == null ? defaultValue : value;
    }
}
