package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks operators' credentials for the web server and logs them out.
 */
public interface Authenticator {
    /**
     * @param host the address the login comes from, may be null
     * @throws CJException with the error number of the failure (1017 for wrong credentials)
     */
    CJPrincipal validate(String username, char[] password, String host) throws CJException;

    /** The principal of the system's root operator. */
    CJPrincipal getRoot();

    void logout(HttpServletRequest request, HttpServletResponse response);
}
