package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Shows the trends of the node of the request's "id" (else the session's location): the main
 * frame goes to it with its "trends" action.
 */
public class TrendView extends AbstractCommand
{
    public void execute()
    {
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "jumpToTreeLocation('" + CJIO.js(getNodeOrLocation(session).getPath()) + "', 'trends');"));
        }
        catch (CJException e)
        {
            webBrowserSession.notifyUserOfError(2000, "Exception:" + e);
        }
    }
}
