/*
 * Console command that, run at an equipment node, loads that equipment's modeled schedules,
 * records an audit comment and commits. It checks the node category first, then opens a data
 * session as the current user and does the work on the session's copy of the node. The session is
 * closed in a finally block whatever happens. Exit codes are 0 on success, 1 for the wrong
 * location and 2 on a CJException.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.sched.ModeledReadScheduleUtility;
import com.callazo.green.core.ui.UserSession;

public class Uploadschedules extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    /**
     * Returns the CoreProcInfo structure associated with this class.
     *
     * @return The CoreProcInfo structure for this class.
     */
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 251;
        info.description =
                "Attempt to upload schedules for the current equipment\r\n" +
                ".This will create/replace individual schedules at this equipment level.";
        info.usage = "uploadschedules";
    }

    @Override
    public int builtinMain() {
        CoreNode node = getCurrentNode();

        // check to make sure we're at the equipment level
        if (!node.isInCategory(2105344)){
            stderr.println("Must run from an equipment instance in the GEO tree");
            return 1;
        }

        // upload the schedules
        try {
            UserSession user = getCurrentNode().getSession().getUserSession();
            CoreDataSession session = null;
            try {
                // Opened with the current user's session, so the audit entry is logged under that
                // session's operator.
                session = CoreDataSession.open(user, 13);
                // The schedule load and audit entry use the session's own copy of the node rather
                // than the current node.
                CoreNode eqNode = session.getCorrespondingCoreNode(node);

                ModeledReadScheduleUtility.loadModeledSchedule((CoreEquipmentNode)eqNode);
                AuditLog.logComment(session.getOperator(), getCurrentNode(), "Uploaded schedules for " + eqNode.getDisplayName() + " (" + eqNode + ")");
                // Commit happens only after both the load and the audit entry succeed; if either
                // throws, the finally block closes the session without committing.
                session.commit();
            }
            finally {
                if (session != null) session.close();
            }

        } catch (CJException e) {
            stderr.println("Cannot upload schdules: " + CJIO.traceToString(e));
            return 2;
        }

        return 0;
    }
}
