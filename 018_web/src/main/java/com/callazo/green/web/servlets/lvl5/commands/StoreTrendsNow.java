package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Stores the trends of the trend logs at and below the node (the request's "id", else the
 * session's location) from their devices into the trend database now, as the historian does on
 * its own at its times.
 */
public class StoreTrendsNow extends AbstractCommand
{
    public void execute()
    {
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            TrendHistorianAPIs.logTrendsBelow(getNodeOrLocation(session));
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage();"));
        }
        catch (CJException e)
        {
            jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js("Failed to store trends: " + e.getMessage()) + "\")"));
        }
    }
}
