package com.callazo.green.comm.ccn;

/**
 * One alarm of an alarm history table. Its point carries the name of the device that raised it
 * as its name, the alarm's text as its description and "type;level;time;date" as its value.
 */
public class CcnAlarm {
    private final String deviceName;
    private final String customText;
    private final String[] fields;

    CcnAlarm(CcnPoint point) {
        deviceName = point.getName();
        customText = point.getDescription();
        fields = (point.getValue() + ";;;").split(";", -1);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getCustomText() {
        return customText;
    }

    /** The kind of alarm: 0 return to normal, 1 alarm, 2 alert; any other as its number. */
    public String getAlarmTypeAsString() {
        switch (fields[0].trim()) {
            case "0":
                return "RTN";
            case "1":
                return "ALARM";
            case "2":
                return "ALERT";
            default:
                return fields[0].trim();
        }
    }

    /** The alarm's level (priority), as text. */
    public String getAlarmLevelAsText() {
        return "Level " + fields[1].trim();
    }

    public String getTime() {
        return fields[2].trim();
    }

    public String getDate() {
        return fields[3].trim();
    }
}
