package com.callazo.green.core.trend;

/**
 * What the trend database knows of one trend log: the node it belongs to, how many samples it
 * holds and the sequence number of the last.
 */
public class MetaDataObject {
    private final String trendLogPath;
    private final long dbid;
    private long lastSequenceNumber;
    private long recordCount;

    public MetaDataObject(String trendLogPath, long dbid, long lastSequenceNumber, long recordCount) {
        this.trendLogPath = trendLogPath;
        this.dbid = dbid;
        this.lastSequenceNumber = lastSequenceNumber;
        this.recordCount = recordCount;
    }

    public String getTrendLogPath() {
        return trendLogPath;
    }

    /** The database id of the trend log node. */
    public long getDbid() {
        return dbid;
    }

    /** The sequence number of the last sample stored; 0 when there is none. */
    public long getLastSequenceNumber() {
        return lastSequenceNumber;
    }

    public long getRecordCount() {
        return recordCount;
    }

    /** Counts samples stored after the last one. */
    public void recordsAdded(long count, long lastSequence) {
        recordCount += count;
        lastSequenceNumber = lastSequence;
    }

    /** The samples were all deleted. */
    public void cleared() {
        recordCount = 0;
        lastSequenceNumber = 0;
    }
}
