package com.callazo.green.web.command;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

/**
 * A command typed in the web UI's command line: the whole line (action), split into the command
 * (its first word) and its arguments (the rest, trimmed; empty if none), with the browser session,
 * the location it was typed at, its data session and the list the command adds its script to.
 */
public class ManualCommandContext extends AbstractCommandContext {

    public final WebBrowserSession wbs;
    public final String id;
    public final CoreNode node;
    public final CoreDataSession session;
    public final JscriptMsgList list;
    public String action;
    public String args;

    public ManualCommandContext(WebBrowserSession wbs, String id, String action, CoreNode node,
                                CoreDataSession session, JscriptMsgList list) {
        this.wbs = wbs;
        this.id = id;
        this.node = node;
        this.session = session;
        this.list = list;
        setAction(action);
    }

    /**
     * A copy of the context, to run another command from a command.
     */
    public ManualCommandContext(ManualCommandContext other) {
        this(other.wbs, other.id, other.action, other.node, other.session, other.list);
    }

    public void setAction(String action) {
        this.action = action == null ? "" : action.trim();
        int space = this.action.indexOf(' ');
        args = space < 0 ? "" : this.action.substring(space + 1).trim();
    }

    @Override
    public String getCommand() {
        int space = action.indexOf(' ');
        return space < 0 ? action : action.substring(0, space);
    }

    public String getArgs() {
        return args;
    }
}
