/*
 * Builds and sends a response page for the requesting client. create asks UIDetective for the
 * client's profile and hands small-screen clients to ResponseGeneratorWap, others to the private
 * Lvl5 class. Callers add items to the content list from getList and then call sendContent, or
 * sendHeader, sendBody and sendFooter in that order, since the body writes the list and the footer
 * closes and flushes the page.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.util.wap.ResponseGeneratorWap;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a page built of the items of its content list, in the form the requesting client reads:
 * small-text (WAP) clients get ResponseGeneratorWap, desktop browsers an HTML page whose body
 * starts inside a script element (the first item closes it).
 */
public abstract class AbstractResponseGenerator {

    /**
     * Each subclass must set the list when it is built; Lvl5 does so in its constructor.
     */
    protected AbstractContentList list;

    public AbstractContentList getList() {
        return list;
    }

    public abstract void sendHeader();

    public abstract void sendBody();

    public abstract void sendFooter();

    /**
     * Sends the whole page; the comment goes into the page as an HTML comment where the client
     * reads HTML.
     */
    public abstract void sendContent(String comment);

    public static AbstractResponseGenerator create(HttpServletRequest req, HttpServletResponse resp) {
        ClientProfile profile = UIDetective.interrogate(req);
        // A client without a profile is treated as a desktop HTML browser.
        int handler = profile == null ? ClientProfile.HTMLW3C : profile.getHandlerType();
        if (handler == ClientProfile.WML || handler == ClientProfile.XHTML || handler == ClientProfile.XHTMLMP) {
            return ResponseGeneratorWap.create(req, resp);
        }
        return new Lvl5(resp);
    }

    /**
     * The HTML page of a desktop browser.
     */
    private static class Lvl5 extends AbstractResponseGenerator {
        private static final CJTrace trace = new CJTrace(AbstractResponseGenerator.class);

        private final HttpServletResponse response;
        private PrintWriter out;

        Lvl5(HttpServletResponse response) {
            this.response = response;
            // The items are gathered in a JscriptMsgList, which sendBody writes straight after the
            // opening SCRIPT tag.
            list = new JscriptMsgList();
        }

        private PrintWriter out() throws IOException {
            if (out == null) {
                // The content type and its charset are set before getWriter, because a writer
                // already taken keeps the encoding it was created with; a type a caller set
                // earlier is kept.
                if (response.getContentType() == null) {
                    response.setContentType("text/html; charset=UTF-8");
                }
                // The writer is kept, so the header, comment, body and footer all go through one
                // writer.
                out = response.getWriter();
            }
            return out;
        }

        @Override
        public void sendHeader() {
            try {
                out().println("<HTML><HEAD><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">"
                        + "<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/_common/lvl5/skin/css/login_page_css.jsp\"></HEAD>");
            } catch (IOException e) {
                // A failed write is logged only when general tracing is on and is otherwise
                // dropped; the page is left part-written.
                if (trace.general) trace.error("Failed to send the page header", e);
            }
        }

        @Override
        public void sendBody() {
            try {
                out().println("<BODY><SCRIPT LANGUAGE=\"JavaScript\">");
                // The first item the list writes has to close the SCRIPT element opened above.
                list.write(out());
            } catch (IOException e) {
                if (trace.general) trace.error("Failed to send the page body", e);
            }
        }

        @Override
        public void sendFooter() {
            try {
                out().println("</BODY></HTML>");
                // The flush pushes the finished page to the client.
                out().flush();
            } catch (IOException e) {
                if (trace.general) trace.error("Failed to send the page footer", e);
            }
        }

        @Override
        public void sendContent(String comment) {
            sendHeader();
            // A null or empty comment adds nothing to the page.
            if (comment != null && comment.length() > 0) {
                try {
                    // A "--" inside an HTML comment is not allowed there, so each one is split:
                    // "a--b" is sent as "<!-- a- -b -->".
                    out().println("<!-- " + comment.replace("--", "- -") + " -->");
                } catch (IOException e) {
                    if (trace.general) trace.error("Failed to send the page", e);
                }
            }
            sendBody();
            sendFooter();
        }
    }
}
