package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the menu commands: the browser session and request the command was asked for in, and
 * the script list its answer goes to. The script runs in the page's hidden frame: prefix_window
 * reaches the window that asked, prefix_main the main frame.
 */
public abstract class AbstractCommand
    implements Command
{
    protected WebBrowserSession webBrowserSession;
    protected HttpServletRequest request;
    protected JscriptMsgList jScriptMessageList;
    protected String prefix_window = "parent.";
    protected String prefix_main = "parent.main.";

    public void setContext(WebBrowserSession webBrowserSession, HttpServletRequest request, JscriptMsgList jScriptMessageList)
    {
        this.webBrowserSession = webBrowserSession;
        this.request = request;
        this.jScriptMessageList = jScriptMessageList;
    }

    /**
     * The node the command acts on: the request's "id" (its dbid); the session's location when
     * the request names none.
     */
    protected CoreNode getNodeOrLocation(CoreDataSession session)
            throws CJException
    {
        String id = request.getParameter("id");
        if (id == null || id.length() == 0)
            return session.getCorrespondingCoreNode(webBrowserSession.getCurrentLocation());
        return getNode(session);
    }

    /**
     * The node the command acts on: the request's "id" (its dbid).
     */
    protected CoreNode getNode(CoreDataSession session)
            throws CJException
    {
        String id = request.getParameter("id");
        if (id == null || id.length() == 0)
            throw new CJException("No node id given");
        try
        {
            return session.getExpectedNode(Long.parseLong(id));
        }
        catch (NumberFormatException e)
        {
            throw new CJException("Invalid node id \"" + id + "\"");
        }
    }
}
