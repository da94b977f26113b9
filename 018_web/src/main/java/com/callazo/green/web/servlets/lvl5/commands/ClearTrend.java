/*
 * Deletes every trend-log trend for the node this command targets. When the audit log is running,
 * it also records the deletion there. The data session opened first is closed in finally. Database
 * failures and other CJException failures are shown to the user as error 2000.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendHistorianAPIs;

public class ClearTrend
    extends AbstractCommand
{
    private final static CJTrace trace = new CJTrace(ClearTrend.class);

    public void execute()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(webBrowserSession, 1);
            CoreNode node = getNode(session);
            // Deletion comes before the audit entry, so the entry is written only when the
            // deletion returns without throwing.
            TrendHistorianAPIs.deleteAllTrendLogTrends(node);
    
            if (AuditLog.isStarted())
            {
                // The entry quotes the display name and puts the reference name in brackets, for
                // example Deleted all trends for "AHU 1" (ahu1).
                AuditLog.logComment(webBrowserSession.getOperator(),
                                    webBrowserSession.getCurrentLocation(),
                                    "Deleted all trends for \"" + node.getDisplayName() + "\" (" + node.getReferenceName() + ")",
                                    "");
            }
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general)
            {
                // Logged only when general tracing is on; the user is notified below. The
                // finally block still runs after the return.
                trace.error("doDownloadAction(): cannot create a coredatasession from the wbs" + e.getMessage());
            }
            webBrowserSession.notifyUserOfError(2000,"Exception:"+e);
            return;
        }
        catch (CJException ex) {
            // No return is needed here, since nothing follows the try statement.
            webBrowserSession.notifyUserOfError(2000,"Exception:"+ex);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }
}
