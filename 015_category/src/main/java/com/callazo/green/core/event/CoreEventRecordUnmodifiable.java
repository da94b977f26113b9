package com.callazo.green.core.event;

import com.callazo.green.core.data.CoreDataSession;

import java.util.Date;

/**
 * An event (an alarm or other event of a point) as it is shown: a read-only view of a record.
 * Records of one incident (from the alarm to its return to normal) share the id of the incident's
 * first record. Closed means the record needs nothing more (acknowledged and returned as
 * required); the to-do sort is 6 for nothing to do.
 */
public class CoreEventRecordUnmodifiable {
    private final CoreEventRecord record;

    public CoreEventRecordUnmodifiable(CoreEventRecord record) {
        this.record = record;
    }

    public long getRecordID() {
        return record.getRecordID();
    }

    public long getIncidentStartRecordID() {
        return record.getIncidentStartRecordID();
    }

    public long getIncidentEndRecordID() {
        return record.getIncidentEndRecordID();
    }

    public String getCategory() {
        return record.getCategory();
    }

    public long[] getLevels() {
        return record.getLevels();
    }

    public boolean getAckPending() {
        return record.getAckPending();
    }

    public boolean getReturnPending() {
        return record.getReturnPending();
    }

    public boolean getClosed() {
        return record.getClosed();
    }

    public boolean getIncidentClosed() {
        return record.getIncidentClosed();
    }

    public Date getIncidentClosedTime() {
        return record.getIncidentClosedTime();
    }

    public Date getAckTime() {
        return record.getAckTime();
    }

    public long getAckOperatorDbid() {
        return record.getAckOperatorDbid();
    }

    public Date getReturnTime() {
        return record.getReturnTime();
    }

    public int getToDoSort() {
        return record.getToDoSort();
    }

    public String getSourcePath() {
        return record.getSourcePath();
    }

    public long getEquipmentDbid() {
        return record.getEquipmentDbid();
    }

    public Date getGenerationTime() {
        return record.getGenerationTime();
    }

    public String getShortText() {
        return record.getShortText();
    }

    public String getLongText() {
        return record.getLongText();
    }

    public int getToState() {
        return record.getToState();
    }

    public int getFromState() {
        return record.getFromState();
    }

    public int getRecordType() {
        return record.getRecordType();
    }

    public String getTemplate() {
        return record.getTemplate();
    }

    public boolean getCritical() {
        return record.getCritical();
    }

    public String getCategoryDisplayName(CoreDataSession cs) {
        return record.getCategoryDisplayName(cs);
    }

    public String getTemplateDisplayName(CoreDataSession cs) {
        return record.getTemplateDisplayName(cs);
    }
}
