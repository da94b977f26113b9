package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJTimeContent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a time of day. The display format says which parts show, a bit each: 1 hours, 2 minutes,
 * 4 seconds (7 shows all three); in 12-hour form with the locale's AM/PM marker.
 */
public class TimeFormatter {

    private int displayFormat = 7;
    private Locale locale = Locale.getDefault();
    private boolean twelveHour = false;

    /**
     * @param format the parts shown (see the class comment)
     * @param twelveHour whether the hours run 1 to 12 with AM/PM
     */
    public void setDisplayFormat(int format, Locale locale, boolean twelveHour) {
        this.displayFormat = format;
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.twelveHour = twelveHour;
    }

    public String toDisplayString(CJTimeContent time) {
        StringBuilder pattern = new StringBuilder();
        if ((displayFormat & 1) != 0)
            pattern.append(twelveHour ? "h" : "HH");
        if ((displayFormat & 2) != 0)
            pattern.append(pattern.length() > 0 ? ":" : "").append("mm");
        if ((displayFormat & 4) != 0)
            pattern.append(pattern.length() > 0 ? ":" : "").append("ss");
        if (twelveHour && (displayFormat & 1) != 0)
            pattern.append(" a");
        Calendar calendar = Calendar.getInstance(locale);
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, time.hour);
        calendar.set(Calendar.MINUTE, time.minute);
        calendar.set(Calendar.SECOND, time.second);
        return new SimpleDateFormat(pattern.toString(), locale).format(calendar.getTime());
    }
}
