package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ui.UserSession;

/**
 * A popup with the text of an error (a header button whose work failed, or the details of a
 * device in error).
 */
public class ErrorDetails implements FollowUpAction {
    UserSession us;
    String message;

    public ErrorDetails(UserSession us, String message) {
        this.us = us;
        this.message = message;
    }

    @Override
    public String execute() {
        PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
        StringBuilder sb = new StringBuilder();
        sb.append("<HTML><title>").append(pr.lookup("Details")).append("</title>");
        sb.append("<LINK ID=\"ctrlStyles\" REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/includes/properties_controlstyles_css.jsp\">");
        sb.append("<div class=\"normText\" style=\"padding-left:20px;padding-right:20px\">")
                .append(CJIO.html(message == null ? "" : message)).append("</div>");
        sb.append("</HTML>");
        return "top.popupHTML('" + CJIO.js(sb.toString()) + "' )";
    }
}
