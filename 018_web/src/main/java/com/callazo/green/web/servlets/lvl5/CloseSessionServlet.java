/*
 * Closes the user session behind a popup window, identified by the usid request parameter, for GET
 * and POST alike. It finds the WebBrowserSession and may run an automatic download when the client
 * sends hasAutomaticDownloads=true and the session has a downloadable change. It then closes the
 * session's sessions, removes it from its parent's child list, and drops the matching
 * "usersession<usid>" attribute from the HTTP session. Invalid-session errors are only traced; the
 * response body is left empty.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.tools.AutoDownloadTool;
import com.callazo.green.core.ui.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloseSessionServlet extends ServletBase {
    private static final CJTrace trace = new CJTrace(CloseSessionServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A missing or non-numeric usid makes parseInt throw NumberFormatException, which is not
        // caught here; usid=7 gives attribute "usersession7".
        int usid = Integer.parseInt(req.getParameter("usid"));
        String attributeName = "usersession" + usid;

        try {
            handlePopupUserSession(req, usid);
            // Reached only when handlePopupUserSession returns normally; if the session lookup
            // fails, the attribute stays in the HTTP session.
            req.getSession().removeAttribute(attributeName);
        }
        catch (CJInvalidSessionException ex){
            String msgPrefix = "Error closing popup window usersession. ";
            if (trace.general)
                trace.error(msgPrefix + ex);
        }
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

    private void handlePopupUserSession(HttpServletRequest req, int usid) throws CJInvalidSessionException {
        if (trace.verbose)
            trace.info("In close popup user session for usid = " + usid);

        // A failed lookup propagates to doGet, so no download, close or parent update happens.
        WebBrowserSession wbs = (WebBrowserSession) UserSession.findSession(usid);

        // Only the exact lower-case string "true" enables the download.
        boolean autoDownload = "true".equals(req.getParameter("hasAutomaticDownloads"));

        if (autoDownload && wbs.isDownloadableChange()) {
        	checkForDownload(usid, wbs);
        }

        if (trace.verbose)
        	trace.info("Closing out the wbs: " + usid + ".");

        // Failures while closing or while finding the parent are traced here and do not stop doGet
        // from removing the attribute.
        try {
        	wbs.closeSessions(req.getSession());

        	// remove (now closed) child from parent
        	WebBrowserSession parent = (WebBrowserSession) UserSession.findSession(wbs.getParentId());
	        parent.removeChildId(wbs.getId());
	    }
	    catch (CJInvalidSessionException e) {
        	if (trace.general)
        		trace.error("Failed to deregister from parent session " + e.getMessage());
        }
    }

    /**
     * Download errors are traced and swallowed so the popup session is still closed afterwards.
     */
    private void checkForDownload(int usid, WebBrowserSession wbs) {
        try {
        	if (trace.verbose)
				trace.info("In automatic download - wbs = " + usid);
        	final AutoDownloadTool dlTool = new AutoDownloadTool();
        	// autodownload returns false when nothing was sent; that outcome is logged only at
        	// verbose level.
        	if (!dlTool.autodownload(wbs) && trace.verbose) {
        		// autodownload did not find anything to download - log it, if verbose
        		trace.info("Download(s) NOT sent to service for wbs=" + usid);
        	}
        }
        catch (CJException e) {
        	if (trace.general)
            	trace.error("doDownloadAction(): failed to download" + e.getMessage());
        }
    }
}
