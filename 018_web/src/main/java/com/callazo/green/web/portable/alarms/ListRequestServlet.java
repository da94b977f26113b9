/*
 * Serves the paged alarm list. It verifies the session, sets up the event range context, has
 * AlarmManager build the event and paging links, stores them in the session as 'alarmlist' and
 * forwards to the list page. A failure while building sends the request to the events page
 * instead; other failures become a ServletException.
 */
package com.callazo.green.web.portable.alarms;

import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.portable.AbstractServlet;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ListRequestServlet extends AbstractServlet {

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            SmallTextUserSession us = SmallTextUserSession.verifySession(request, response);
            if (us == null)
                return;
            StringBuffer forwardUrl = new StringBuffer();

            // The same client profile sets both the forward URL prefix and the label widths in
            // outputList.
            ClientProfile clientInfo = UIDetective.getUserAgentProfile(request.getSession());

            appendForwardSystemUrlStart(clientInfo, forwardUrl);

            String pageToForwardTo = "alarmlist.jsp";
            forwardUrl.append(pageToForwardTo);

            try {
                EventContext eventContext = new EventContext(request, response, 1);
                EventRangeContext evtRngCtx = EventRangeContext.getEventRangeContext(eventContext);
                evtRngCtx.setupContext(eventContext);
                // When no records load, outputList returns an empty list without throwing, so the
                // list page is still used.
                final List alarmList = new AlarmManager(eventContext, evtRngCtx).outputList(us, clientInfo);
                HttpSession session = request.getSession();
                session.setAttribute("alarmlist", alarmList);
            }
            catch (Exception e) {
                forwardUrl = new StringBuffer("/_common/wap/events.jsp");
            }

            request.getRequestDispatcher(forwardUrl.toString()).forward(request, response);
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
