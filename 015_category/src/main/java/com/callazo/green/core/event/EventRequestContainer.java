package com.callazo.green.core.event;

import com.callazo.green.core.data.Operator;

import java.util.List;

/**
 * The arguments of a request to the event request service (see EventRequestProcessor): the record
 * acted on, the operator acting, the location and categories the action covers, when it was asked
 * for and whether it touches critical and non-critical records.
 */
public class EventRequestContainer {
    private long recordID;
    private Operator operator;
    private long locationDbid;
    private List eventCategories;
    private long actionTime;
    private boolean affectCritical = true;
    private boolean affectNonCritical = true;

    public long getRecordID() {
        return recordID;
    }

    public void setRecordID(long recordID) {
        this.recordID = recordID;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public long getLocationDbid() {
        return locationDbid;
    }

    public void setLocationDbid(long locationDbid) {
        this.locationDbid = locationDbid;
    }

    /** The reference names of the categories; null or empty for all. */
    public List getEventCategories() {
        return eventCategories;
    }

    public void setEventCategories(List eventCategories) {
        this.eventCategories = eventCategories;
    }

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public boolean getAffectCritical() {
        return affectCritical;
    }

    public void setAffectCritical(boolean affectCritical) {
        this.affectCritical = affectCritical;
    }

    public boolean getAffectNonCritical() {
        return affectNonCritical;
    }

    public void setAffectNonCritical(boolean affectNonCritical) {
        this.affectNonCritical = affectNonCritical;
    }
}
