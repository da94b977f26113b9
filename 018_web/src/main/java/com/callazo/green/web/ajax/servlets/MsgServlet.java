/*
 * Receives client message bundles over HTTP and hands them to MessageOverlord, which reads the
 * request body and writes the XML reply. doGet and doPost both end in the same handler, which
 * accepts only POST and first checks the browser session. At startup init loads the registrant
 * class mapping and calls a static no-argument initialize method on every listed class that has
 * one.
 */
package com.callazo.green.web.ajax.servlets;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.MessageBundleInstantiationException;
import com.callazo.green.web.ajax.MessageRegistrantCreationException;
import com.callazo.green.web.ajax.envelope.MessageBundle;
import com.callazo.green.web.ajax.foundation.MessageOverlord;
import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class represents the servlet that intercepts the incoming messages from the client side in our new messaging
 * framework.
 *
 */
public class MsgServlet extends HttpServlet {
    private static final CJTrace trace = new CJTrace(MsgServlet.class);

    /**
     * The content type is set before any check, so even refused or failed requests answer as UTF-8
     * XML, though with an empty body.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        //Only POST requests are processed; any other method is refused

        resp.setContentType("text/xml; charset=UTF-8");

        if (request.getMethod().equalsIgnoreCase("post")) {
            //Perform session validation
            WebBrowserSession wbs;
            try{
                wbs = WebBrowserSession.verifySession(request);
            } catch (CJInvalidSessionException e){
                // The body is parsed here only so the trace can name the realm; the request then
                // ends with no reply content.
                try {
                    MessageBundle message = new MessageBundle(request.getInputStream());
                    trace.error("Webrowser session (" + request.getParameter("wbs") + ") is null for realm: " + message.getRealmId());
                }catch (MessageBundleInstantiationException ex){
                    trace.error("Webrowser session (" + request.getParameter("wbs") + ") is null");
                }
                return;
            }

            //Process the incoming bundle
            try {
                // Because the invalid-session branch returns, the body stream is read here only
                // for requests with a verified session.
                MessageOverlord messageBundleProcessor = new MessageOverlord(request.getInputStream(), resp.getWriter(), wbs);
                messageBundleProcessor.processBundle();
            } catch (Exception anyException) {
                // A processing failure is traced and swallowed, so the client gets whatever was
                // written before it.
                trace.error("Incoming message bundle could not be processed:",anyException);
            }
        } else {
            trace.error("Messaging servlet called with a HTTP GET - this is not supported");
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        //POST requests are handled by doGet
        doGet(req, resp);
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        //For each entry in the registrant collection, call the initialize() method
        try {
            // If the registrant properties cannot be loaded, UnavailableException tells the
            // container this servlet cannot serve requests.
            MessageRealm.loadRegistrantProperties();
        } catch (MessageRegistrantCreationException e) {
            throw new UnavailableException(e.getMessage());
        }
        Properties registrants = MessageRealm.getClassMapping();
        // Each mapping value is a fully qualified registrant class name.
        Enumeration regEnum = registrants.elements();
        Object nextRegistrant;
        while (regEnum.hasMoreElements()) {
            nextRegistrant = regEnum.nextElement();
            try {
                Class registrantClass = Class.forName((String)nextRegistrant);
                Method meth = registrantClass.getMethod("initialize", null);
                // initialize is expected to be static: the Class object is passed as the receiver,
                // which reflection ignores for static methods.
                meth.invoke(registrantClass);
            } catch (ClassNotFoundException e) {
                // A failure for one registrant is traced and the loop goes on with the next.
                trace.error("Message registrant class could not be found: " + nextRegistrant, e);
            } catch (NoSuchMethodException ignored) {
                // a registrant needs no initialize method
            } catch (IllegalAccessException e) {
                trace.error("Message registrant initialize method is not accessible: " + nextRegistrant, e);
            } catch (InvocationTargetException e) {
                trace.error("Message registrant initialize failed: " + nextRegistrant, e);
            }
        }
    }
}
