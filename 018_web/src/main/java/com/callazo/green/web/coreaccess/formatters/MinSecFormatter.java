package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.ValueFormatter;

/**
 * Shows a duration as [days:]hours:minutes[:seconds] (days and hours when asked for, seconds
 * unless turned off). The core value times the scaling factor is the duration in seconds; the
 * leftmost field shown holds the whole rest (for example 90 minutes without hours is "90").
 */
public class MinSecFormatter implements ValueFormatter {

    private static final String SEPARATOR = ":";

    private boolean showDays = false;
    private boolean showHours = false;
    private boolean showSecs = true;
    private double scalingFactor = 1.0;
    private String displayIfValueNull = "";
    private int forceWidth = 0;
    private String forceWidthFiller = " ";

    public void setShowDays(boolean showDays) {
        this.showDays = showDays;
    }

    public void setShowHours(boolean showHours) {
        this.showHours = showHours;
    }

    public void setShowSecs(boolean showSecs) {
        this.showSecs = showSecs;
    }

    public boolean hasDays() {
        return showDays;
    }

    public boolean hasHours() {
        return showHours || showDays;
    }

    public boolean hasSeconds() {
        return showSecs;
    }

    /**
     * @param scalingFactor seconds per unit of the core value
     */
    public void setScalingFactor(double scalingFactor) {
        this.scalingFactor = scalingFactor;
    }

    public void setDisplayIfValueNull(String text) {
        displayIfValueNull = text;
    }

    /**
     * @param width the least number of characters of the leftmost field (0: as long as it is)
     */
    public void setForceWidth(int width) {
        forceWidth = width;
    }

    /**
     * @param filler what the leftmost field is padded with on the left up to the forced width
     */
    public void setForceWidthFiller(String filler) {
        forceWidthFiller = filler;
    }

    public String getSeparator() {
        return SEPARATOR;
    }

    private long seconds(String coreValue) throws NumberFormatException {
        return Math.round(Double.parseDouble(coreValue.trim()) * scalingFactor);
    }

    private String stripFiller(String text) {
        while (!forceWidthFiller.isEmpty() && text.startsWith(forceWidthFiller)) {
            text = text.substring(forceWidthFiller.length());
        }
        return text.trim();
    }

    private static String twoDigits(long n) {
        return n < 10 ? "0" + n : Long.toString(n);
    }

    private String pad(String field) {
        StringBuilder padded = new StringBuilder();
        for (int i = field.length(); i < forceWidth; i++) {
            padded.append(forceWidthFiller);
        }
        return padded.append(field).toString();
    }

    /**
     * @return the fields of the value: days, hours, minutes, seconds (the leftmost shown holds the
     *         rest), or null if the value is null or not a number
     */
    private long[] fields(String coreValue) {
        if (coreValue == null) {
            return null;
        }
        long total;
        try {
            total = Math.abs(seconds(coreValue));
        } catch (NumberFormatException e) {
            return null;
        }
        long secs = showSecs ? total % 60 : 0;
        long minutes = total / 60;
        long hours = 0;
        long days = 0;
        if (hasHours()) {
            hours = minutes / 60;
            minutes = minutes % 60;
            if (showDays) {
                days = hours / 24;
                hours = hours % 24;
            }
        }
        return new long[]{days, hours, minutes, secs};
    }

    private boolean negative(String coreValue) {
        try {
            return coreValue != null && seconds(coreValue) < 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String getHoursString(String coreValue) {
        long[] f = fields(coreValue);
        if (f == null) {
            return displayIfValueNull;
        }
        String hours = showDays ? twoDigits(f[1]) : Long.toString(f[1]);
        return (negative(coreValue) && !showDays ? "-" : "") + hours;
    }

    public String getMinutesString(String coreValue) {
        long[] f = fields(coreValue);
        if (f == null) {
            return displayIfValueNull;
        }
        return hasHours() ? twoDigits(f[2]) : (negative(coreValue) ? "-" : "") + f[2];
    }

    public String getSecondsString(String coreValue) {
        long[] f = fields(coreValue);
        return f == null ? displayIfValueNull : twoDigits(f[3]);
    }

    /**
     * @return the characters of the hours field (the leftmost field unless days are shown)
     */
    public int getHoursFixedWidth(String hoursString) {
        return showDays ? 2 : Math.max(Math.max(2, hoursString.length()), forceWidth);
    }

    public int getMinutesFixedWidth(String minutesString) {
        return hasHours() ? 2 : Math.max(Math.max(2, minutesString.length()), forceWidth);
    }

    public int getSecondsFixedWidth() {
        return 2;
    }

    @Override
    public String toDisplayString(String coreValue) {
        long[] f = fields(coreValue);
        if (f == null) {
            return displayIfValueNull;
        }
        StringBuilder text = new StringBuilder();
        if (showDays) {
            text.append(pad(Long.toString(f[0]))).append(SEPARATOR).append(twoDigits(f[1])).append(SEPARATOR);
        } else if (hasHours()) {
            text.append(pad(Long.toString(f[1]))).append(SEPARATOR);
        }
        text.append(hasHours() ? twoDigits(f[2]) : pad(Long.toString(f[2])));
        if (showSecs) {
            text.append(SEPARATOR).append(twoDigits(f[3]));
        }
        return (negative(coreValue) ? "-" : "") + text.toString();
    }

    @Override
    public String fromDisplayString(String displayValue) throws CJDataValueException {
        if (displayValue == null) {
            throw new CJDataValueException("No duration given");
        }
        String text = stripFiller(displayValue.trim());
        boolean negative = text.startsWith("-");
        if (negative) {
            text = stripFiller(text.substring(1));
        }
        String[] parts = text.split(SEPARATOR, -1);
        // the fields shown, from the right: seconds (if shown), minutes, hours, days
        long[] factors = showSecs ? new long[]{1, 60, 3600, 86400} : new long[]{60, 3600, 86400};
        if (parts.length > factors.length) {
            throw new CJDataValueException("\"" + displayValue + "\" is not a duration");
        }
        long total = 0;
        try {
            for (int i = 0; i < parts.length; i++) {
                String part = parts[parts.length - 1 - i].trim();
                long n = part.isEmpty() ? 0 : Long.parseLong(part);
                if (n < 0) {
                    throw new NumberFormatException(part);
                }
                total += n * factors[i];
            }
        } catch (NumberFormatException e) {
            throw new CJDataValueException("\"" + displayValue + "\" is not a duration");
        }
        double value = (negative ? -total : total) / scalingFactor;
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }
}
