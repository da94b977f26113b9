/*
 * Wraps a CcnTable fetched for a core node, or a mock table when uiOnly is true, as a DataSession.
 * makeFresh refreshes the table only when it reports a need, and keeps one localized error text
 * until a later successful refresh clears it. Callers queue audit lines with addAuditDetailItem;
 * commit writes the table, marks the device for discovery when a decision point changed, then logs
 * the queued lines against the driver node with the data session's reason and starts a new list.
 * commit and makeFresh both lock on the instance while touching the table.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.CcnCommitException;
import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.CcnTable;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.ccn.MockCcnTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Data session wrapping a Ccn table for UI operations, with audit logging of edits.
 */
public class CcnUITable implements DataSession {
    private static final CJTrace trace = new CJTrace(CcnUITable.class);
    private CcnTable table;
    private CoreNode node;
    /**
     * Lines queued for the next audit entry; a failed commit rethrows before logging, so its lines
     * stay queued for a later commit.
     */
    private List auditDetails = new ArrayList();
    /**
     * Limits makeFresh to building one error text per run of consecutive failures.
     */
    private boolean makeFreshErrorReported;
    private String makeFreshErrorText = null;

    public CcnUITable(CoreNode node) throws CcnException {
        this(node, false);
    }

    public CcnUITable(CoreNode node, boolean uiOnly) throws CcnException {
        this.table = uiOnly ? MockCcnTable.getTestTable(node) : CcnTable.getTable(node);
        this.node = node;
        this.makeFreshErrorReported = false;
    }

    public CcnTable getTable() {
        return this.table;
    }

    public CoreNode getNode() {
        return node;
    }

    /**
     * Adds a detail line to be written to the audit log on the next commit.
     *
     * @param detailText audit detail text
     */
    public void addAuditDetailItem(String detailText) {
        auditDetails.add(detailText);
    }

    private void dumpAuditDetails(String reason) {
        // Falls back to the table's own node when no driver is found, so the audit entry is still
        // written.
        CoreNode auditLocationNode = node;
        try {
            auditLocationNode = node.findMyDriver();
        } catch (CoreNotFoundException e) {
            trace.error("Error retrieving driver name for Ccn table - cannot give proper location in audit log.");
        }
        // commit passes "" when there is no audit log, which selects the logging overload without
        // a reason.
        if (!"".equals(reason)) {
            AuditLog.logCommentWithDetails(node.getSession().getOperator(), auditLocationNode, "Edited Ccn Tables", auditDetails, reason);
        } else {
            AuditLog.logCommentWithDetails(node.getSession().getOperator(), auditLocationNode, "Edited Ccn Tables", auditDetails);
        }
        auditDetails = new ArrayList();
    }

    @Override
    public void commit(PrimitiveAssociator binder) throws CcnException {
        synchronized (this) {
            try {
                table.commit();
            } catch (CcnCommitException e) {
                // Each cause is traced and shown to the user under code 3052, then the exception
                // is rethrown, so the device is not marked and no audit entry is written.
                List causes = e.getExceptionList();
                if (causes != null) {
                    for (Object cause : causes) {
                        Exception ex = (Exception)cause;
                        trace.error("Error in Ccn Table commit", ex);
                        node.getSession().getUserSession().notifyUserOfError(3052, "Error writing table changes: "  + ex.getMessage());
                    }
                }
                throw e;
            } catch (CcnException e) {
                trace.error("Error in Ccn Table commit", e);
                node.getSession().getUserSession().notifyUserOfError(3052, "Error writing table changes: "  + e.getMessage());
                throw e;
            }
        }

        //mark the device for discovery if necessary
        if (table.hasDecisionPointChanged()) markDeviceForDiscovery();

        //reason obtained from the core data session's audit log
        AuditLog auditLog = binder.getCoreDataSession().getAuditLog();
        String reason = auditLog == null ? "" : auditLog.getReason();
        dumpAuditDetails(reason);
    }

    private void markDeviceForDiscovery() {
        try {
            // Failure here is only traced, so commit still goes on to write the audit entry.
            node.findMyDevice().setBooleanAttribute(CoreNode.NEEDS_DISCOVERY, true);
        } catch (CoreNotFoundException e) {
            trace.error("Error marking device for discovery", e);
        }
    }

    @Override
    public void makeFresh(PrimitiveAssociator binder) {
        synchronized (this) {
            try {
                if (table.needsMakeFresh()) table.makeFresh();
                // A successful refresh resets the error state, so the next failure produces a new
                // message.
                if (isMakeFreshErrorReported()) {
                    setMakeFreshErrorReported(false);
                    makeFreshErrorText = null;
                }
            } catch (CcnException e) {
                trace.error("Error in makefresh", e);
                // With two failures in a row, the text from the first is kept; a success followed
                // by a failure builds a fresh text.
                if (!isMakeFreshErrorReported()) {
                    PropertyResource pr = new PropertyResource(this.getNode().getSession().getUserSession().getOperator().getUserLocale(), "StaticText");
                    this.makeFreshErrorText = pr.lookup("Error_in_makefresh") + " : " + e.getMessage();
                    setMakeFreshErrorReported(true);
                }
            }
        }
    }

    @Override
    public boolean isMakeFreshErrorReported() {
        return makeFreshErrorReported;
    }

    @Override
    public void setMakeFreshErrorReported(boolean makeFreshErrorReported) {
        this.makeFreshErrorReported = makeFreshErrorReported;
    }

    @Override
    public String getMakeFreshErrorText() {
        return makeFreshErrorText;
    }
}
