/*
 * Serves one alarm's detail page. It sets up the event range context, has AlarmManager package the
 * first loaded record into a DetailBean, stores the bean in the session as 'alarmdetail' and
 * forwards to the detail page. Any failure while building the bean sends the request to the events
 * page instead; other failures become a ServletException.
 */
package com.callazo.green.web.portable.alarms;

import com.callazo.green.web.UIDetective;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.portable.AbstractServlet;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DetailRequestServlet extends AbstractServlet {

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            SmallTextUserSession us = getUpdatedUserSession(request, response);
            if (us == null)
                return;

            StringBuffer forwardUrl = new StringBuffer();
            // The handler value returned here decides, further down, whether the long text is
            // included.
            int handler = appendForwardSystemUrlStart(UIDetective.getUserAgentProfile(request.getSession()), forwardUrl);

            String startId = request.getParameter("startid");

            String pageToForwardTo = "alarmdetail.jsp?startid=" + startId;

            forwardUrl.append(pageToForwardTo);
            boolean useExtendedText = true;
            // handler 0 shows only the short text
            if (handler == 0)
                useExtendedText = false;

            try {
                EventContext eventContext = new EventContext(request, response, 1);
                EventRangeContext evtRngCtx = EventRangeContext.getEventRangeContext(eventContext);
                // setupContext runs before the manager is built because the manager's constructor
                // reads the range context's health and filter to load records.
                evtRngCtx.setupContext(eventContext);
                final DetailBean alarm = new AlarmManager(eventContext, evtRngCtx).outputDetails(us, startId, useExtendedText);
                HttpSession session = request.getSession();
                session.setAttribute("alarmdetail", alarm);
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
