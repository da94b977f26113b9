/*
 * Resolves the node, refuses it without edit privilege or without a parent, deletes and commits
 * it, writes an audit entry on the parent and moves the tree to the parent.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Deletes the node of the request's "id" and all below it, when the operator may change it; the
 * tree goes to its parent.
 */
public class DeleteNode extends AbstractCommand
{
    public void execute()
    {
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            CoreNode node = getNode(session);
            CoreNode parent = node.getParent();
            // A node with no parent is refused with the same privilege message, so the tree's root
            // is never deleted here.
            if (parent == null || !node.hasEditPriv())
                throw new CJException("No privilege to delete " + node.getDisplayPath());
            // Read before the delete, since the audit text still needs the path once the node is
            // gone.
            String displayPath = node.getDisplayPath();
            node.delete();
            session.commit();
            AuditLog.logComment(webBrowserSession.getOperator(), parent, "Deleted \"" + displayPath + "\"", "");
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "jumpToTreeLocation('" + CJIO.js(parent.getPath()) + "');"));
        }
        catch (CJException e)
        {
            jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js("Cannot delete: " + e.getMessage()) + "\")"));
        }
    }
}
