package com.callazo.green.core.trend;

import java.util.Date;

/**
 * One sample of a trend log as the trend database keeps it.
 */
public class CoreTrendRecord {
    private int valueType;
    private int statusFlags;
    private String rawValue = "";
    private long sequenceNumber;
    private Date timestamp = new Date(0);

    /** The kind of value the sample holds (2: a real number). */
    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public int getValueType() {
        return valueType;
    }

    /** The sample's BACnet status flags (in alarm, fault, overridden, out of service) as bits. */
    public void setStatusFlags(int statusFlags) {
        this.statusFlags = statusFlags;
    }

    public int getStatusFlags() {
        return statusFlags;
    }

    /** The value as text. */
    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /** The whole record in one line: time, sequence number, value, value type and status flags. */
    public String fullToString() {
        return new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS").format(timestamp) + " seq=" + sequenceNumber
                + " value=" + rawValue + " type=" + valueType + " status=" + Integer.toBinaryString(statusFlags);
    }
}
