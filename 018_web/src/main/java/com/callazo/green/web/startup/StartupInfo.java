package com.callazo.green.web.startup;

import com.callazo.green.controller.proxy.PrebuildConfiguration;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * What the first-time setup form of a controller appliance gives: the language, the first
 * operator and its password (as the page sent it, see SimpleConverter), the system's name, the
 * machine's name, the time zone, date and time and their formats, and the set-up of the built-in
 * gateway.
 */
public class StartupInfo {

    private String language;
    private String userId;
    private String password;
    private String systemName;
    private String machineName;
    private String tzGroup;
    private String timeZone;
    private String timeFormat;
    private String dateFormat;
    private String day;
    private String month;
    private String year;
    private String hour;
    private String minute;
    private String second;
    private String ccnBaudRate;
    private String mstpBaudRate;
    private String rotaryAddress;
    private String integratorAddress;
    private boolean ccnTimeBroadcast;
    private boolean useMetric;
    private boolean useLink;
    private PrebuildConfiguration prebuildConfig;

    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }

    /**
     * @return the language as the product names it (e.g. "en_US")
     */
    public String getLangExt() { return language; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getSystemName() { return systemName; }
    public void setSystemName(String systemName) { this.systemName = systemName; }
    public String getMachineName() { return machineName; }
    public void setMachineName(String machineName) { this.machineName = machineName; }
    public String getTzGroup() { return tzGroup; }
    public void setTzGroup(String tzGroup) { this.tzGroup = tzGroup; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public String getTimeFormat() { return timeFormat; }
    public void setTimeFormat(String timeFormat) { this.timeFormat = timeFormat; }
    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
    public void setDay(String day) { this.day = day; }
    public void setMonth(String month) { this.month = month; }
    public void setYear(String year) { this.year = year; }
    public void setHour(String hour) { this.hour = hour; }
    public void setMinute(String minute) { this.minute = minute; }
    public void setSecond(String second) { this.second = second; }
    public String getCcnBaudRate() { return ccnBaudRate; }
    public void setCcnBaudRate(String ccnBaudRate) { this.ccnBaudRate = ccnBaudRate; }
    public String getMstpBaudRate() { return mstpBaudRate; }
    public void setMstpBaudRate(String mstpBaudRate) { this.mstpBaudRate = mstpBaudRate; }
    public String getRotaryAddress() { return rotaryAddress; }
    public void setRotaryAddress(String rotaryAddress) { this.rotaryAddress = rotaryAddress; }
    public String getIntegratorAddress() { return integratorAddress; }
    public void setIntegratorAddress(String integratorAddress) { this.integratorAddress = integratorAddress; }
    public boolean getCcnTimeBroadcast() { return ccnTimeBroadcast; }
    public void setCcnTimeBroadcast(boolean ccnTimeBroadcast) { this.ccnTimeBroadcast = ccnTimeBroadcast; }
    public boolean isUseMetric() { return useMetric; }
    public void setUseMetric(boolean useMetric) { this.useMetric = useMetric; }
    public boolean isUseLink() { return useLink; }
    public void setUseLink(boolean useLink) { this.useLink = useLink; }
    public PrebuildConfiguration getPrebuildConfig() { return prebuildConfig; }
    public void setPrebuildConfig(PrebuildConfiguration prebuildConfig) { this.prebuildConfig = prebuildConfig; }

    /**
     * @return whether the time format shows AM and PM (a 12-hour format: it has the pattern
     *         letter "a", or is "12")
     */
    public boolean showAMPM() {
        return timeFormat != null && (timeFormat.indexOf('a') >= 0 || timeFormat.trim().equals("12"));
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * @return the date and time entered (month 1 to 12, hour 0 to 23) in the time zone; a field not
     *         entered keeps the present one
     */
    public Calendar getCalendar(TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.set(number(year, calendar.get(Calendar.YEAR)),
                number(month, calendar.get(Calendar.MONTH) + 1) - 1,
                number(day, calendar.get(Calendar.DAY_OF_MONTH)),
                number(hour, calendar.get(Calendar.HOUR_OF_DAY)),
                number(minute, calendar.get(Calendar.MINUTE)),
                number(second, calendar.get(Calendar.SECOND)));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
