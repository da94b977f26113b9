package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Creates a node below the node of the request's "id" (else the session's location): "name" is
 * its reference name (made unique), "type" its node type (none: a list row, see
 * CoreNode.createNewChild), "displayname" its display name. The tree goes to the new node.
 */
public class Create extends AbstractCommand
{
    public void execute()
    {
        String name = request.getParameter("name");
        String type = request.getParameter("type");
        String displayName = request.getParameter("displayname");
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            CoreNode parent = getNodeOrLocation(session);
            if (!parent.hasEditPriv())
                throw new CJException("No privilege to change " + parent.getDisplayPath());
            CoreNode node;
            if (type != null && type.length() > 0)
                node = parent.createChild(Short.parseShort(type), parent.makeUniqueRefName(name));
            else if (name != null && name.length() > 0)
                node = parent.createNewChild(parent.makeUniqueRefName(name));
            else
                node = parent.createNewChild();
            if (displayName != null && displayName.length() > 0)
                node.setDisplayName(displayName);
            session.commit();
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "jumpToTreeLocation('" + CJIO.js(node.getPath()) + "');"));
        }
        catch (CJException | NumberFormatException e)
        {
            jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js("Cannot create: " + e.getMessage()) + "\")"));
        }
    }
}
