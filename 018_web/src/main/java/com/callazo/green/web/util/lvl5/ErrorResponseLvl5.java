/*
 * Produces the response for a failed request from the state held in an ErrorContext. sendResponse
 * takes one of two paths. A JSP exception is reported to the user's session, or pushed on a shared
 * stack when there is no session, and no page is written. Otherwise the private helpers append
 * HTML and script fragments to the generator's content list in a fixed order and then send it. A
 * page-level JavaScript variable, clipboardText, is declared in startTable, and every summary line
 * and section appends to it so the copy button can copy the whole report. For that reason
 * startTable must run first and endTable last.
 */
package com.callazo.green.web.util.lvl5;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AbstractContentList;
import com.callazo.green.web.util.AbstractErrorResponse;
import com.callazo.green.web.util.ErrorContext;
import com.callazo.green.web.util.FontFamilyGenerator;

import javax.servlet.ServletException;

public class ErrorResponseLvl5 extends AbstractErrorResponse {
    /**
     * Used only to log the shared-stack fallback, and only when its general flag is set.
     */
    private static final CJTrace trace = new CJTrace(ErrorResponseLvl5.class);

    public ErrorResponseLvl5(ErrorContext errorContext) {
        super(errorContext);
    }

    /**
     * Returns "" when there is no exception. A ServletException with a root cause gets a separator
     * line and the root cause's own trace appended after its own trace.
     */
    private String getStackTraceString() {
        String traceString = "";
        if (errorContext.getException() != null) {
            traceString = CJIO.traceToString(errorContext.getException());
            if (errorContext.getException() instanceof ServletException) {
                ServletException servletEx = (ServletException) errorContext.getException();
                if (servletEx.getRootCause() != null) {
                    traceString += "\r\n----- Root Cause -----\r\n";
                    traceString += CJIO.traceToString(servletEx.getRootCause());
                }
            }
        }
        return traceString;
    }

    @Override
    public void sendResponse() {

        new FontFamilyGenerator(UIDetective.checkForUnicodeFont(errorContext.getRequest()))
                .getStandardFontFamily();

        // A JSP exception takes precedence over everything else; in this branch nothing is added
        // to the content list and sendContent is never called.
        if (errorContext.getJspException() != null) {
            UserSession session = errorContext.getSession();
            // With a session, the JSP exception's trace is delimiter-encoded and sent with code
            // 3002. Without one, the whole context is pushed instead, and the failure to find a
            // session is logged.
            if (session != null) {
                
                // send error message to user session.
                session.notifyUserOfError(3002, CJIO.encodeDelimiters(CJIO.traceToString(errorContext.getJspException())));
            } else {

                // push error message onto the shared stack...
                errorContext.push();
                if (trace.general) {
                    trace.error("Had to push error message on shared stack, couldn't find session");
                }
            }
        } else {
            // The calls below must keep this order, because endTable closes the tags that
            // startTable opens and every fragment in between is written inside them.
            AbstractContentList list = errorContext.getGenerator().getList();
            startTable(list);
            createTitle(list);
            createVisibleErrorMessage(list);
            // Each section is added only when its data exists. The ids "ema", "xma" and "sta" must
            // stay distinct, since each names a textarea and, with "b" appended, its toggle icon.
            if (errorContext.getErrorMessage() != null) {
                createErrorSection("ema", "Error Message", errorContext.getErrorMessage(), list);
            }
            if (errorContext.getException() != null) {
                createErrorSection("xma", "Exception Message", errorContext.getException().getMessage(), list);
                createErrorSection("sta", "Stack Trace", getStackTraceString(), list);
            }
            createClipboardButton(list);
            endTable(list);
            errorContext.getGenerator().sendContent("");
        }

    }

    /**
     * Sets clipboardText to an empty string for the later fragments to append to. revealActionPane
     * is called only if the top window defines it.
     */
    private void startTable(AbstractContentList list) {
        list.addItem(new JscriptSimple(
                "if(top.revealActionPane){ top.revealActionPane();} var clipboardText =\"\";</SCRIPT>"));

        list.addItem(new JscriptSimple("<DIV ID=\"cjOuter\" style=\"padding:10px\"><TABLE WIDTH=100% HEIGHT=100%><TR><TD style=\"vertical-align:top;\""));
    }

    private void createTitle(AbstractContentList list){
        list.addItem(new JscriptSimple("<DIV ALIGN=\"CENTER\" style=\"vertical-align:top;\">"));
        list.addItem(new JscriptSimple("<div class=\"stdTitle\">Error</div>"));
        list.addItem(new JscriptSimple("</DIV><BR>"));
    }

