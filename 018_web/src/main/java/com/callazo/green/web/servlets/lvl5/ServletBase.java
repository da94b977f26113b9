package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the servlets of the desktop ("lvl5") web UI. The servlets answer with a page, a file or
 * plain text of their own, so the standard header and footer are empty and the standard content
 * is a blank page.
 */
public class ServletBase extends AbstractServletBase {
    /**
     * Redirects to the desktop UI's failure page showing the given messages (keys of the UI's
     * texts; null for none).
     */
    public static void redirectToErrorPageFromCurrent(HttpServletRequest req, HttpServletResponse resp, String lang,
            String messageKey1, String messageKey2, String messageKey3) throws IOException {
        redirectToErrorPageFromCurrent(req, resp, lang, "lvl5", messageKey1, messageKey2, messageKey3);
    }

    /** Marks the answer as already expired, so that browsers and proxies fetch it anew each time. */
    protected void addExpiration(HttpServletResponse resp) {
        resp.setDateHeader("Expires", 0);
    }

    @Override
    protected void stdHeader(PrintWriter writer, UserSession pSession) {
    }

    @Override
    protected void stdFooter(PrintWriter writer) {
    }

    @Override
    protected void stdContent(HttpServletRequest pRequest, HttpServletResponse pResponse, UserSession us, String title) throws IOException {
        pResponse.setContentType("text/html; charset=UTF-8");
        PrintWriter writer = pResponse.getWriter();
        writer.print("<html><head><title>");
        writer.print(title == null ? "" : title.replace("&", "&amp;").replace("<", "&lt;"));
        writer.println("</title></head><body>");
        stdHeader(writer, us);
        stdFooter(writer);
        writer.println("</body></html>");
    }

    /**
     * The standard page with the script of the list, run in the frame the request came from.
     */
    protected void stdContent(HttpServletRequest pRequest, HttpServletResponse pResponse, UserSession us,
            JscriptMsgList list, String title) throws IOException {
        pResponse.setContentType("text/html; charset=UTF-8");
        PrintWriter writer = pResponse.getWriter();
        writer.print("<html><head><title>");
        writer.print(title == null ? "" : title.replace("&", "&amp;").replace("<", "&lt;"));
        writer.println("</title></head><body>");
        stdHeader(writer, us);
        if (list != null) {
            writer.println("<script type=\"text/javascript\">");
            list.write(writer);
            writer.println("</script>");
        }
        stdFooter(writer);
        writer.println("</body></html>");
    }
}
