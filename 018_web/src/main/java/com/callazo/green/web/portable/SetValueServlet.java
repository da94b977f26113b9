/*
 * Forwards a small-text set-value request to the page chosen by the set-value handler. The
 * "editid" parameter names the item being edited, and the handler appends its page to the
 * client-type URL prefix. An invalid request forwards to "/" instead, and any other failure
 * becomes a ServletException.
 */
package com.callazo.green.web.portable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.portable.setvalue.InvalidSetValueRequestException;
import com.callazo.green.web.portable.setvalue.SetValuePageRequestHandler;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SetValueServlet extends AbstractServlet
{
    private final static CJTrace trace = new CJTrace(SetValueServlet.class);

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            SmallTextUserSession us = SmallTextUserSession.verifySession(request, response);
            if (us == null)
                return;

            HttpSession session = request.getSession();

            String comboId = request.getParameter("editid");
            StringBuffer forwardUrl = new StringBuffer();
            // Appends "/_common/wap/<type>/"; an unknown profile type throws
            // UnsupportedUIException, which the outer catch turns into a ServletException.
            appendForwardUrlStart(UIDetective.getUserAgentProfile(request.getSession()), forwardUrl);

            try
            {
                SetValuePageRequestHandler setValuePageRequestHandler = SetValuePageRequestHandler.getInstance(us, comboId, session);
                setValuePageRequestHandler.processRequest(forwardUrl);
                setValuePageRequestHandler = null;
            }
            catch (InvalidSetValueRequestException e)
            {
                if (trace.detail)
                    trace.error("Error navigating to set value page for " + comboId, e);
                // The prefix is replaced so the request goes to the root instead of a partial
                // set-value path.
                forwardUrl.replace(0, forwardUrl.length(), "/");
            }

            // forward this request to jsp
            request.getRequestDispatcher(forwardUrl.toString()).forward(request, response);
        }
        catch (Exception e)
        {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new ServletException(e.getMessage());
        }
    }
}
