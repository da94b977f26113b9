package com.callazo.green.web.servlets.lvl5.commands;

/**
 * Tells the user a message of the page's (the request's "errornum" and "msg") through the
 * session's error manager, as the server's own messages are told.
 */
public class NotifyUser extends AbstractCommand
{
    public void execute()
    {
        int errorNumber;
        try
        {
            errorNumber = Integer.parseInt(request.getParameter("errornum"));
        }
        catch (NumberFormatException e)
        {
            errorNumber = 2000;
        }
        String msg = request.getParameter("msg");
        webBrowserSession.notifyUser(errorNumber, msg == null ? "" : msg);
    }
}
