package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a time of day. The display format says which parts show, a bit each: 1 hours, 2 minutes,
 * 4 seconds (7 shows all three); in 12-hour form with the locale's AM/PM marker.
 * As a value formatter it shows a time node's value ("hh:mm[:ss[.hh]]", 255 meaning "any") with
 * the AM/PM list's text after it, and reads the same form back; a field that is "any" shows as the
 * wildcard text, which may also be entered when one is set.
 */
public class TimeFormatter implements ValueFormatter {

    private int displayFormat = 7;
    private Locale locale = Locale.getDefault();
    private boolean twelveHour = false;
    private String wildcards;
    private ListFormatter ampmList;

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

    /**
     * @param format the parts shown by their letters, e.g. "hh:mm" or "hh:mm:ss" (null: hours
     *               and minutes)
     * @param twelveHour whether the hours run 1 to 12 with AM/PM
     */
    public void setDisplayFormat(String format, boolean twelveHour) {
        int parts = 0;
        String f = format == null ? "hm" : format.toLowerCase();
        if (f.indexOf('h') >= 0)
            parts |= 1;
        if (f.indexOf('m') >= 0)
            parts |= 2;
        if (f.indexOf('s') >= 0)
            parts |= 4;
        this.displayFormat = parts == 0 ? 3 : parts;
        this.twelveHour = twelveHour;
    }

    /**
     * @param wildcards the text a field that is "any" shows as (null: none)
     */
    public void setWildcards(String wildcards) {
        this.wildcards = wildcards == null || wildcards.length() == 0 ? null : wildcards;
    }

    public boolean showsHours() {
        return (displayFormat & 1) != 0;
    }

    public boolean showsAMPM() {
        return twelveHour && showsHours();
    }

    /**
     * @param ampmList the texts of "AM" and "PM"
     */
    public void setAMPMList(ListFormatter ampmList) {
        this.ampmList = ampmList;
    }

    /** The AM/PM list (null when none was set). */
    public ListFormatter getListFormatter() {
        return ampmList;
    }

    /** The key of the text naming the parts shown, e.g. "hh_mm_" (as MinSecFormatter's). */
    public String getDisplayFormatString() {
        StringBuilder key = new StringBuilder();
        if ((displayFormat & 1) != 0)
            key.append("hh_");
        if ((displayFormat & 2) != 0)
            key.append("mm_");
        if ((displayFormat & 4) != 0)
            key.append("ss_");
        return key.toString();
    }

    private static int[] parseCore(String coreValue) {
        if (coreValue == null)
            return null;
        String[] parts = coreValue.trim().split("[:.]");
        int[] fields = new int[3];
        try {
            for (int i = 0; i < fields.length && i < parts.length; i++)
                fields[i] = Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return fields;
    }

    private String field(int value, boolean hours) {
        if (value == 255)
            return wildcards == null ? "*" : wildcards;
        if (hours && twelveHour)
            return Integer.toString(value % 12 == 0 ? 12 : value % 12);
        return hours ? Integer.toString(value) : (value < 10 ? "0" + value : Integer.toString(value));
    }

    /** The time of the core value without the AM/PM suffix, e.g. "9:30". */
    public String getTimeAsString(String coreValue) {
        int[] f = parseCore(coreValue);
        if (f == null)
            return "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if ((displayFormat & (1 << i)) == 0)
                continue;
            if (text.length() > 0)
                text.append(':');
            text.append(field(f[i], i == 0));
        }
        return text.toString();
    }

    /** "AM" or "PM" for the core value's hour (the key of the AM/PM list). */
    public String getTimeSuffixAsString(String coreValue) {
        int[] f = parseCore(coreValue);
        return f != null && f[0] >= 12 && f[0] != 255 ? "PM" : "AM";
    }

    @Override
    public String toDisplayString(String coreValue) {
        if (parseCore(coreValue) == null)
            return coreValue;
        String text = getTimeAsString(coreValue);
        if (showsAMPM()) {
            String suffix = getTimeSuffixAsString(coreValue);
            text += " " + (ampmList == null ? suffix : ampmList.toDisplayString(suffix));
        }
        return text;
    }

    @Override
    public String fromDisplayString(String displayValue) throws CJDataValueException {
        if (displayValue == null)
            throw new CJDataValueException("No time given");
        String[] tokens = displayValue.trim().split("[:.\\s]+");
        int count = tokens.length;
        Boolean pm = null;
        if (count > 0 && tokens[count - 1].length() > 0 && Character.isLetter(tokens[count - 1].charAt(0))
                && !tokens[count - 1].equals(wildcards)) {
            String suffix = tokens[--count];
            if (ampmList != null) {
                try {
                    suffix = ampmList.fromDisplayString(suffix);
                } catch (CJDataValueException e) {
                    // the key itself
                }
            }
            if (suffix.equalsIgnoreCase("AM"))
                pm = Boolean.FALSE;
            else if (suffix.equalsIgnoreCase("PM"))
                pm = Boolean.TRUE;
            else
                throw new CJDataValueException("\"" + displayValue + "\" is no time");
        }
        int[] fields = new int[3];
        int next = 0;
        for (int i = 0; i < 3; i++) {
            if ((displayFormat & (1 << i)) == 0)
                continue;
            if (next >= count)
                throw new CJDataValueException("\"" + displayValue + "\" is no time");
            String token = tokens[next++];
            if (wildcards != null && token.equals(wildcards)) {
                fields[i] = 255;
                continue;
            }
            try {
                fields[i] = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                throw new CJDataValueException("\"" + displayValue + "\" is no time");
            }
            boolean twelve = i == 0 && pm != null;
            if (fields[i] < (twelve ? 1 : 0) || fields[i] > (i == 0 ? (twelve ? 12 : 23) : 59))
                throw new CJDataValueException("\"" + displayValue + "\" is no time");
            if (twelve)
                fields[i] = fields[i] % 12 + (pm.booleanValue() ? 12 : 0);
        }
        if (next != count)
            throw new CJDataValueException("\"" + displayValue + "\" is no time");
        return String.format("%02d:%02d:%02d", fields[0], fields[1], fields[2]);
    }
}