    /**
     * Writes a header line, then up to three bold summary lines. Each summary line is also
     * appended to clipboardText with a trailing CRLF, so the copied text follows the on-page
     * order.
     */
    private void createVisibleErrorMessage(AbstractContentList list) {
        // main title message...
        list.addItem(new JscriptSimple("<DIV class=\"normHeader\">" +
                getEndUserErrorMsgString(errorContext.getStatusCode(), CJIO.html(errorContext.getRequestUri()), errorContext.getException())
                + "</DIV>"));
        list.addItem(new JscriptSimple("<BR><div class=\"Section-divider-notext\">&nbsp;</div><BR>"));

        // request URI
        String locationUri = "unknown URI";
        // Falls back to "unknown URI" so the Source URI line is always written.
        if (errorContext.getRequestUri() != null) {
            locationUri = errorContext.getRequestUri();
        }
        String formattedMsg = CJIO.html("Source URI : [" + locationUri + "]");
        list.addItem(new JscriptSimple("<SPAN class=\"normTextBold\">" + CJIO.html(formattedMsg) + "</SPAN><BR>"));
        list.addItem(new JscriptSimple("<SCRIPT>clipboardText +='" + CJIO.js(formattedMsg + "\r\n") + "';</SCRIPT>"));

        // exception class
        if (errorContext.getException() != null) {
            formattedMsg = "Exception Class : [" + errorContext.getExceptionClass().toString() + "]";
            list.addItem(new JscriptSimple("<SPAN class=\"normTextBold\">" + CJIO.html(formattedMsg) + "</SPAN><BR>"));
            list.addItem(new JscriptSimple("<SCRIPT>clipboardText +='" + CJIO.js(formattedMsg + "\r\n") + "';</SCRIPT>"));
        }

        // error code
        if (errorContext.getStatusCode() != null) {
            // A status of 404, for example, gives "HTTP Error (404) : [" followed by
            // getErrorCodeString's text and "]". The extra BR after this script adds spacing
            // before the sections.
            formattedMsg = "HTTP Error (" + errorContext.getStatusCode().toString() + ") : [" +
                    getErrorCodeString(errorContext.getStatusCode()) + "]";
            list.addItem(new JscriptSimple("<SPAN class=\"normTextBold\">" + CJIO.html(formattedMsg) + "</SPAN><BR>"));
            list.addItem(new JscriptSimple("<SCRIPT>clipboardText +='" + CJIO.js(formattedMsg + "\r\n") + "';</SCRIPT><BR>"));
        }
    }

    /**
     * A null text becomes "". Clicking the header table calls textAreaHandler with the textarea id
     * and the icon id (id plus "b"). The read-only textarea starts hidden, holds the HTML-escaped
     * text, and the title and text are also appended to clipboardText.
     */
    private void createErrorSection(String id, String title, String text, AbstractContentList list) {
        if (text == null) {
            text = "";
        }

        list.addItem(new JscriptSimple("<table onClick=\"textAreaHandler('" + id + "', '" + id + "b')\"  " +
                "class=\"Section-expandable-header\"><tr>"));

        list.addItem(new JscriptSimple("<td class=\"Section-expandable-icon\" style=\"width:16px;\">" +
                "<IMG ID='" + id + "b' src='/_common/lvl5/skin/graphics/properties/expandablecollapsed.png'></td>" +
                "<td class=\"Section-expandable-text\">" + title + "</td>"));

        list.addItem(new JscriptSimple("</tr></table>"));

        list.addItem(new JscriptSimple("<TEXTAREA ID='" + id + "' READONLY WRAP=\"OFF\" ROWS=\"10\" COLS=\"120\" class=\"ControlTextArea-WidgetTextArea-base ControlTextArea-WidgetTextArea-writable\" style=\"display:none;\">"));
        list.addItem(new JscriptSimple(CJIO.html(text)));
        list.addItem(new JscriptSimple("</TEXTAREA>"));
        // add the section to the clipboard
        list.addItem(new JscriptSimple("<SCRIPT>clipboardText +='" + CJIO.js(title + " : \r\n" + CJIO.js(text) + "\r\n") + "';</SCRIPT>"));
    }

    /**
     * The button reads clipboardText when it is clicked, so the copy includes every line and
     * section appended before it. The three script includes follow the button in the page.
     */
    private void createClipboardButton(AbstractContentList list) {

        String buttonText = "Copy to Clipboard";

        list.addItem(new JscriptSimple(
                "<BR><INPUT  TYPE=\"button\" NAME=\"CopyButton\" value=\"" + buttonText + "\" " +
                        "onClick=\"copyToClipboardHandler(clipboardText);\"><BR>"));

        list.addItem(new JscriptSimple("<SCRIPT LANGUAGE=\"JavaScript\" src=\"/_common/lvl5/util/browserapi.js\"></SCRIPT>"));
        list.addItem(new JscriptSimple("<SCRIPT LANGUAGE=\"JavaScript\" src=\"/_common/lvl5/util/copyclipboard.js\"></SCRIPT>"));
        list.addItem(new JscriptSimple("<SCRIPT LANGUAGE=\"JavaScript\" src=\"/_common/lvl5/util/errorhandler.js\"></SCRIPT>"));

    }

    /**
     * Closes the TD, TR, TABLE and the cjOuter DIV opened by startTable.
     */
    private void endTable(AbstractContentList list) {
        list.addItem(new JscriptSimple("</TD></TR></TABLE></DIV>"));
    }
}
