/*
 * Runs an audit-log report query and emits one row per accepted audit record. The where predicate
 * is scanned once in init to pull out operator names, a date window and three allow flags, and
 * these narrow the AuditDB query. For each run, doOutput clears the shared state and may walk the
 * tree below the location to collect equipment dbids. It then streams records from AuditDB into an
 * AuditRecordConsumer. The consumer resolves each record's location, filters it by the flags and
 * by position relative to the run location, fills the report fields and hands the row to
 * testAndOutput. init must run before doOutput, since the query arguments come from it.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.predicate.After;
import com.callazo.green.report.engine.predicate.Before;
import com.callazo.green.report.engine.predicate.FieldEquals;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.xml.sax.SAXException;

public class AuditRecordRequest extends Request {
    private Field location;
    private Field operatorName;
    private Field date;
    private Field description;
    private Field detail;
    private Field reason;
    private Field dispPath;
    private Field allowAdmin;
    private Field allowGroupChanges;
    private Field allowLocation;
    /**
     * Stays null unless the where clause has an operator-name equality; it gets one entry per such
     * equality, and duplicates are kept.
     */
    private List<String> operators;
    /**
     * The date window passed to the audit query; each bound stays null when no predicate
     * constrains it.
     */
    private Date afterDate;
    private Date beforeDate;
    /**
     * Set only from equalities on the allow-* fields, and only the exact string "true" turns a
     * flag on.
     */
    private boolean allowAdminCheck = false;
    private boolean allowGroupChangesCheck = false;
    private boolean allowLocationCheck = false;

    /**
     * Holds a failure from the tree walk or from the consumer so that doOutput can throw it after
     * the counts are traced.
     */
    private Exception exception;

    /**
     * Filled by findDescendantEquipments and read by the network-tree check; as a set it holds
     * each dbid once, even when equipment is reached twice.
     */
    private Collection<Long> eqDbids = new HashSet<Long>();
    private boolean isNetTree = false;

    private static final CJTrace trace = new CJTrace(AuditRecordRequest.class);


    /**
     * Registers the report fields; the three allow-* fields use LOW evaluation cost and the others
     * use MEDIUM.
     */
    public AuditRecordRequest() {
        location = createField("location", STRING, EvaluationCost.MEDIUM, null, null);
        operatorName = createField("operator-name", STRING, EvaluationCost.MEDIUM, null, null);
        date = createField("date", DATETIME, EvaluationCost.MEDIUM, null, null);
        description = createField("description", STRING, EvaluationCost.MEDIUM, null, null);
        detail = createField("detail", STRING, EvaluationCost.MEDIUM, null, null);
        reason = createField("reason", STRING, EvaluationCost.MEDIUM, null, null);
        dispPath = createField("display-path", STRING, EvaluationCost.MEDIUM, null, null);
        allowAdmin = createField("allow-system", STRING, EvaluationCost.LOW, null, null);
        allowGroupChanges = createField("allow-group-changes", STRING, EvaluationCost.LOW, null, null);
        allowLocation = createField("allow-location", STRING, EvaluationCost.LOW, null, null);
    }

    @Override
    protected void init(Element elem) throws MalformedQueryException {
        super.init(elem);
        where.accept(new Predicate.Visitor() {
            @Override
            public void visit(Predicate pred) {
                if (pred instanceof FieldEquals) {
                    FieldEquals fieldEquals = (FieldEquals) pred;
                    // Equalities on date widen the window rather than narrow it: dates d1 earlier
                    // than d2 give afterDate d1 and beforeDate d2. An unparseable value leaves
                    // both bounds unchanged.
                    if (fieldEquals.getField() == date) {
                        try {
                            Date parsed = DateTimeField.parse(fieldEquals.getValue());
                            if (afterDate == null || parsed.before(afterDate))
                                afterDate = parsed;
                            if (beforeDate == null || parsed.after(beforeDate))
                                beforeDate = parsed;
                        } catch (ParseException e) {
                            // ignore
                        }
                    }
                    else if (fieldEquals.getField() == operatorName){
                        if (operators == null)
                            operators = new ArrayList<String>();
                        operators.add(fieldEquals.getValue());
                    }else if (fieldEquals.getField() == allowAdmin){
                        // If the field appears more than once, the last equality visited wins, and
                        // any value other than "true" clears the flag.
                        allowAdminCheck = "true".equals(fieldEquals.getValue());
                    }else if (fieldEquals.getField() == allowGroupChanges){
                        allowGroupChangesCheck = "true".equals(fieldEquals.getValue());
                    }else if (fieldEquals.getField() == allowLocation){
                        allowLocationCheck = "true".equals(fieldEquals.getValue());
                    }
                } else if (pred instanceof Before) {
                    Before before = (Before) pred;
                    // When several Before predicates appear, the latest date is kept, so the bound
                    // covers all of them.
                    if (beforeDate == null || before.getDate().after(beforeDate)) // Before: earlier is subset
                        beforeDate = before.getDate();
                } else if (pred instanceof After) {
                    After after = (After) pred;
                    // When several After predicates appear, the earliest date is kept.
                    if (afterDate == null || after.getDate().before(afterDate)) // After: later is subset
                        afterDate = after.getDate();
                } 
            }
        });
    }

    /**
     * Walks down from the location. Nodes in category 3145728 or 2105344 are recorded and not
     * descended into. Category 4096 nodes record their getEquipment list and then walk their
     * category 32768 children. Any other node walks its category 4 children.
     */
    private void findDescendantEquipments(final CoreNode location) {
        TreeWalker walker = new TreeWalker(true) {
            protected void process(CoreNode subnode) throws Exception {
                if (subnode.isInCategory(3145728)
                        || subnode.isInCategory(2105344)) {
                    addEquipmentToList((CoreEquipmentNode) subnode);
                } else if (subnode.isInCategory(4096)) {
                    List eqForDevice = ((CoreHWDevice) subnode).getEquipment();
                    for (Iterator itr = eqForDevice.iterator(); itr.hasNext();) {
                        CoreEquipmentNode eq = (CoreEquipmentNode) itr.next();
                        addEquipmentToList(eq);
                    }
                    walkChildrenList(CoreNode.sort(subnode.getChildrenByCategory(32768)));
                } else {
                    walkChildrenList(CoreNode.sort(subnode.getChildrenByCategory(4, true)));
                }
            }

            private void addEquipmentToList(final CoreEquipmentNode equipment) {
                eqDbids.add(equipment.getDbidObject());
                // For category 8192 equipment, the ~crtablelink/~target node is also recorded; if
                // that expression fails, only the equipment itself stays in the set.
                if (equipment.isInCategory(8192)) {
                    try {
                        eqDbids.add(equipment.evalToNode("~crtablelink/~target").getDbidObject());
                    } catch (CoreExpressionException e) {
                        // ignore
                    }
                }
            }
        };
        try {
            // A walk failure is stored instead of thrown, so the audit query still runs and
            // doOutput throws it at the end.
            walker.start(location);
        } catch (TreeWalkerException e) {
            exception = e;
        }
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception {
        long startTime = System.currentTimeMillis();
        // These fields are shared with findDescendantEquipments and the consumer, so they are cleared
        // for each run. The exception is thrown only after the counts are traced.
        exception = null;
        isNetTree = false;
        eqDbids.clear();
        // The dbid set is built, and the network-tree check enabled, only when the location is in
        // tree 2.
        if (location.isInTree(2)) {
            isNetTree = true;
            findDescendantEquipments(location);
        }
        String locPath = null;
        // The query is narrowed to the location's path only when the admin flag is off, the
        // location is in category 2105344 and it has no ~crtablelink child; otherwise null is
        // passed.
        if (!allowAdminCheck && location.isInCategory(2105344) && !location.hasChild("~crtablelink")){
            locPath = location.getPath();
        }
        AuditRecordConsumer locCon = new AuditRecordConsumer (context, location);
        CoreDatabaseServer.getAuditDB().getAuditLogInfo(operators, afterDate, beforeDate, locPath, locCon);
        traceInfo("Dead record count " + locCon.deadRecordCount, location);
        traceInfo("Rejected record count " + locCon.rejectedRecordCount, location);
        traceInfo("Size of bad paths set is " + locCon.badPaths.size(), location);
        traceInfo("Time running " + ((System.currentTimeMillis() - startTime)/1000) + "s", location);
        // Rows already emitted by the consumer stay emitted; the stored failure is raised only
        // after the traces.
        if (exception != null)
            throw exception;
    }

    public class AuditRecordConsumer implements AuditDB.AuditLogConsumer {
        Context myContext;
        CoreNode loc;
        /**
         * Passed to every location evaluation in this run; its final size is traced by doOutput.
         */
        private Set badPaths = new HashSet();
        long deadRecordCount = 0;
        long rejectedRecordCount = 0;

        public AuditRecordConsumer(Context context, CoreNode location) {
            myContext = context;
            loc = location;
        }

        /**
         * Returns false only after storing a failure in exception, and true for records that were
         * output, dead or rejected.
         */
        public boolean process(AuditDB.AuditLogInfo auditInfo){
            myContext.reportProgress();
            CoreNode recordLoc;
            try {
                // A location of "-" resolves to null, which isSystemAudit counts as a system
                // record and the geo check accepts.
                if ("-".equals(auditInfo.getLocation()))
                    recordLoc = null;
                else
                    recordLoc = loc.evalToNodeStopAtEquipment(auditInfo.getLocation(), badPaths);
            } catch (CoreNotFoundException e) {
                // A record whose path no longer resolves is counted as dead and skipped.
                reset();
                deadRecordCount++;
                return true;
            }
            boolean isSystem = isSystemAudit(recordLoc, auditInfo);
            boolean isGroup = isGroupAudit(recordLoc, auditInfo);
            // && binds before ||, so a record is rejected if any of three pairs holds. Example:
            // isSystem false with allowLocationCheck true passes the second term, but isGroup true
            // with allowGroupChangesCheck false rejects it through the third.
            if (isSystem && !allowAdminCheck || !isSystem && !allowLocationCheck || isGroup && !allowGroupChangesCheck){
                rejectedRecordCount++;
                return true;
            }
            // These fields are given "true" only when the matching flag is on; nothing here sets
            // them otherwise.
            if (allowAdminCheck) allowAdmin.setValue("true");
            if (allowGroupChangesCheck) allowGroupChanges.setValue("true");
            if (allowLocationCheck) allowLocation.setValue("true");
            date.setValue(auditInfo.getDateStamp());
            operatorName.setValue(auditInfo.getOperator());
            dispPath.setValue(auditInfo.getDisplayPath());
            location.setValue(auditInfo.getLocation());
            description.setValue(auditInfo.getDescription());
            // Details made only of whitespace are stored as null, and the change reason below is
            // handled the same way.
            if (auditInfo.getDetails().trim().length() == 0)
                detail.setValue(null);
            else
                detail.setValue(auditInfo.getDetails());
            if (auditInfo.getChangeReason().trim().length() == 0)
                reason.setValue(null);
            else
                reason.setValue(auditInfo.getChangeReason());
            // if allow system then no eval
            // if you ask for the geo we check the location
            // not a system row
            // selected = network
            // ensure its within the eq dbids
            // hence its within the selected network

            try {
                // System and group records pass straight through, as do records at or below the
                // run location; the resolved node is passed both as the location and as the
                // target.
                if (isSystem || isGroup || isAChangeWeCareAboutFromTheGeoTree(recordLoc)) {
                    testAndOutput(myContext, "audit-record", recordLoc, recordLoc);
                }
                else if (isNetTree && isAChangeWeCareAboutFromTheNetTree(recordLoc)) {
                    testAndOutput(myContext, "audit-record", recordLoc, recordLoc);
                }   
                else {
                    reset();
                    rejectedRecordCount++;
                }
            } catch (SAXException e) {
                // Both failures stop the stream by returning false, and doOutput rethrows them.
                exception = e;
                return false;
            } catch (MaxCountExceededException e) {
                exception = e;
                return false;
            }
            return true;
        }

        // evaluate everything useful from a point on the geo tree
        private boolean isAChangeWeCareAboutFromTheGeoTree(final CoreNode recordLoc) {
            // A null location is accepted, matching the "-" records.
            return recordLoc == null || loc == recordLoc || loc.isAncestorOf(recordLoc);
        }
        // evaluate everything useful from a point on the network tree
        private boolean isAChangeWeCareAboutFromTheNetTree(final CoreNode recordLoc) {
            // Requires an equipment node whose dbid was collected; the caller guards this with
            // isNetTree, so the set is filled whenever it is consulted.
            return recordLoc instanceof CoreEquipmentNode && eqDbids.contains(recordLoc.getDbidObject());
        }
    } //end of location consumer


    private boolean isSystemAudit(CoreNode recordLocation, AuditDB.AuditLogInfo auditInfo) {
        // A null location or tree type 8 counts as system; the audit info does not affect the
        // result.
        return recordLocation == null || recordLocation.getTreeType() == 8;
    }
    private boolean isGroupAudit(CoreNode recordLocation, AuditDB.AuditLogInfo auditInfo) {
        // A null location never counts as group; otherwise tree type 4 decides.
        return recordLocation == null ? false : recordLocation.getTreeType() == 4;
    }

    private void traceInfo(final String msg, final CoreNode location){
        // Messages are built and logged only when general tracing is on.
        if (trace.general)
            trace.info(msg + " for location " + location);
    }
}
