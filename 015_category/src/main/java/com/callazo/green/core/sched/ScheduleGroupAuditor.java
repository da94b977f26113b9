package com.callazo.green.core.sched;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNode;

/**
 * Writes the adding and deleting of schedule groups into an audit log record.
 */
public class ScheduleGroupAuditor {
    private final AuditLog auditLog;

    public ScheduleGroupAuditor(AuditLog auditLog) {
        this.auditLog = auditLog;
    }

    public void appendAddDetail(CoreNode node) {
        auditLog.addDetail("Adding " + node.getDisplayName() + " (" + node.getReferenceName() + ")");
    }

    public void appendDeleteDetail(CoreNode node) {
        auditLog.addDetail("Deleting " + node.getDisplayName() + " (" + node.getReferenceName() + ")");
    }
}
