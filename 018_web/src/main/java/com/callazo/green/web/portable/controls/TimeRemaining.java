/*
 * Writes a "Time Remaining:" heading and then a line of hours:minutes:seconds followed by a
 * localized units label. The value comes from the "schedule/seconds_remaining" expression. The
 * computed value, heading and units are kept in fields for the getters after execute.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class TimeRemaining extends TextControl
{

    private static String headingKey = "Time_Remaining";
    private static String unitsKey = "hour_min_sec";

    private String heading;
    private String units;
    private String value;


    public TimeRemaining()
    {
    }

    public String getName()
    {
        return "Time Remaining";
    }

    public void setAttributes(Attributes attrs)
    {
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        heading = getValueFromKey(headingKey, resource, user);
        heading += ":";
        units = getValueFromKey(unitsKey, resource, user);

        String remaining = user.getAssociator().getExpressionValue("schedule/seconds_remaining", "0");
        // parseInt throws NumberFormatException if the expression text is not a plain integer.
        int timeRemaining = Integer.parseInt(remaining);

        int hours, minutes, seconds;

        // E.g. 3725 seconds: 3725/3600 = 1 hour, remainder 125 gives 2 minutes and 5 seconds,
        // producing "1:2:5"; no zero padding is applied.
        hours = timeRemaining / 3600;
        timeRemaining %= 3600;
        minutes = timeRemaining / 60;
        seconds = timeRemaining % 60;
        this.value = new StringBuffer().append(hours).append(":").append(minutes).append(":").append(seconds).toString();

        markupFormatter.writeLine(markupFormatter.escapeText(getHeading()));
        // This local buffer shadows the value field and holds the value, one empty character and
        // the units.
        StringBuffer value = new StringBuffer(markupFormatter.escapeText(getValue())).append(markupFormatter.processEmptyCharacter()).append(markupFormatter.escapeText(getUnits()));
        markupFormatter.writeLine(value.toString());

    }

    public String getHeading()
    {
        return heading;
    }

    public String getValue()
    {
        return value;
    }

    public String getUnits()
    {
        return units;
    }
}
