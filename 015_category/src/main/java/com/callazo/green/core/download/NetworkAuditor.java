package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;

/**
 * Writes the audit log entries of downloads: one when a task is asked for, one when it ends.
 */
public class NetworkAuditor {
    private static final CJTrace trace = new CJTrace(NetworkAuditor.class);

    /** Whether downloads are audited at all. */
    public static boolean ENABLE_AUDIT = true;

    private NetworkAuditor() {
    }

    static void audit(Operator operator, String path, String comment) {
        if (!ENABLE_AUDIT)
            return;
        try {
            AuditLog.logComment(operator, CoreDataSession.getRootSession().getRoot().evalToNode(path), comment);
        } catch (com.callazo.green.core.data.CoreExpressionException e) {
            AuditLog.logComment(operator, null, path + ": " + comment);
        } catch (RuntimeException e) {
            if (trace.general) trace.error("Audit of " + path + " failed", e);
        }
    }
}
