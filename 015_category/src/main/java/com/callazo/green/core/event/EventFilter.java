package com.callazo.green.core.event;

import java.util.Date;
import java.util.List;

/**
 * Which event records a range shows: those below a location (or all, at the geographic root), of
 * some categories, of a view type, from a record or incident on, between two times, in a
 * direction.
 */
public class EventFilter {
    private int locationDbid;
    private boolean isOnGeoRoot;
    private List alarmTypes;
    private int viewType;
    private long startRecordId;
    private long startIncidentId;
    private int startToDo;
    private Date startDate;
    private Date endDate;
    private boolean directionTimeIncreasing;

    public int getLocationDbid() {
        return locationDbid;
    }

    public void setLocationDbid(int locationDbid) {
        this.locationDbid = locationDbid;
    }

    public boolean getIsOnGeoRoot() {
        return isOnGeoRoot;
    }

    public void setIsOnGeoRoot(boolean isOnGeoRoot) {
        this.isOnGeoRoot = isOnGeoRoot;
    }

    /** The categories shown (reference names); null or empty for all. */
    public List getAlarmTypes() {
        return alarmTypes;
    }

    public void setAlarmTypes(List alarmTypes) {
        this.alarmTypes = alarmTypes;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setStartRecordId(long startRecordId) {
        this.startRecordId = startRecordId;
    }

    public void setStartIncidentId(long startIncidentId) {
        this.startIncidentId = startIncidentId;
    }

    public void setStartToDo(int startToDo) {
        this.startToDo = startToDo;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setDirectionTimeIncreasing(boolean directionTimeIncreasing) {
        this.directionTimeIncreasing = directionTimeIncreasing;
    }

    public long getStartRecordId() {
        return startRecordId;
    }

    public long getStartIncidentId() {
        return startIncidentId;
    }

    public int getStartToDo() {
        return startToDo;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean getDirectionTimeIncreasing() {
        return directionTimeIncreasing;
    }
}
