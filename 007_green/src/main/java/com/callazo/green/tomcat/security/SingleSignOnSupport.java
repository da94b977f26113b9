package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Where the single sign-on valve and the authenticator in use meet. The valve registers itself
 * when it starts; the web UI may set its own authenticator. Until one is set, operators are
 * checked against the core's operator store.
 */
public class SingleSignOnSupport {
    private static volatile SingleSignOnAccess accessor;
    private static volatile Authenticator authenticator;
    private static final Authenticator coreAuthenticator = new CoreOperatorAuthenticator();

    private SingleSignOnSupport() {
    }

    public static void register(SingleSignOnAccess access) {
        accessor = access;
    }

    /** The single sign-on in use, or null when the web server runs none. */
    public static SingleSignOnAccess getAccessor() {
        return accessor;
    }

    public static void setAuthenticator(Authenticator newAuthenticator) {
        authenticator = newAuthenticator;
    }

    public static Authenticator getAuthenticator() {
        Authenticator current = authenticator;
        return current != null ? current : coreAuthenticator;
    }

    /**
     * Checks credentials against the core's operators; a failed attempt is audited.
     */
    private static class CoreOperatorAuthenticator implements Authenticator {
        public CJPrincipal validate(String username, char[] password, String host) throws CJException {
            Operator operator = Operator.getOperator(username, new String(password), true, host);
            return new CJPrincipal(operator, operator);
        }

        public CJPrincipal getRoot() {
            Operator root = Operator.getRootOperator();
            return new CJPrincipal(root, root);
        }

        public void logout(HttpServletRequest request, HttpServletResponse response) {
            SingleSignOnAccess access = accessor;
            if (access != null)
                access.logout(request);
            HttpSession session = request.getSession(false);
            if (session != null)
                session.invalidate();
        }
    }
}
