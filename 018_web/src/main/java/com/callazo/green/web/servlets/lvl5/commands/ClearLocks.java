/*
 * Walks the tree below the chosen node, sets every "locked" child whose value reads true to false,
 * counts those changes, commits them, writes the count to the audit log and has the main frame
 * reload its page.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Unlocks the locked values at and below the node (the request's "id", else the session's
 * location): each microblock whose child "locked" is true gets it false (see MicroblockAdapter).
 */
public class ClearLocks extends AbstractCommand
{
    public void execute()
    {
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            CoreNode node = getNodeOrLocation(session);
            int count = clear(node);
            // Committed before the audit entry is written, so the logged count matches changes
            // already stored.
            session.commit();
            AuditLog.logComment(webBrowserSession.getOperator(), node, "Cleared " + count + " locks", "");
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage();"));
        }
        catch (CJException e)
        {
            webBrowserSession.notifyUserOfError(2000, "Exception:" + e);
        }
    }

    private int clear(CoreNode node) throws CJException
    {
        int count = 0;
        for (CoreNode child : node.getChildren())
        {
            // A "locked" node is not searched further, but any other child is descended into, so
            // locks at every depth are found.
            if (child.getReferenceName().equals("locked"))
            {
                // The check trims and ignores case, so " TRUE " counts as locked; any other text,
                // "false" included, is left unchanged and not counted.
                if (child.getValueString().trim().equalsIgnoreCase("true"))
                {
                    child.setValueString("false");
                    count++;
                }
            }
            else
            {
                count += clear(child);
            }
        }
        return count;
    }
}
