package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.coreaccess.formatters.TimeFormatter;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Shows the date and time values of a column (as the report engine writes them, see
 * DateTimeField) in the system's date and time formats, as the report's header shows its run date
 * (see Formatter): as a date, a time, both, or hours and minutes, by the
 * column's formatter name (TypeFormatterManager's DATE_FORMAT, TIME_FORMAT, DATE_TIME_FORMAT,
 * HOUR_MINUTE_FORMAT). A value that is no date and time is shown as it is.
 */
public class DateTimeFormatter extends CharacterTypeFormatter
{
    public DateTimeFormatter(ReportContext rptContext)
    {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException
    {
        StringBuilder text = new StringBuilder();
        for (Field field : currColumn.getDsFields())
        {
            if (field.isConstant())
            {
                text.append(field.getValue());
                continue;
            }
            Element value = field.getFieldXpath() == null ? null : (Element) field.getFieldXpath().selectSingleNode(listItemNode);
            if (value != null && value.getTextTrim().length() > 0)
                text.append(formatString(currColumn.getFormatter(), field.getName(), value.getTextTrim()));
        }
        return text.toString();
    }

    /**
     * The value of the named field in the form the format names.
     * @param format "date", "time", "hh:mm" or "datetime" (any other)
     */
    public String formatString(String format, String fieldName, String value)
    {
        Locale locale = rptContext != null && rptContext.getLocale() != null ? rptContext.getLocale() : Locale.getDefault();
        Calendar cal = new GregorianCalendar(locale);
        try
        {
            cal.setTime(DateTimeField.parse(value));
        }
        catch (ParseException e)
        {
            return value;
        }
        // the system's date and time formats, as the report's header shows its run date (see Formatter)
        int timeFormat = 1;
        int dateFormat = 1;
        try
        {
            UserSession us = rptContext.getTreeLocationNode().getSession().getUserSession();
            timeFormat = us.getTimeFormat();
            dateFormat = us.getDateFormat();
        }
        catch (InvalidLocationException e)
        {
            // the defaults, as for the header
        }
        String date = new DateFormatter(locale, dateFormat, timeFormat).toDisplayString(CJDateContent.fromCalendar(cal));
        TimeFormatter timeFormatter = new TimeFormatter();
        // hours and minutes (3), or with the seconds (7)
        timeFormatter.setDisplayFormat(TypeFormatterManager.HOUR_MINUTE_FORMAT.equals(format) ? 3 : 7, locale, timeFormat == 1);
        String time = timeFormatter.toDisplayString(CJTimeContent.fromCalendar(cal));
        if (TypeFormatterManager.DATE_FORMAT.equals(format))
            return date;
        if (TypeFormatterManager.TIME_FORMAT.equals(format) || TypeFormatterManager.HOUR_MINUTE_FORMAT.equals(format))
            return time;
        return date + " " + time;
    }
}
