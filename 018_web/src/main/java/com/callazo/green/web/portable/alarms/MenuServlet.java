/*
 * Builds the alarm menu for a small-text device session and forwards to a shared options page that
 * lists it. handleRequest refreshes the user session and starts a forward URL from the device's
 * system prefix plus options.jsp with the alarm menu option type. It then asks
 * getEventMainMenuList for the links and stores them in the HTTP session through
 * OptionLinkIterator before forwarding. If building the links fails, the request goes to the
 * events page instead. The bulk action links carry the session id and, except one, the current
 * location id in their query strings.
 */
package com.callazo.green.web.portable.alarms;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.portable.AbstractServlet;
import com.callazo.green.web.portable.navigation.OptionIteratorType;
import com.callazo.green.web.portable.navigation.OptionLink;
import com.callazo.green.web.portable.navigation.OptionLinkIterator;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MenuServlet extends AbstractServlet {


    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // Any exception from the steps below, including one from the forward itself, reaches the
        // container as a ServletException.
        try {

            SmallTextUserSession us = getUpdatedUserSession(request, response);
            // A null session ends handling here with no forward.
            if (us == null)
                return;

            StringBuffer forwardUrl = new StringBuffer();
            // The prefix depends on the user agent profile kept in the HTTP session, so
            // options.jsp is resolved under the device's system path.
            appendForwardSystemUrlStart(UIDetective.getUserAgentProfile(request.getSession()), forwardUrl);

            forwardUrl.append("options.jsp?optiontype=" + OptionIteratorType.alarmmenu);

            try {

                // Link building sits in its own try so that any failure switches the forward
                // target instead of failing the request.
                List mainMenuLinks = getEventMainMenuList(us);
                HttpSession session = request.getSession();
                OptionLinkIterator.storeLinks(mainMenuLinks, session);        // keep the menu links in the session for the options page


            } catch (Exception e) {
                // The fallback replaces the whole buffer, dropping both the device prefix and the
                // option type.
                forwardUrl = new StringBuffer("/_common/wap/events.jsp");
            }


            request.getRequestDispatcher(forwardUrl.toString()).forward(request,response);

        } catch (Exception e) {
            throw new ServletException(e);
        }
    }


    /**
     * Always yields List and Navigation links. It adds three or four bulk event-action links only
     * when the operator holds all four checked privileges. A null session throws.
     */
    private List getEventMainMenuList(SmallTextUserSession us) throws Exception {

        PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "SmallText");

        // Starts false and is not changed here, so each label below uses its short key, for
        // example Ack_All rather than Acknowledge_All.
        boolean isDeviceWideScreen = false;

        boolean isAtRoot = true;

        CoreNode locationNode = null;
        if (us != null) {
            locationNode = us.getCurrentLocation();
            // True when the current location's parent has the full path /trees; only then is the
            // system-wide delete link added.
            isAtRoot = locationNode.getParent().getFullPath().equals("/trees");
            Operator oper = us.getOperator();
            // All four privilege checks must pass; holding only some of them yields no bulk action
            // links at all.
            boolean canProcessNonCritical = oper.hasFunctionalPrivilege(207);
            boolean canProcessCritical = oper.hasFunctionalPrivilege(208);
            boolean canDeleteNonCritical = oper.hasFunctionalPrivilege(209);
            boolean canDeleteCritical = oper.hasFunctionalPrivilege(210);
            boolean hasAllPrivs = canProcessNonCritical && canProcessCritical && canDeleteNonCritical && canDeleteCritical;
            // Decimal database id, used as the location parameter of the location-bound action
            // links.
            String locationId = "" + us.getCurrentLocation().getDbid();

            ArrayList menuLinks = new ArrayList();

            OptionLink list = new OptionLink();
            // List and Navigation both encode the current location with an action-set of events or
            // navigation respectively.
            list.setUrl(LocationRequest.encodeLocationUri(us.getCurrentLocation(), "action-set", "events", null, null, null));
            list.setName(pr.lookup("List"));
            menuLinks.add(list);

            OptionLink nav = new OptionLink();
            nav.setUrl(LocationRequest.encodeLocationUri(us.getCurrentLocation(), "action-set", "navigation", null, null, null));
            nav.setName(pr.lookup("Navigation"));
            menuLinks.add(nav);

            if (hasAllPrivs) {
                OptionLink ackAll = new OptionLink();
                // The bulk URLs differ only in type and view. For example, session id 42 at
                // location 17 gives
                // /_common/servlet/eventaction?wbs=42&type=ACK&view=1&startID=0&location=17.
                ackAll.setUrl("/_common/servlet/eventaction?wbs=" + us.getId() + "&type=ACK&view=1&startID=0&location=" + locationId);
                ackAll.setName(pr.lookup(isDeviceWideScreen ? "Acknowledge_All" : "Ack_All"));
                menuLinks.add(ackAll);

                OptionLink delAllClosed = new OptionLink();
                delAllClosed.setUrl("/_common/servlet/eventaction?wbs=" + us.getId() + "&type=CLR&view=1&startID=0&location=" + locationId);
                delAllClosed.setName(pr.lookup(isDeviceWideScreen ? "Delete_All_Closed" : "Del_All_Closed"));
                menuLinks.add(delAllClosed);

                if (isAtRoot) {
                    OptionLink delAllSystem = new OptionLink();
                    // This is the one bulk URL with no location parameter, so it is not tied to
                    // the current location.
                    delAllSystem.setUrl("/_common/servlet/eventaction?wbs=" + us.getId() + "&type=CLR&view=2&startID=0");
                    delAllSystem.setName(pr.lookup(isDeviceWideScreen ? "Delete_All_System" : "Del_All_System"));
                    menuLinks.add(delAllSystem);
                }

                OptionLink delAll = new OptionLink();
                delAll.setUrl("/_common/servlet/eventaction?wbs=" + us.getId() + "&type=CLR&view=0&startID=0&location=" + locationId);
                delAll.setName(pr.lookup(isDeviceWideScreen ? "Delete_All" : "Del_All"));
                menuLinks.add(delAll);
            }

            return menuLinks;

        } else {
            throw new Exception("Could not find user session");
        }
    }
}
