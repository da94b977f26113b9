package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Programmatic access to the web server's single sign-on: who is logged in, log in, log out.
 */
public interface SingleSignOnAccess {
    /** The principal of the request's single sign-on, else the request's own; may be null. */
    CJPrincipal getPrincipal(HttpServletRequest req);

    /** Ends the request's single sign-on. */
    void logout(HttpServletRequest req);

    /** Logs out through the authenticator in use. */
    void logout(HttpServletRequest req, HttpServletResponse resp);

    void login(HttpServletRequest req, CJPrincipal principal);

    void login(HttpServletRequest req, CJPrincipal principal, String user, String pass);

    /** Validates the credentials and logs in. */
    void login(HttpServletRequest req, String user, String pass) throws CJException;
}
