package com.callazo.green.web.global;

import com.callazo.green.core.data.CopyCategory;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.GlobalCopy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A global copy request of the global copy page: the source node, and what to copy as the request's
 * parameters say it (see GlobalCopy).
 */
public class GlobalCopyRequest
{
    private final HttpServletRequest req;
    private final WebBrowserSession wbs;
    private final CoreNode srcNode;

    public GlobalCopyRequest(HttpServletRequest req, WebBrowserSession wbs, CoreNode srcNode)
    {
        this.req = req;
        this.wbs = wbs;
        this.srcNode = srcNode;
    }

    public CoreNode getSrcNode()
    {
        return srcNode;
    }

    public String getParameter(String name)
    {
        return req.getParameter(name);
    }

    /** The copy categories chosen, or null when none is. */
    @SuppressWarnings("unchecked")
    public List<CopyCategory> getCats()
    {
        return GlobalCopy.getCloneParameterSettings(req);
    }

    /** The report and trend graph parameters chosen, or null when none is. */
    @SuppressWarnings("unchecked")
    public List<String> getReportsAndGraphs()
    {
        return GlobalCopy.getReportsAndGraphs(req);
    }

    public boolean areTrendGraphsCopied()
    {
        return GlobalCopy.areTrendGraphsCopied(req);
    }

    public boolean areReportsCopied()
    {
        return GlobalCopy.areReportsCopied(req);
    }

    public boolean checkForDefaultTrends(CoreNode node)
    {
        return GlobalCopy.checkForDefaultTrends(node, wbs);
    }
}
