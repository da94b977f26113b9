package com.callazo.green.web.servlets.lvl5.commands;

/**
 * Logs an error the page's script met (the request's "msg", "url" and "line") in the session's
 * error log, without telling the user.
 */
public class LogSystemError extends AbstractCommand
{
    public void execute()
    {
        String text = "Web UI error: " + request.getParameter("msg") + " at " + request.getParameter("url") + ":" + request.getParameter("line");
        webBrowserSession.logError(2000, text, false);
    }
}
