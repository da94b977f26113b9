/*
 * Formats an event record for display, turning its state into a to-do string and a date into a
 * timestamp string. Both methods take the localized text, date layout and 12- or 24-hour setting
 * from the EventContext's resources and session.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.event.CoreEventRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FormattedEventRecord
{
    /**
     * Checks run in a fixed order (ack pending, return pending, closed), so a record both
     * ack-pending and closed shows Acknowledge; a closed record shows an image path for lvl5 and
     * text otherwise, and the empty string when none apply.
     */
    public static String createToDoString(CoreEventRecord eventRecord, EventContext eventContext)
    {
        PropertyResource pr = eventContext.getPr();
        if (eventRecord.getAckPending())
            return pr.lookup("Acknowledge");
        else if (eventRecord.getReturnPending())
            return pr.lookup("Waiting_for_Normal");
        else if (eventRecord.getClosed())
            if (eventContext.isLvl5()) return "/_common/lvl5/events/graphics/completed.gif";
            else return pr.lookup("Closed");
        else
            return "";
    }


    public static String getTimestamp(Date srcTime, EventContext eventContext)
    {
        PropertyResource pr = eventContext.getPr();
        LocaleSpecificInfo lsi = eventContext.getLsi();
        // The calendar uses the JVM's default time zone to split the date into fields.
        GregorianCalendar genTime = new GregorianCalendar();
        genTime.setTime(srcTime);

        StringBuffer buff = new StringBuffer();

        // Date --> month, date and year in the locale's order
        int monthPos = lsi.getMonthPos();
        int datePos = lsi.getDatePos();
        int yearPos = lsi.getYearPos();
        boolean timeFormat = eventContext.getSession().uses12HourTimeFormat();
        String dateSep = lsi.getMediumDateDilimiter();

        // Month, date and year go into the slots the locale names, so the three positions must be
        // distinct values from 0 to 2.
        String[] dateArray = new String[3];
        // Calendar.MONTH counts from 0, so July becomes 7 and then is padded to "07".
        int month = genTime.get(Calendar.MONTH) + 1;
        String monthStr = ((month < 10) ? "0" : "") + CJIO.numToString(month);
        dateArray[monthPos] = monthStr;
        int date = genTime.get(Calendar.DATE);
        String dateStr = ((date < 10) ? "0" : "") + CJIO.numToString(date);
        dateArray[datePos] = dateStr;
        String yearStr = CJIO.numToString(genTime.get(Calendar.YEAR));
        dateArray[yearPos] = yearStr;
        buff.append(dateArray[0]);
        buff.append(dateSep);
        buff.append(dateArray[1]);
        buff.append(dateSep);
        buff.append(dateArray[2]);

        buff.append(" ");
        // time --> hr:min:sec(am/pm)
        // hour is 12 hr or 24 hr depending on the user setting
        int hour = timeFormat ? genTime.get(Calendar.HOUR) : genTime.get(Calendar.HOUR_OF_DAY);
        if ((hour == 0) && timeFormat) hour = 12;
        int ampm = genTime.get(Calendar.AM_PM);
        if (hour < 10) buff.append("0");
        buff.append(CJIO.numToString(hour));
        buff.append(":");
        int minute = genTime.get(Calendar.MINUTE);
        if (minute < 10) buff.append("0");
        buff.append(CJIO.numToString(minute));
        buff.append(":");
        int second = genTime.get(Calendar.SECOND);
        if (second < 10) buff.append("0");
        buff.append(CJIO.numToString(second));
        if (timeFormat) {
            // AM_PM is 1 for afternoon; the localized suffix is appended with no space before it.
            if (ampm == 1)
                buff.append(pr.lookup("PM"));
            else
                buff.append(pr.lookup("AM"));
        }


        return buff.toString();

    }

}
