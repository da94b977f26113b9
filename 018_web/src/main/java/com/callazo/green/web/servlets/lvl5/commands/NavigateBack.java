package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Goes back to the location the session was at before the current one (its stack of places
 * visited); with none, the page is shown again.
 */
public class NavigateBack extends AbstractCommand
{
    public void execute()
    {
        if (webBrowserSession.hasOtherContexts())
        {
            webBrowserSession.popContext();
            try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
            {
                String path = webBrowserSession.getContextLocationObject().getTreeLocationNode(session).getPath();
                jScriptMessageList.addItem(new JscriptSimple(prefix_main + "jumpToTreeLocation('" + CJIO.js(path) + "');"));
                return;
            }
            catch (CJException e)
            {
                // the page is shown again
            }
        }
        jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage();"));
    }
}
