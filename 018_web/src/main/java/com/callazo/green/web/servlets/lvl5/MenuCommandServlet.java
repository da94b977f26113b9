package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.servlets.lvl5.commands.AbstractCommand;
import com.callazo.green.web.servlets.lvl5.commands.Command;
import com.callazo.green.web.servlets.lvl5.commands.CommandFactory;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs a command of the web UI's menus: "cmd" names it as CommandFactory knows it, the other
 * parameters are the command's own ("id" the node it acts on, ...). The answer is the script of
 * the command's messages, run in the page's hidden frame.
 */
public class MenuCommandServlet extends ServletBase {
    private static final CJTrace trace = new CJTrace(MenuCommandServlet.class);

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        WebBrowserSession wbs;
        try {
            wbs = WebBrowserSession.verifySession(req);
        } catch (CJInvalidSessionException e) {
            trace.error("no user session found", e);
            return;
        }

        JscriptMsgList list = new JscriptMsgList();
        String name = req.getParameter("cmd");
        try {
            Command command = new CommandFactory().getCommand(name);
            if (command instanceof AbstractCommand)
                ((AbstractCommand) command).setContext(wbs, req, list);
            command.execute();
        } catch (CJException e) {
            list.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(e.getMessage() + ": \"" + name + "\"") + "\")"));
        }
        stdContent(req, resp, wbs, list, null);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
