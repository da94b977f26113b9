package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJTimeStamp;

/**
 * A ReadRange of a list property (a log buffer) of one object: by position, by sequence number, by
 * time (the 2001 form [4] that takes an empty time for "any", or the newer form [7]) or by time
 * range. After the read the buffer holds the answer from its result flags [3] on; the caller
 * records what it found (flags, item count, first and last time) here.
 */
public class BACnetReadRangeContainer extends BACnetContainer {
    public static final int RANGE_NONE = 0;
    public static final int RANGE_BY_POSITION = 3;
    public static final int RANGE_BY_TIME = 4;
    public static final int RANGE_TIME_RANGE = 5;
    public static final int RANGE_BY_SEQUENCE = 6;
    public static final int RANGE_BY_TIME_NEW = 7;

    private final int propid;
    private int rangeType = RANGE_NONE;
    private long reference;
    private CJTimeStamp referenceTime;
    private CJTimeStamp endTime;
    private int count;
    private int resultFlags;
    private int itemCount;
    private CJTimeStamp beginningDate;
    private CJTimeStamp endingDate;

    public BACnetReadRangeContainer(String devid, String objid, int propid) {
        super(devid, objid);
        this.propid = propid;
    }

    public int getPropid() {
        return propid;
    }

    public void setByPosition(int position, int count) {
        set(RANGE_BY_POSITION, position, null, count);
    }

    public void setBySequence(int sequence, int count) {
        set(RANGE_BY_SEQUENCE, sequence, null, count);
    }

    /** By time, the 2001 form: an empty time stamp stands for any time. */
    public void setByTime(CJTimeStamp time, int count) {
        set(RANGE_BY_TIME, 0, time, count);
    }

    public void setByTimeNew(CJTimeStamp time, int count) {
        set(RANGE_BY_TIME_NEW, 0, time, count);
    }

    /** The items between two times (the 2001 form). */
    public void setTimeRange(CJTimeStamp begin, CJTimeStamp end) {
        set(RANGE_TIME_RANGE, 0, begin, 0);
        endTime = end;
    }

    private void set(int type, long reference, CJTimeStamp time, int count) {
        rangeType = type;
        this.reference = reference;
        referenceTime = time;
        this.count = count;
    }

    public int getRangeType() {
        return rangeType;
    }

    public long getReference() {
        return reference;
    }

    public CJTimeStamp getReferenceTime() {
        return referenceTime;
    }

    public CJTimeStamp getEndTime() {
        return endTime;
    }

    /** The number of items asked for (negative: before the reference). */
    public int getCount() {
        return count;
    }

    /** The result flags as bits: 1 first item, 2 last item, 4 more items. */
    public void setResultFlags(int resultFlags) {
        this.resultFlags = resultFlags;
    }

    public boolean isFirstItem() {
        return (resultFlags & 1) != 0;
    }

    public boolean isLastItem() {
        return (resultFlags & 2) != 0;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setBeginningDate(CJTimeStamp beginningDate) {
        this.beginningDate = beginningDate;
    }

    public CJTimeStamp getBeginningDateTime() {
        return beginningDate;
    }

    public void setEndingDate(CJTimeStamp endingDate) {
        this.endingDate = endingDate;
    }

    public CJTimeStamp getEndingDateTime() {
        return endingDate;
    }
}
