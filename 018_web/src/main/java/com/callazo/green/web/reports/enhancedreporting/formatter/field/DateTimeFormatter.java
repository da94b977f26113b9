package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Shows the date and time values of a column (as the report engine writes them, see
 * DateTimeField) in the report's language: as a date, a time, both, or hours and minutes, by the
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
        DateFormat out;
        if (TypeFormatterManager.DATE_FORMAT.equals(format))
            out = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        else if (TypeFormatterManager.TIME_FORMAT.equals(format))
            out = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        else if (TypeFormatterManager.HOUR_MINUTE_FORMAT.equals(format))
            out = new SimpleDateFormat("HH:mm", locale);
        else
            out = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale);
        try
        {
            return out.format(DateTimeField.parse(value));
        }
        catch (ParseException e)
        {
            return value;
        }
    }
}
