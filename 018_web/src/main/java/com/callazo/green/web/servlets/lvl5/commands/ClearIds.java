package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Clears the ids of the devices (phones, browsers) and pagers an operator is known by: the
 * children "deviceids" and "pagingids" of the operator's node (the request's "id", else the
 * session's operator) are removed. The page is shown again.
 */
public class ClearIds extends AbstractCommand
{
    public void execute()
    {
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            String id = request.getParameter("id");
            CoreNode operatorNode = id == null || id.length() == 0 ? session.getOperator().getNode(session) : getNode(session);
            for (String child : new String[]{"deviceids", "pagingids"})
            {
                if (operatorNode.hasChild(child))
                    operatorNode.getChild(child).delete();
            }
            session.commit();
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage();"));
        }
        catch (CJException e)
        {
            webBrowserSession.notifyUserOfError(2000, "Error clearing ids:" + e);
        }
    }
}
