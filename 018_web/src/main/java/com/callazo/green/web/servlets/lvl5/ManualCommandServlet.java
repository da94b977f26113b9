/*
 * Runs a command typed by the user against an optional node and answers with a list of script
 * calls for the browser's main frame. After the browser session is verified, a data session is
 * opened and the node named by id is loaded when one is given. executeAction then looks up a
 * command through the shared generator, retrying once with a "shell " prefix. Results go back as
 * popups, an audit entry records each command that was found, and each path after session
 * verification ends by clearing the navigation busy flag.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.command.AbstractCommand;
import com.callazo.green.web.command.ManualCommandContext;
import com.callazo.green.web.command.ManualCommandGeneratorImpl;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//
// Executes manual commands entered by the user
//
public class ManualCommandServlet extends ServletBase {
    private static final CJTrace trace = new CJTrace(ManualCommandServlet.class);

    /**
     * One generator instance is shared by all requests and passed to each command lookup.
     */
    static ManualCommandGeneratorImpl cmdGenerator = ManualCommandGeneratorImpl.getInstance();

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        WebBrowserSession wbs = null;

        try {
            wbs = WebBrowserSession.verifySession(req);
        } catch (CJInvalidSessionException e) {
            trace.error("no user session found", e);
            // Without a valid session the request ends with no response body.
            return;
        }

        JscriptMsgList list = new JscriptMsgList();
        CoreDataSession session = null;

        try {
            session = CoreDataSession.open(wbs, 1);

            CoreNode node = null;

            String id = req.getParameter("id");
            String action = getInternationalParameter(req, "action");

            // An empty or missing id leaves node null, so the command runs without a node.
            if ((id != null) && (id.length() > 0)) {
                try {
                    node = session.getNode(Long.valueOf(id));
                } catch (CoreNotFoundException ex) {
                    // A node that no longer exists makes the main frame reload its action page;
                    // the early return still runs the finally block, so the data session is
                    // closed.
                    list.addItem(new JscriptSimple("parent.main.reloadActionPage()"));
                    list.addItem(new JscriptSimple("parent.main.setNavBusy(false);"));
                    stdContent(req, resp, wbs, list, null);
                    return;
                }
            }
            executeAction(action, false, session, node, id, wbs, list);

        } catch (CoreDatabaseException ex) {
            if (trace.general)
                trace.error("Cannot get session", ex);
        } catch (CJException e) {
            if (trace.general)
                trace.error("Could not obtain international parameter for action parameter");
        } finally {
            if(session != null)
            {
                session.close();
            }
        }

        list.addItem(new JscriptSimple("parent.main.setNavBusy(false);"));
        stdContent(req, resp, wbs, list, null);
    }

    /**
     * Recurses at most once: for action "foo" the factory first gets "foo"; if nothing is found it
     * gets "shell foo", and if that also finds nothing the user sees Unknown_command with "foo".
     */
    private void executeAction(String action, boolean asShell, CoreDataSession session, CoreNode node, String id,
                               WebBrowserSession wbs, JscriptMsgList list) {
        ManualCommandContext mCtx = new ManualCommandContext(wbs, id, asShell ? "shell " + action : action,
                node, session, list);

        AbstractCommand myCommand = null;

        try
        {
            // A factory exception is treated the same as no command found.
            myCommand = AbstractCommand.commandFactory(cmdGenerator, mCtx);
        }
        catch (Exception excp)
        {
        }

        if (myCommand == null)  // no command found, retry once as a shell command
        {
            if (!asShell)
                executeAction(action, true, session, node, id, wbs, list);
            else {
                PropertyResource langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "main");
                String msg = CJIO.js(langResource.lookup("Unknown_command") + ":\"" + action + "\"");
                list.addItem(new JscriptSimple("parent.main.popup(\"" + msg + "\")"));
            }
        } else {
            // Defaults to the failure text; status 0 means performed and 1 means unknown, so any
            // other status, or an exception, keeps the failure text for the audit log.
            String msg = "Failed to perform " + (asShell ? "shell" : "manual") + " command \"" + action + "\"";

            try {
                int status = myCommand.execute();
                if (status == 0) {
                    msg = "Performed " + (asShell ? "shell" : "manual") + " command \"" + action + "\"";
                }

                if (status == 1)
                {
                    msg = "Unknown command \"" + action + "\"";
                }

            } catch (RuntimeException excp) {
                // Runtime failures go to notifyUserOfError with the stack trace instead of a
                // popup.
                wbs.notifyUserOfError(2000,
                    "Unexpected failure of manual command: " + action + ". \n " + CJIO.traceToString(excp));
            } catch (Exception excp) {
                PropertyResource langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "main");

                // This one message text, compared ignoring case, gets its own localized popup.
                if ("No Arguments for Trend".equalsIgnoreCase(excp.getMessage()))
                {
                    list.addItem(new JscriptSimple("parent.main.popup(\""+ CJIO.js(langResource.lookup("Must_enter_trends")) + "\")"));
                }
                else
                {
                    list.addItem(new JscriptSimple("parent.main.popup(\"" + CJIO.js(langResource.lookup("Command_failed") + ": \"" + action +
                            "\".  " + langResource.lookup("Reason_for_failure") + ": \"" + excp.getMessage() + "\"") + "\")"));
                }
            }
            // Logged for every command that was found, whatever its status or exception;
            // unrecognised commands are not audited.
            AuditLog.logComment(wbs.getOperator(), node, msg, "");
        }
    }


    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
