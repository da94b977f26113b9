package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

/**
 * Runs the actions pages ask of their browser session.
 */
public interface ActionHandler {

    /**
     * @return the script the page runs after the action
     */
    JscriptMsgList processAction(SessionRequest req, WebBrowserSession wbs);
}
