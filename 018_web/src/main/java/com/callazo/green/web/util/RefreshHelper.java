package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJForcedClosedUserSessionException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidHttpSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJMissingUserSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.tomcat.security.CJPrincipal;
import com.callazo.green.tomcat.security.SingleSignOnAccess;
import com.callazo.green.tomcat.security.SingleSignOnSupport;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.servlets.lvl5.ReconnectedSessionException;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RefreshHelper {
    public enum Result { OK, BOOKMARK, REDIRECT }
    private static final CJTrace trace = new CJTrace(RefreshHelper.class);

    public static final String HTTPSESSION_LOGOUT_TIME = "HTTPSESSION_LOGOUT_TIME";
    public static final String HTTPSESSION_PATH = "HTTPSESSION_PATH";
    public static final String HTTPSESSION_OLDWBS = "HTTPSESSION_OLDWBS";

    /**
     * save state info in the http session so can recreate a WBS on page refresh
     * @param session http session
     * @param operatorName name of operator
     * @param encPass password (encoded)
     * @param currPath the current page path in the browser
     * @param oldWbs save the current wbs
     */
    public static void setSessionRefresh(HttpSession session, String operatorName, String encPass, String currPath, String oldWbs){
        if (trace.general) trace.info("Set session refresh info for wbs=" + oldWbs + " path=" + currPath);
        session.setAttribute(HTTPSESSION_LOGOUT_TIME, new Long(CJIO.currentTimeMillis()));
        session.setAttribute(HTTPSESSION_PATH, currPath);
        session.setAttribute(HTTPSESSION_OLDWBS, oldWbs);
    }
    
    public static void clearHttpSession(HttpSession session){
        if (trace.general) trace.info("Clearing session refresh info for wbs=" + session.getAttribute(HTTPSESSION_OLDWBS) + " path=" + session.getAttribute(HTTPSESSION_PATH));
        session.setAttribute(HTTPSESSION_LOGOUT_TIME, null);
        session.setAttribute(HTTPSESSION_PATH,        null);
        session.setAttribute(HTTPSESSION_OLDWBS,      null);
    }

    /**
     * Checking on session problems related to session failover.
     * @param path the current path being displayed which needs to be reloaded after the failover
     * @param request servlet request
     * @param response servlet response
     * @return true if the request was forwarded and the caller can be done
     * @throws ServletException on forward error
     * @throws IOException on forward error
     */
    public static boolean checkReconnect(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String reconnectString = request.getParameter("reconnect");
        final boolean reconnect = "true".equalsIgnoreCase(reconnectString);
        if ((request.getParameter("auth-tok") == null) && (request.getParameter("fail-over") == null) && (request.getParameter("fwd") == null)) {
            if (trace.verbose) trace.info("Reconnect not needed");
            return false; // no reconnect needed or desired
        }
        if (reconnect && !PlatformUserSession.doesAllowSessionFailover()) {
            // we are reconnecting but PlatformUserSession does not allow failover - go to login.
            if (trace.general) trace.info("Reconnecting, failover not allowed, going to login page");
            request.getRequestDispatcher("/?path=" + path).forward(request, response);
        } else {
            if (trace.general) trace.info("Reconnecting, failover is allowed");
            final HttpSession session = request.getSession(false);
            final String oldSessionId = session != null ? (String)session.getAttribute("OLD_SESSION_ID") : null;
            if (oldSessionId != null)
                new ServerFailureReconnect(oldSessionId).loadFailover(request);
            request.getRequestDispatcher("/?path=" + path).forward(request, response);
        }
        return true;
    }

    /**
     * This method handles the request for a wbs id.  If this is a reload of an existing wbs then it redirects the
     * response to the login page with the encoded location path.  If the session is invalid then it checks if this is
     * a "refresh" and redirects to the previous location, otherwise it redirects to a failure page, asks for the
     * bookmark page or rethrows the exception.
     * @param request   servlet request
     * @param response  servlet response
     * @return OK on the first load of a wbs, BOOKMARK if the bookmark page should be shown, REDIRECT if a redirect was sent
     * @throws ServletException if there is an error handling the request
     * @throws IOException if there is an error getting a response stream
     * @throws CJInvalidSessionException if the session is invalid and this is not a refresh
     */
    public static Result handleMainReloaded(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, CJInvalidSessionException{
        WebBrowserSession loc = null;
        final HttpSession sess = request.getSession();
        try {
            loc = WebBrowserSession.verifySession(request);
        } catch (CJExpiredUserSessionException ex) {
            if (trace.general) trace.info("Expired user session, show a error page " + ex.getMessage());
            return Result.BOOKMARK;
        } catch (CJInvalidSessionException ex) {
            if (trace.general) trace.info("Invalid Session in handleMainReloaded, wbs=" + request.getParameter("wbs"));
            if (checkRefresh(sess, request, response))
                // in this case you have selected RELOAD or you hit F5, it will log you back in to where you left off
                return Result.REDIRECT;
            if (ex instanceof CJMissingUserSessionException ||
                    ex instanceof CJForcedClosedUserSessionException ||
                    ex instanceof ReconnectedSessionException) {
                // try once more before reporting an error
                if (request.getParameter("secondTime") == null) {
                    if (trace.general) trace.info("Failed to find session, trying a second time");
                    response.sendRedirect(request.getRequestURL().toString() + "?secondTime=true");
                }
                else if (request.isRequestedSessionIdFromCookie()) {
                    if (trace.general) trace.info("Missing or invalid user session, show a error page " + ex.getMessage());
                    return Result.BOOKMARK;
                }
                else {
                    if (trace.general) trace.info("Http_session_is_invalid, redirecting to failure page");
                    response.sendRedirect("/_common/lvl5/failuremessage.jsp?message1=Cookies_are_disabled");
                }
                return Result.REDIRECT;
            }
            else if (ex instanceof CJInvalidHttpSessionException) {
                if (trace.general) trace.info("Http_session_is_invalid, redirecting to failure page");
                response.sendRedirect("/_common/lvl5/failuremessage.jsp?message1=Http_session_is_invalid");
                return Result.REDIRECT;
            }
            else {
                if (trace.general) trace.info(ex.getMessage() + ", redirecting to failure page");
                throw ex;  // ERROR PAGE
            }
        }
        if (loc.isNew()) {
            loc.setOld();
            if (trace.general) trace.info("First time load for wbs=" + loc.getId());
            return Result.OK; // do not call handleReload on first load
        }
        else {
            handleReload(loc, request, response);
            if (trace.general) trace.info("Page refresh for wbs=" + loc.getId());
            return Result.REDIRECT;
        }
    }

    /**
     * See if the http session holds refresh info and, if so, redirect to the login page with the previous location.
     * @param sess  the http session, should be valid and have the refresh params
     * @param req the http request
     * @param resp the http response for the redirect
     * @return returns true if the refresh was handled and a redirect was issued
     * @throws IOException if the redirect fails
     */
    private static boolean checkRefresh(HttpSession sess, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            final CJPrincipal p = verifyRefresh(req);
            if (p != null) {
                // IF SO, redirect to /?path='<encoded-old-path>'
                String oldPath = (String) sess.getAttribute(HTTPSESSION_PATH);
                if (oldPath == null)
                    oldPath = LocationRequest.encodeLocationUri("/trees/geographic", null, null, null, null, null);
                clearHttpSession(sess);
                resp.sendRedirect(getLoginRedirectUrl(oldPath));
                if (trace.general) trace.info("Found an existing operator and created a new user session from it, redirecting to login location=" + oldPath);
                return true;
            }
        } catch (CJException e) {
        }
        if (trace.general) trace.info("Could not find a user in the session");
        return false;
    }

    private static final long MAX_DELAY_MILLI = 1000L * 60L;   // just 1 minute

    /**
     * Check to see if this was a refresh operation.  It checks that there is refresh info in the HttpSession, that
     * the requested wbs matches the saved one and that the refresh happened soon enough after the logout.
     * @param req servlet request
     * @return principal if a session can be created from the previous one, otherwise null
     * @throws CJException  if there is an error verifying the principal
     */
    private static CJPrincipal verifyRefresh(HttpServletRequest req) throws CJException {
        if (trace.general) trace.info("verifyRefresh called");
        HttpSession s = req.getSession(true);
        final String reqWbs   = req.getParameter("wbs");
        final String oldWbs = (String) s.getAttribute(HTTPSESSION_OLDWBS);
        final Long logoutTime = (Long) s.getAttribute(HTTPSESSION_LOGOUT_TIME);
        if (oldWbs != null && logoutTime != null) {
            long then = logoutTime;
            then = then + MAX_DELAY_MILLI;
            final String msg = "Refresh took too long, reconnect directed to login";
            if (validateWbs(reqWbs, oldWbs) && checkExpired(then, msg)) {
                SingleSignOnAccess accessor = SingleSignOnSupport.getAccessor();
                return accessor.getPrincipal(req);
            }
        }
        return null;
    }

    private static boolean validateWbs(String reqWbs, String oldWbs) {
        boolean retVal = false;
        if (reqWbs != null && oldWbs != null && reqWbs.equalsIgnoreCase(oldWbs))
            retVal = true;
        return retVal;
    }

    public static boolean checkExpired(long then, String msg) {
        long now = CJIO.currentTimeMillis();
        if (now > then) {
            if (trace.general) trace.error(msg);
            return false;
        }
        return true;
    }

    /**
     * Handle a reload of the wbs by redirecting to the login page with the current location.
     *
     * @param wbs the existing Web Browser Session
     * @param request servlet request
     * @param response servlet response
     * @throws IOException if there is an error getting a response stream
     */
    private static void handleReload(WebBrowserSession wbs, HttpServletRequest request, HttpServletResponse response) throws IOException {
        LocationRequest oldLocation;
        try {
            oldLocation = new LocationRequest(wbs.getLocationObject().getUrl());
        } catch (LocationRequest.LocationEncodingException e) {
            oldLocation = new LocationRequest("$sys", null);
        }
        if (trace.general) trace.info("Redirecting to login. location set to " + oldLocation.getLocationUri());
        response.sendRedirect(getLoginRedirectUrl(oldLocation.getLocationUri()));
    }

    private static String getLoginRedirectUrl(final String path) {
        return "/?path=" + CJIO.urlQuery(path);
    }
}
