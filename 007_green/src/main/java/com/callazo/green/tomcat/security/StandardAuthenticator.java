/*
 * A form authenticator whose login page is the root context's "/~index" resource instead of the
 * configured login page. It marks the request with FORWARDED_ATTRIBUTE so the target can tell it
 * was reached by this forward. Duplicate-login and error-page handling come from
 * CJFormAuthenticator.
 */
package com.callazo.green.tomcat.security;

import com.callazo.green.webserver.TomcatServerSingleton;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.LoginConfig;

public class StandardAuthenticator extends CJFormAuthenticator {
    public static final String FORWARDED_ATTRIBUTE = "com.callazo.standardauthenticator.forwarded";

    @Override
    protected void forwardToLoginPage(Request request, HttpServletResponse response, LoginConfig config) throws IOException {
        // The dispatcher comes from the root context, so every context using this authenticator
        // shows the same login resource.
        StandardContext rootContext = TomcatServerSingleton.get().getRootContext();
        RequestDispatcher requestDispatcher = rootContext.getServletContext().getRequestDispatcher("/~index");
        try {
            request.setAttribute(FORWARDED_ATTRIBUTE, Boolean.TRUE);
            requestDispatcher.forward(request, response);
        } catch (ServletException e) {
            // A ServletException is rethrown as IOException to fit the overridden method's
            // signature.
            throw new IOException("Unable to forward request to login page", e);
        }
    }
}
