package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shows a date node's value ("year-month-day (day of week)", 0 meaning "any", see CJDateContent)
 * as day, month and year in the order of the user's date format, separated as it separates them,
 * optionally after the name of the day of week ("Thursday 12/17/2026"). A field that is "any"
 * shows as the wildcard text (default "*"), which may also be entered when wildcards are allowed.
 * Entered text is the date, optionally followed by the separator and the number of the day of
 * week (1 Monday .. 7 Sunday, 0 any) or preceded by its name.
 */
public class DateFormatter implements ValueFormatter {

    private final Locale locale;
    private final LocaleSpecificInfo info;
    private boolean allowWildcards = true;
    private boolean hasDayOfWeek = false;
    private String wildcards = "*";

    /**
     * @param dateFormat the user's date format preference (see LocaleSpecificInfo)
     * @param timeFormat the user's time format preference
     */
    public DateFormatter(Locale locale, int dateFormat, int timeFormat) {
        this.locale = locale == null ? Locale.getDefault() : locale;
        info = new LocaleSpecificInfo(this.locale, dateFormat, timeFormat);
    }

    public void setAllowWildcards(boolean allowWildcards) {
        this.allowWildcards = allowWildcards;
    }

    public void setHasDayOfWeek(boolean hasDayOfWeek) {
        this.hasDayOfWeek = hasDayOfWeek;
    }

    public boolean getHasDayOfWeek() {
        return hasDayOfWeek;
    }

    /**
     * @param wildcards the text a field that is "any" shows as (null keeps "*")
     */
    public void setWildcards(String wildcards) {
        if (wildcards != null && wildcards.length() > 0) {
            this.wildcards = wildcards;
        }
    }

    /**
     * The date of a core value: its own form, or a full date as the system's locale writes it
     * (what a date node gives for a full date).
     */
    private CJDateContent parseCore(String coreValue) {
        if (coreValue == null) {
            return null;
        }
        String[] parts = coreValue.trim().split("[-() ]+");
        try {
            if (parts.length >= 3) {
                int[] f = new int[4];
                for (int i = 0; i < 4 && i < parts.length; i++) {
                    f[i] = Integer.parseInt(parts[i]);
                }
                return new CJDateContent(f[0], f[1], f[2], f[3]);
            }
        } catch (NumberFormatException e) {
            // not the core's own form; try the locale's
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateFormat.getDateInstance(DateFormat.MEDIUM, LanguageManager.getSystemLocale()).parse(coreValue.trim()));
            return CJDateContent.fromCalendar(calendar);
        } catch (ParseException e) {
            return null;
        }
    }

    private String field(int value, int width) {
        return value <= 0 ? wildcards : String.format("%0" + width + "d", value);
    }

    /**
     * @return the date part of the core value as the user enters it, e.g. "12/17/2026"
     */
    public String getDateFromString(String coreValue) {
        CJDateContent date = parseCore(coreValue);
        if (date == null) {
            return "";
        }
        String[] fields = new String[3];
        fields[info.getMonthPos()] = date.month <= 0 ? wildcards : Integer.toString(date.month);
        fields[info.getDatePos()] = date.day <= 0 ? wildcards : Integer.toString(date.day);
        fields[info.getYearPos()] = field(date.year, 4);
        String delimiter = info.getMediumDateDilimiter();
        return fields[0] + delimiter + fields[1] + delimiter + fields[2];
    }

    /**
     * @return the number of the core value's day of week (1 Monday .. 7 Sunday, 0 any)
     */
    public String getDOWFromString(String coreValue) {
        CJDateContent date = parseCore(coreValue);
        return date == null ? "0" : Integer.toString(date.dayOfWeek);
    }

    /**
     * @return the days of week by number (1 Monday .. 7 Sunday), after "any" (0) when wildcards
     *         are allowed
     */
    public ListFormatter getDOWFormatter() {
        String[] names = DateFormatSymbols.getInstance(locale).getWeekdays();
        LinkedHashMap days = new LinkedHashMap();
        if (allowWildcards) {
            days.put("0", wildcards);
        }
        for (int dow = 1; dow <= 7; dow++) {
            days.put(Integer.toString(dow), names[dow == 7 ? Calendar.SUNDAY : dow + 1]);
        }
        return new ListFormatter(days);
    }

    @Override
    public String toDisplayString(String coreValue) {
        CJDateContent date = parseCore(coreValue);
        if (date == null) {
            return coreValue;
        }
        String text = getDateFromString(coreValue);
        if (hasDayOfWeek) {
            text = getDOWFormatter().toDisplayString(Integer.toString(date.dayOfWeek)) + " " + text;
        }
        return text;
    }

    private int number(String token, int min, int max, String displayValue) throws CJDataValueException {
        if (token.equals(wildcards) || token.equals("*")) {
            if (!allowWildcards) {
                throw new CJDataValueException("\"" + displayValue + "\" is no full date");
            }
            return 0;
        }
        try {
            int n = Integer.parseInt(token);
            if (n < min || n > max) {
                throw new NumberFormatException();
            }
            return n;
        } catch (NumberFormatException e) {
            throw new CJDataValueException("\"" + displayValue + "\" is no date");
        }
    }

    @Override
    public String fromDisplayString(String displayValue) throws CJDataValueException {
        if (displayValue == null) {
            throw new CJDataValueException("No date given");
        }
        List tokens = new ArrayList();
        String dow = null;
        String text = displayValue.trim();
        if (hasDayOfWeek && text.startsWith(wildcards) && text.length() > wildcards.length()
                && Character.isWhitespace(text.charAt(wildcards.length()))) {
            dow = "0";
            text = text.substring(wildcards.length());
        }
        for (String token : text.split("[\\s/.,-]+|" + java.util.regex.Pattern.quote(info.getMediumDateDilimiter()))) {
            if (token.length() == 0) {
                continue;
            }
            if (tokens.isEmpty() && dow == null && Character.isLetter(token.charAt(0))) {
                dow = getDOWFormatter().fromDisplayString(token);
            } else {
                tokens.add(token);
            }
        }
        if (tokens.size() == 4 && dow == null) {
            dow = (String) tokens.remove(3);
        }
        if (tokens.size() != 3) {
            throw new CJDataValueException("\"" + displayValue + "\" is no date");
        }
        int month = number((String) tokens.get(info.getMonthPos()), 1, 14, displayValue);
        int day = number((String) tokens.get(info.getDatePos()), 1, 32, displayValue);
        int year = number((String) tokens.get(info.getYearPos()), 1900, 2154, displayValue);
        int dayOfWeek = dow == null ? 0 : number(dow, 0, 7, displayValue);
        if (dow == null && year > 0 && month >= 1 && month <= 12 && day >= 1 && day <= 31) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setLenient(false);
            calendar.set(year, month - 1, day);
            try {
                dayOfWeek = CJDateContent.getCompatibleDayOfWeek(calendar);
            } catch (IllegalArgumentException e) {
                throw new CJDataValueException("\"" + displayValue + "\" is no date");
            }
        }
        return new CJDateContent(year, month, day, dayOfWeek).toString();
    }
}
