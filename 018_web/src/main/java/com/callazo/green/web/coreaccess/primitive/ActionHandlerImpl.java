package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

/**
 * The actions of a browser session: "navigated" marks that the user moved on the page (as a
 * submit does). Another action is traced and answered with no script.
 */
public class ActionHandlerImpl implements ActionHandler {
    private static final CJTrace trace = new CJTrace(ActionHandlerImpl.class);

    public JscriptMsgList processAction(SessionRequest req, WebBrowserSession wbs) {
        JscriptMsgList list = new JscriptMsgList();
        String action = req.getAction();
        if ("navigated".equals(action)) {
            wbs.navigated();
        } else {
            trace.error("Unknown session action: " + action);
        }
        return list;
    }
}
