package com.callazo.green.web.portable.handlers;

import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a view for XHTML Mobile Profile clients: the XHTML page, sent as XHTML MP.
 */
public class XHTMLMPHandler extends XHTMLHandler
{
    XHTMLMPHandler(SmallTextUserSession user, ClientProfile clientProfile, PrintWriter writer,
        HttpServletResponse response, HttpServletRequest request)
    {
        super(user, clientProfile, writer, response, request);
    }

    public String getContentType()
    {
        return "application/vnd.wap.xhtml+xml";
    }
}
