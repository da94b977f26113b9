/*
 * Chooses the SAX rendering handler for a client from the handler type number in its
 * ClientProfile. getInstance creates one shared factory instance lazily. getHandler builds a fresh
 * handler on each call and passes it the session, profile, writer, response and request unchanged.
 */
package com.callazo.green.web.portable.handlers;

import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.portable.UnsupportedUIException;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CjvRenderingHandlerFactory
{

    private static CjvRenderingHandlerFactory factory = null;

    private CjvRenderingHandlerFactory()
    {
    }

    public static CjvRenderingHandlerFactory getInstance()
    {
        if(factory == null)
            factory = new CjvRenderingHandlerFactory();
        return factory;
    }

    public SAXHandlerBase getHandler(SmallTextUserSession user, ClientProfile clientProfile,
        PrintWriter writer, HttpServletResponse response, HttpServletRequest request)
        throws UnsupportedUIException, IOException
    {
        // Type 0 yields the WML handler, 1 the plain XHTML handler and 2 the mobile-profile XHTML
        // handler. Any other number raises UnsupportedUIException, which carries the session's UI
        // type string rather than the number.
        int ui = clientProfile.getHandlerType();

        switch(ui)
        {
            case 0:
                return new WMLHandler(user, clientProfile, writer, response, request);
            case 1:
                return new XHTMLHandler(user, clientProfile, writer, response, request);
            case 2:
                return new XHTMLMPHandler(user, clientProfile, writer, response, request);
            default:
                throw new UnsupportedUIException(user.getUITypeString());
        }
    }
}
