/*
 * Deletes the current operator's preferences and reports nodes in one data session. It then asks
 * the browser to reload the action page if the schedules button is active. Errors are reported to
 * the user at three levels: each deletion, the surrounding block, and opening the session. The
 * session is closed on every path.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ClearReportsAndPreferences
        extends AbstractCommand
{
    private final static CJTrace trace = new CJTrace(ClearReportsAndPreferences.class);
    public void execute()
    {
        CoreDataSession session = null;
        try
        {
            // The session opened here is closed in the finally block whatever happens below.
            session = CoreDataSession.open(webBrowserSession, 1);
            try
            {
                // If getting the operator node fails, both deletions and the commit are skipped
                // and control goes to the catch below.
                CoreNode operatorNode = session.getOperator().getNode(session);
                // Each deletion has its own try so a preferences failure does not prevent deleting
                // reports. Failures here are reported to the user.
                try
                {
                    // Each child is deleted only if it exists, so an operator with neither child
                    // just commits with nothing deleted.
                    if(operatorNode.hasChild("preferences"))
                    {
                        operatorNode.getChild("preferences").delete();
                    }
                }
                catch(CJException ex)
                {
                    webBrowserSession.notifyUserOfError(2000,"Error clearing preferences:" + ex);
                }

                try
                {
                    if(operatorNode.hasChild("reports"))
                    {
                        operatorNode.getChild("reports").delete();
                    }
                }
                catch(CJException ex)
                {
                    webBrowserSession.notifyUserOfError(2000,"Error clearing reports:" + ex);
                }
                // The commit runs even when one deletion failed, so a deletion that succeeded is
                // kept.
                session.commit();

                // This will reload the schedule page
                jScriptMessageList.addItem(new JscriptSimple("if (top.currentActButtonIndex == 'schedules') top.reloadActionPage();"));

            }
            catch(CJException ex)
            {
                // Reached for any CJException raised in the block above, not only from finding the
                // operator node. The user message still mentions preferences either way.
                trace.error("doClearReportsAndPreferences() cannot find operator node");
                webBrowserSession.notifyUserOfError(2000,"Error clearing preferences:" + ex);
            }
        }
        catch(CoreDatabaseException e)
        {
            // A failure to open the session is printed and the user is notified.
            e.printStackTrace();
            webBrowserSession.notifyUserOfError(2000,"Error clearing preferences:" + e);
        }
        finally
        {
            if(session != null)
            {
                session.close();
            }
        }
    }
}
