/*
 * Ends a lvl5 web browser session and redirects the browser. The optional redirect target is
 * checked first, then the session is resolved, falling back to an unchecked lookup when
 * verification fails. The request parameters are stored as the operator's client preferences and
 * the session is closed. An explicit logout (menuaction=true) then clears the HTTP session's SSO
 * data, closes the remaining main sessions and logs out through the authenticator; an implicit
 * logout instead leaves refresh data in the HTTP session. The redirect is sent last, unless the
 * response is already committed or navigation is suppressed.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.auth.WebOperatorAuthenticator;
import com.callazo.green.web.util.RefreshHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogoutServlet extends ServletBase {
    private static final CJTrace trace = new CJTrace(LogoutServlet.class);

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (trace.general)
            trace.info("Logging out");

        String uitype = req.getParameter("uitype");
        // Requests naming any other uitype are ignored and get an empty response.
        if ((uitype == null) || (uitype.equalsIgnoreCase("lvl5"))) {
            processWebLogout(req, resp);
        }
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    // accepts relative targets and absolute targets on this server only
    private static boolean isLocalRedirect(HttpServletRequest req, String url) {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null && uri.getRawAuthority() == null)
                return true;
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getHost().equalsIgnoreCase(req.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private void processWebLogout(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        WebBrowserSession wbs;

        String fwdUrl = req.getParameter("redirect");  // optional
        // A target outside this server is dropped, so the default target chosen later applies
        // instead.
        if (fwdUrl != null && !isLocalRedirect(req, fwdUrl))
            fwdUrl = null;
        final boolean isExplicitLogout = "true".equalsIgnoreCase(req.getParameter("menuaction"));

        // --- used in both cases
        try {
            wbs = WebBrowserSession.verifySession(req);
        } catch (CJInvalidSessionException e) {
            if (trace.general)
                trace.info("Expired session", e);

            // The expired login is logged out at the authenticator and, unless a local redirect
            // was requested, the browser is sent to the session-expired message page.
            WebOperatorAuthenticator.logout(req, resp);
            if (fwdUrl == null)
                fwdUrl = "/_common/lvl5/failuremessage.jsp?message1=Your_current_login_session_has_expired_due&message2=" +
                        "Please_login_again";

            // Finding the stale session still lets its preferences be saved and its sessions
            // closed; when none is found, only the redirect below runs.
            wbs = WebBrowserSession.findSessionUnchecked(req);  // note no verify or touch.
        }
        // --- used only if get wbs is okay
        if (wbs != null) {

            Map<String, String> myPrefs = new HashMap<String, String>();

            // save the client preferences from the request parameters before the sessions are closed
            List<String> params = Collections.list(req.getParameterNames());
            // Every parameter except wbs is saved, including control ones such as redirect and
            // menuaction; getParameter keeps only the first value of a repeated name.
            for (String key : params) {
                if (!key.equals("wbs")) {
                    myPrefs.put(key, req.getParameter(key));
                }
            }

            // Saving preferences must not block logout, so a database failure is ignored; the data
            // session is closed by the try-with-resources.
            try (CoreDataSession cs = CoreDataSession.open(wbs)) {
                wbs.getOperator().getPreferences(cs).storeClientPreferences(myPrefs);
            } catch (CoreDatabaseException ignore) {
            }

            // end of store prefs

            String oldWbs = Integer.toString(wbs.getId());  // get it now before the sessions are closed below
            // Login name, encrypted password and location are captured before closeSessions for
            // the implicit-logout refresh below.
            String operatorName = wbs.getOperator().getLoginName();
            String encPass = wbs.getOperator().getEncryptedPassword();
            String currPath;
            try {
                // If the current location cannot be encoded, the root of the geographic tree is
                // used instead.
                currPath = LocationRequest.encodeLocationUri(wbs.getLocationObject());
            } catch (LocationRequest.LocationEncodingException e) {
                currPath = LocationRequest.encodeLocationUri("/trees/geographic", null, null, null, null, null);
            } catch (CJSequenceException e) {
                currPath = LocationRequest.encodeLocationUri("/trees/geographic", null, null, null, null, null);
            }

            HttpSession session = req.getSession(false);  // should be there though
            WebBrowserSession.deleteInvalidSessions(session);

            wbs.closeSessions(session);

            if (isExplicitLogout) {
                if (trace.general)
                    trace.info("Full logout, all traces of session and user should be removed");

                if (session != null)
                {
                    RefreshHelper.clearHttpSession(session);  // HTTP level SSO session data is removed

                    // close all of our main WBS objects for this http session
                    List<String> activeSessions = WebBrowserSession.getActiveSessions(session);

                    for (String next : activeSessions) {
                        WebBrowserSession currWbs = (WebBrowserSession) session.getAttribute(next);
                        // Inactive and child sessions are skipped; only active main sessions are
                        // closed here.
                        if ((currWbs != null) && currWbs.isActive() && (!currWbs.isAChildSession()))  // only close the main sessions
                        {
                            currWbs.close();
                        }
                    }

                    WebOperatorAuthenticator.logout(req, resp);
                }
                // With noNav or AutoLogin no redirect is sent, even when a target is set.
                if (req.getParameter("noNav") != null || Feature.AutoLogin.isSupported()) {
                    return;
                }
                // The authenticator may already have answered the request, and sendRedirect on a
                // committed response throws IllegalStateException, so the target is dropped.
                if (resp.isCommitted())
                {
                    if (trace.verbose)
                        trace.info("Logout redirect handled by web operator provider");
                    fwdUrl = null;
                } else
                {
                    if (fwdUrl == null) {
                        if (trace.verbose)
                            trace.info("Logout to LOGIN PAGE");

                        // With no requested target, an explicit logout lands on the site root.
                        fwdUrl = "/";
                    } else {
                        if (trace.verbose)
                            trace.info("Logout REDIRECT to URL");
                    }
                }
            } else {
                if (trace.general)
                    trace.info("Implicit logout, SSO not removed until http session expires");

                if (session != null)
                {
                    // Hands the captured login name, encrypted password, location and old session
                    // id to RefreshHelper for this HTTP session.
                    RefreshHelper.setSessionRefresh(session, operatorName, encPass, currPath, oldWbs);  // only if NOT full logout
                }
            }
        }
        // Also reached when no session was found, in which case only the expiry page or the
        // caller's local target is sent.
        if (fwdUrl != null)
        {
            resp.sendRedirect(fwdUrl);
        }
    }
}
