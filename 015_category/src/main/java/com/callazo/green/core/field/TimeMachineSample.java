package com.callazo.green.core.field;

/**
 * One sample of a trend log as a trend data session keeps it: when it was taken, its value (null
 * for a record that holds none, such as a log status) and the kind of record and status flags
 * it came with (see core.trend.BACnetDecodeLogRecord).
 */
public class TimeMachineSample {
    private final long time;
    private final String value;
    private final int type;
    private final int statusValue;

    TimeMachineSample(long time, String value, int type, int statusValue) {
        this.time = time;
        this.value = value;
        this.type = type;
        this.statusValue = statusValue;
    }

    /** When the sample was taken (ms). */
    public long getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    /** The record's kind, the choice of its log datum (2 a real number). */
    public int getType() {
        return type;
    }

    /** The record's status flags. */
    public int getStatusValue() {
        return statusValue;
    }
}
