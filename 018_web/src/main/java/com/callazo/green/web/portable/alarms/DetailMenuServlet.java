/*
 * Serves the action menu for one event. It builds the menu links through an AlarmManager that has
 * no range context, stores them in the session with OptionLinkIterator, and forwards to the
 * options page. If building the links fails, the forward goes to the events page instead; failures
 * outside that step become a ServletException.
 */
package com.callazo.green.web.portable.alarms;

import com.callazo.green.web.UIDetective;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.portable.AbstractServlet;
import com.callazo.green.web.portable.navigation.OptionLinkIterator;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DetailMenuServlet extends AbstractServlet {


    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            // Stops without forwarding when no updated user session is available.
            if (getUpdatedUserSession(request, response) == null)
                return;

            StringBuffer forwardUrl = new StringBuffer();
            appendForwardSystemUrlStart(UIDetective.getUserAgentProfile(request.getSession()), forwardUrl);

            String pageToForwardTo = "options.jsp?optiontype=detailmenu";
            forwardUrl.append(pageToForwardTo);

            try {
                EventContext eventContext = new EventContext(request, response, 3);
                List detailMenuOptions = new AlarmManager(eventContext).getDetailMenuOptions();
                HttpSession session = request.getSession();
                OptionLinkIterator.storeLinks(detailMenuOptions, session);
            }
            catch (Exception e) {
                // The replacement URL drops the device-specific prefix built above.
                forwardUrl = new StringBuffer("/_common/wap/events.jsp");
            }

            request.getRequestDispatcher(forwardUrl.toString()).forward(request, response);
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
