package com.callazo.green.report.engine;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A field whose value is a point in time (a Date). Queries and output write it in local time as
 * "yyyy-MM-dd'T'HH:mm:ss.SSS"; a query may leave out the milliseconds, the seconds or the time.
 */
public class DateTimeField extends Field {
    private static final String OUTPUT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String[] PATTERNS = {OUTPUT_PATTERN, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};

    protected DateTimeField(String name, EvaluationCost cost) {
        super(name, cost);
    }

    /**
     * @throws ParseException when the text has none of the forms of the class comment
     */
    public static Date parse(String text) throws ParseException {
        if (text != null) {
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date date = format.parse(text.trim(), pos);
                if (date != null && pos.getIndex() == text.trim().length())
                    return date;
            }
        }
        throw new ParseException("Not a date and time: \"" + text + "\"", 0);
    }

    public static String format(Date date) {
        return new SimpleDateFormat(OUTPUT_PATTERN).format(date);
    }

    /** @param value a Date, or null for none */
    @Override
    public void setValue(Object value) {
        if (value != null && !(value instanceof Date))
            throw new IllegalArgumentException("Field " + getName() + " takes a date, not " + value);
        super.setValue(value);
    }

    public Date getDate() {
        return (Date) getValue();
    }

    @Override
    public String getText() {
        return getValue() == null ? null : format(getDate());
    }

    /** Equal when the text names the same instant; text that is no date equals nothing. */
    @Override
    public boolean matches(String text) {
        try {
            return getValue() != null && parse(text).equals(getValue());
        } catch (ParseException e) {
            return false;
        }
    }
}
