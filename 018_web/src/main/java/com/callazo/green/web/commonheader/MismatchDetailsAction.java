/*
 * Builds a popup of mismatch rows for one device address as an HTML table with Detail, Database
 * and Device columns. execute wraps the table in a page with a title and stylesheet link, then
 * returns a JavaScript call to top.popupHTML with the page text passed through CJIO.js.
 * createMessageHtml can also be called alone to get just the fragment. Rows whose values differ
 * get the alarmText class on their label.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.discovery.DeviceAddress;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;

import java.util.List;

    public class MismatchDetailsAction implements FollowUpAction
    {
        private static final CJTrace trace = new CJTrace(MismatchDetailsAction.class);
        MismatchDetailsAction virtual;
        UserSession us;
        List<Mismatch> data;
        DeviceAddress address;
        CoreNode location;

        /**
         * Keeps the given list itself, so changes made to it later show up in the next render.
         */
        public MismatchDetailsAction(UserSession us, CoreNode location, DeviceAddress address, List<Mismatch> data) {
            this.us = us;
            this.data = data;
            this.address = address;
            this.location = location;
        }

        @Override
        public String execute() {
            if (trace.verbose) {
                trace.info("Executing MismatchDetailsAction action: New Core Details will appear on page");
            }

            PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
            StringBuilder sb = new StringBuilder();
            sb.append("<HTML><title>").append(pr.lookup("Details")).append("</title>");
            sb.append("<LINK ID=\"ctrlStyles\" REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/includes/properties_controlstyles_css.jsp\">");
            sb.append(createMessageHtml());
            sb.append("</HTML>");


            // The result is a JavaScript statement, not HTML; CJIO.js is applied to the whole page
            // text before it goes inside the single-quoted argument.
            return "top.popupHTML('" + CJIO.js(sb.toString()) +"' )" ;
        }

        public String createMessageHtml() {
            PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
            StringBuilder sb = new StringBuilder();
            sb.append("<div class=\"normHeader\">");

            // Fallback heading of Device plus network:instance, kept when findMyDevice throws
            // CoreNotFoundException because no device is found for the location.
            String description = pr.lookup("Device")+ " " + address.getNetwork()+":"+address.getInstance();
            try
            {
                description = escapeHtml(location.findMyDevice().getDisplayPath())+" / "+escapeHtml(location.getDisplayName());
            }
            catch(CoreNotFoundException ignored) {
            }
            sb.append(description);

            sb.append("</div><br><table cellpadding=0 cellspacing=0>");
            sb.append("<tr style=\"font-size:20px; font-weight:bold;\">");
            sb.append("<td nowrap class=\"normTextBold\" style=\"padding-left:10px; padding-right:5px; text-align:right\">").append(pr.lookup("Detail")).append("</td>");
            sb.append("<td nowrap class=\"normTextBold\" style=\"padding-left:5px\">").append(pr.lookup("Database")).append("</td>");
            sb.append("<td nowrap class=\"normTextBold\" style=\"padding-left:5px;\">").append(pr.lookup("Device"))
               .append("</td>");

            // A SPACER item renders nothing itself, since buildRow skips rows whose server and
            // field are both empty. A row of non-breaking spaces is therefore added after it to
            // give a visible blank line.
            for(Mismatch mismatch : data )
            {
                buildRow( mismatch, sb);
                if ( mismatch == Mismatch.SPACER ) {
                    buildRow(new Mismatch("\u00a0", "\u00a0","\u00a0"), sb);
                }
            }
            sb.append("</table>");

            return sb.toString();
        }

        /**
         * Appends one three-cell row to sb and returns the same builder. Rows with both values
         * empty are skipped. Labels of differing rows get alarmText and the rest get normText, and
         * every value goes through escapeHtml.
         */
        StringBuilder buildRow(Mismatch mismatch, StringBuilder sb) {
            if ("".equals(mismatch.server) && "".equals(mismatch.field))
                return sb;
            String labelStyle = "";
            if ( mismatch.different )
                labelStyle = "class=\"alarmText\" style=\"padding-left:10px; padding-right:5px; text-align:right;\"";
             else
                labelStyle = "class=\"normText\" style=\"padding-left:10px; padding-right:5px; text-align:right;\"";
            String valueStyle = "class=\"normText\" style=\"padding-left:5px;\"";
             sb.append("<tr><td nowrap ").append(labelStyle).append(">").append(escapeHtml(mismatch.label)).append("</td><td nowrap ").append(valueStyle).append(">").append(escapeHtml(mismatch.server)).append("</td><td nowrap ").append(valueStyle).append(">").append(escapeHtml(mismatch.field)).append("</td></tr>");
            return sb;
        }

        /**
         * Replaces the five HTML-special characters with entities, e.g. a<b & "c" becomes a&lt;b
         * &amp; &quot;c&quot;; null returns null.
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
