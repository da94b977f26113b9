/*
 * Runs one action, chosen by the connection_action parameter, on the connection named by
 * connection_name. The actions are start, stop, disconnect all sessions, or show the user list in
 * a browser popup. Nothing happens when the connection is not found, the action is missing, or the
 * action is not one of these four. Failures are traced and reported to the user as error 4024.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.Collection;
import java.util.Iterator;

public class Connections
        extends AbstractCommand {
    private final static CJTrace trace = new CJTrace(Connections.class);

    public void execute() {
        String connRef = request.getParameter("connection_name");
        Connection connection = ConnectionManager.getConnection(connRef);
        // The name is kept apart from the connection so the error messages can use it; it stays
        // null for an unknown connection.
        String connectionName = connection != null ? connection.getName() : null;
        String connectionAction = request.getParameter("connection_action");
        try {
            // start is checked outside the chain below. None of the other three names equals
            // start, so at most one action runs per request.
            if (connection != null && connectionAction != null &&
                    (connectionAction.equals("start"))) {
                connection.start(false);
                if (trace.general)
                    trace.info("Started connection: " + connectionName);
            }
            if (connection != null && connectionAction != null) {
                if (connectionAction.equals("stop")) {
                    connection.stop(0);
                    if (trace.general)
                        trace.info("Stopped connection: " + connectionName);
                } else
                if (connectionAction.equals("disconnect")) {
                    connection.disconnectAll();

                    if (trace.general)
                        trace.info("disconnected all connections for: " + connectionName);
                } else
                if (connectionAction.equals("showuserlist")) {
                    // Each user goes on its own line after \n\r. CJIO.js escapes the whole text
                    // before it is placed inside the single-quoted popup argument.
                    StringBuffer listOfUsers = new StringBuffer("Users on this connection: ");
                    Collection users = connection.getSessions();

                    for (Iterator iter = users.iterator(); iter.hasNext();) {
                        ConnectionSession cs = (ConnectionSession)iter.next();
                        listOfUsers.append("\n\r   " + cs.getUser().toString());
                    }
                    if (trace.general)
                        trace.info("showing all users using connection: " + connectionName);
                    jScriptMessageList.addItem(new JscriptSimple("top.popup('" + CJIO.js(listOfUsers.toString()) + "' )"));
                }
            }
        } catch (CJRuntimeException ex) {
            // The verb is built by appending ing to the action, so start gives Failure when
            // starting connection. Both catch blocks log and report in the same way.
            trace.error("Failure when " + connectionAction + "ing connection " + connectionName, ex);
            webBrowserSession.notifyUserOfError(4024, "Failure when " + connectionAction + "ing connection \"" + connectionName + "\" - " + ex.getMessage());
        } catch (CJException ex) {
            trace.error("Failure when " + connectionAction + "ing connection " + connectionName, ex);
            webBrowserSession.notifyUserOfError(4024, "Failure when " + connectionAction + "ing connection \"" + connectionName + "\" - " + ex.getMessage());
        }
    }
}
