/*
 * Deletes unused files of the type named in the request inside one audit-log transaction. It then
 * tells the calling dialog whether the deletion completed, and closes it.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class DeleteUnused
        extends AbstractCommand {
    private final static CJTrace trace = new CJTrace(DeleteUnused.class);

    public void execute() {
        CoreDataSession session = null;
        AuditLog auditLog = null;
        boolean deleted = false;

        try {
            session = CoreDataSession.open(1);
            // Session auditing is turned off, and logging goes through the named transaction below
            // instead; for type views its name is Unused views Delete.
            session.setAuditEnabled(false);
            String type = request.getParameter("type");

            auditLog = AuditLog.beginTransaction(session.getOperator(), null, "Unused " + type + " Delete");
            session.setAuditLog(auditLog);
            CJFileHelper.deleteUnusedFiles(type, auditLog);
            auditLog.flush();
            // Set only after the log is flushed, so any earlier failure leaves false.
            deleted = true;
        } catch (CoreDatabaseException e) {
            // Only a database failure is caught here. Any other exception leaves execute after the
            // finally block, without queuing the two script lines below.
            if (trace.general)
                trace.error("Unable to Delete unused views, cannot get session" + e);
        } finally {
            // The audit log is closed before the session it was attached to.
            if (auditLog != null) {
                auditLog.close();
            }
            if (session != null) {
                session.close();
            }
        }
        // The dialog reports whether the deletion completed, and closes in either case.
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "frameManager.returnValue = " + deleted));
        jScriptMessageList.addItem(new JscriptSimple("top.close()"));
    }
}
