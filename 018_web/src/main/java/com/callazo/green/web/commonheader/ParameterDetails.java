/*
 * Builds a popup listing differences between field and database parameter values for one location,
 * as an HTML table with Expression, Database and Device columns. execute wraps the fragment from
 * createMessageHtml in a full page with a head, title and stylesheet. It then returns a
 * top.popupHTML JavaScript call with the page text run through CJIO.js. The rows come from the
 * Mismatch list given to the constructor.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.List;

public class ParameterDetails implements FollowUpAction {
    private static final CJTrace trace = new CJTrace(ParameterDetails.class);

    UserSession us;
    CoreNode location;
    List<Mismatch> mismatches;

    /**
     * Starts with an empty list, so the table then has only its heading row.
     */
    public ParameterDetails(UserSession us, CoreEquipmentNode location) {
        this.us = us;
        this.location = location;
        mismatches = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, so later additions to it appear in the popup.
     */
    public ParameterDetails(UserSession us, CoreNode location, List<Mismatch> mismatches) {
        this.us = us;
        this.location = location;
        this.mismatches = mismatches;
    }

    @Override
    public String execute() {
        if (trace.verbose) {
            trace.info("In execute() for ParameterDetails");
        }

        PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
        StringBuilder msg = new StringBuilder();
        msg.append("<HTML><head><title>").append(pr.lookup("Details")).append("</title>");
        msg.append("<LINK ID=\"ctrlStyles\" REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/includes/properties_controlstyles_css.jsp\">");

        msg.append("</head><BODY>");
        msg.append(createMessageHtml());
        msg.append("</BODY></HTML>");

        // Returns script text for a popup, not the HTML itself.
        return "top.popupHTML('" + CJIO.js(msg.toString()) + "' )";

    }

    public String createMessageHtml() {
        PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
        StringBuilder msg = new StringBuilder();
        msg.append("<div style=\"padding-left:20px;padding-right:20px\">");

        msg.append("<div class=\"normText\">");
        // The default heading uses the parent's display path. For locations in category 8192 the
        // device's display path is tried instead, and when no device is found the parent form
        // stays.
        String description = location.getParent().getDisplayPath() + " / " + location.getDisplayName();
        if (location.isInCategory(8192)) {
            try {
                description = location.findMyDevice().getDisplayPath() + " / " + location.getDisplayName();
            } catch (CoreNotFoundException e) {
                // keep the parent-based description
            }
        }
        msg.append(pr.lookup("Differences_between_field_and_database_values_for")).append(" ").append(escapeHtml(description)).
                append(":");
        msg.append("</div>");

        msg.append("<br><table class=\"DataTable\" cellpadding=0 cellspacing=0 >\r\n");
        msg.append("<tr><th>").append(pr.lookup("Expression")).append("</th>");
        msg.append("<th>").append(pr.lookup("Database")).append("</th>");
        msg.append("<th>").append(pr.lookup("Device")).append("</th></tr>");
        // Unlike buildRow in MismatchDetailsAction, no row is skipped here. SPACER becomes a row
        // of non-breaking spaces, every other entry prints as given, and differing values get no
        // highlight.
        for (Mismatch mismatch : mismatches) {
            if ( mismatch == Mismatch.SPACER )
                mismatch = new Mismatch("\u00a0", "\u00a0","\u00a0");
            msg.append("<tr><td>").append(escapeHtml(mismatch.label)).append("</td>").
                    append("<td>").append(escapeHtml(mismatch.server)).append("</td>").
                    append("<td>").append(escapeHtml(mismatch.field)).append("</td></tr>");
        }
        msg.append("</table>");

        msg.append("</div>");
        return msg.toString();
    }

    /**
     * Same entity replacement as in MismatchDetailsAction: <, >, &, double and single quotes
     * become entities, and null returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
