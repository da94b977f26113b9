package com.callazo.green.web.portable;

import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for the portable UI servlets. GET and POST are both routed to handleRequest.
 */
public abstract class AbstractServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    protected abstract void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    protected SmallTextUserSession getUpdatedUserSession(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        SmallTextUserSession us = SmallTextUserSession.verifySession(request, response);
        if (us != null)
            us.updateBinders();
        return us;
    }

    /**
     * Generates the beginning of the url to forward to a specific page base on client profile.
     * It creates the base up to the files. since it may be just the file, or a subfolder of files
     *
     * @param clientProfile the client profile to use as the basis of the url.
     * @param url the string buffer that becomes the url. it appends to anything already in the buffer.
     * @return the handler type that determined the url.
     * @throws UnsupportedUIException when the client profile has an unknown handler type.
     */
    protected int appendForwardUrlStart(ClientProfile clientProfile, StringBuffer url) throws UnsupportedUIException
    {
        // all forwarding must occur to the portable area of the wap ui.
        url.append("/_common/wap/");
        //adding on the file from the handler type
        int handler = clientProfile.getHandlerType();
        // Handler types 0, 1 and 2 select the wml, xhtml and xhtmlmp directories, so type 1
        // appends "/_common/wap/xhtml/". Any other value throws before the trailing slash is
        // added, which leaves the buffer partly written.
        switch (handler)
        {
            case 0:
                url.append("wml");
                break;
            case 1:
                url.append("xhtml");
                break;
            case 2:
                url.append("xhtmlmp");
                break;
            default:
                throw new UnsupportedUIException("Invalid handler " + handler + " found");
        }
        // adding a dir. All jsps in that dir will be in the same style
        url.append("/");
        return handler;
    }

    /**
     * Adds "system/" after the normal start, for example "/_common/wap/xhtml/system/".
     */
    protected int appendForwardSystemUrlStart(ClientProfile clientProfile, StringBuffer url) throws UnsupportedUIException
    {
        int handler = appendForwardUrlStart(clientProfile, url);
        url.append("system/");
        return handler;
    }
}
