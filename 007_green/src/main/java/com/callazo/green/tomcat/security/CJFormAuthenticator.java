/*
 * Extends Tomcat form login to handle a j_security_check post that arrives while the request
 * already has a principal. A different submitted user is sent to the error page with a
 * duplicate-login reason, and the same user is forwarded to the context root. Every other request
 * goes through the standard FormAuthenticator. Error details reach the error page as the request
 * attributes "loginerr" and "loginerrkey". When the context realm is a CJWebRealm, these come from
 * its per-thread failure state.
 */
package com.callazo.green.tomcat.security;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Realm;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class CJFormAuthenticator extends FormAuthenticator {
    /**
     * The logger is keyed on FormAuthenticator, so warnings appear under the base class's
     * category.
     */
    private static Log log = LogFactory.getLog(FormAuthenticator.class);

    @Override
    public boolean authenticate(Request request, HttpServletResponse response, LoginConfig config) throws IOException {
        Principal principal = request.getUserPrincipal();
        // Only login posts made with an existing principal are diverted; requests with no
        // principal fall through to the base authenticator.
        if(principal != null && isLoginRequest(request)) {
            return handleDuplicateLogin(principal, request, response, config);
        }

        return super.authenticate(request, response, config);
    }

    protected boolean handleDuplicateLogin(Principal existingPrincipal, Request request, HttpServletResponse response, LoginConfig config) throws IOException {
        String username = request.getParameter("j_username");
        // A missing j_username parameter is treated like the same user and goes to the root.
        if(username != null && !existingPrincipal.getName().equals(username)) {
            Realm realm = context.getRealm();
            if(realm instanceof CJWebRealm) {
                // 1027: duplicate login error code
                ((CJWebRealm)realm).setFailure(1027);
                // The failure is thread-local, so it is cleared after the forward to keep the
                // duplicate reason from showing up on a later request served by the same thread.
                forwardToErrorPage(request, response, config);
                ((CJWebRealm)realm).clearFailure();
            }
            else
                forwardToErrorPage("Already logged as " + existingPrincipal.getName(), "DUPLICATE_LOGIN", request, response, config);
            // Returns false because the response has already been forwarded and the request must
            // not continue.
            return false;
        }
        else {
            forwardTo(request, response, "/");
            return false;
        }
    }

    private boolean isLoginRequest(Request request) {
        String contextPath = context.getPath();
        String requestURI = request.getDecodedRequestURI();

        // For example, with context path "/app", the URI "/app/j_security_check" matches; with the
        // root path "", any URI ending in "/j_security_check" matches.
        return requestURI.startsWith(contextPath) && requestURI.endsWith("/j_security_check");
    }

    protected void forwardToErrorPage(Request request, HttpServletResponse response, LoginConfig config) {
        Realm realm = context.getRealm();

        // These defaults are used when the realm is not a CJWebRealm.
        String errorMessage = "invalid realm";
        String errorKey = "";

        if(realm instanceof CJWebRealm) {
            CJWebRealm webRealm = (CJWebRealm)realm;
            errorMessage = webRealm.getFailureReason();
            errorKey = webRealm.getFailureKey();
        }

        forwardToErrorPage(errorMessage, errorKey, request, response, config);
    }

    private void forwardToErrorPage(String errorMessage, String errorKey, Request request, HttpServletResponse response, LoginConfig config) {
        try {
            request.getRequest().setAttribute("loginerr", errorMessage);
            request.getRequest().setAttribute("loginerrkey", errorKey);
            forwardTo(request, response, config.getErrorPage());
        }
        catch(Throwable t) {
            log.warn("Unexpected error forwarding to error page", t);
        }
    }

    private void forwardTo(Request request, HttpServletResponse response, String contextPath) throws IOException {
        try {
            // The path resolves within this context's servlet context; a ServletException is
            // logged, while an IOException propagates.
            RequestDispatcher disp = context.getServletContext().getRequestDispatcher(contextPath);
            disp.forward(request.getRequest(), response);
        } catch (ServletException e) {
            log.warn("Unexpected error forwarding to " + contextPath, e);
        }
    }
}
