package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Whether the operator may view the node the request's "path" names (as a start location is
 * chosen): the answer goes to the page's canViewStartLocation(true|false).
 */
public class CanViewStartLocation extends AbstractCommand
{
    public void execute()
    {
        boolean canView = false;
        String path = request.getParameter("path");
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            CoreNode node = path == null ? null : session.getNode(path.trim());
            canView = node != null && node.hasViewPriv();
        }
        catch (CJException e)
        {
            canView = false;
        }
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "canViewStartLocation(" + canView + ");"));
    }
}
