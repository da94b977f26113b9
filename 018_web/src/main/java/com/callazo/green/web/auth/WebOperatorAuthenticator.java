/*
 * Logs operators into the web UI, logs them out and checks credentials. login first reuses a
 * principal from single sign-on if one exists; otherwise it asks the active provider to
 * authenticate and registers the result with single sign-on. With a principal in hand, it resets
 * the HTTP session, builds a new WebBrowserSession, works out a start location through a chain of
 * fallbacks, stores it on that session and redirects. initialize passes a provider to
 * AuthenticationManager and registers an Authenticator with SingleSignOnSupport. That
 * Authenticator validates credentials through this class and routes logout back here.
 */
package com.callazo.green.web.auth;

import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.LinkException;
import com.callazo.green.addonsupport.web.LinkInternal;
import com.callazo.green.addonsupport.web.UITree;
import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.AuthenticationManager;
import com.callazo.green.addonsupport.web.auth.ExcessiveAttemptsException;
import com.callazo.green.addonsupport.web.auth.InvalidCredentialsException;
import com.callazo.green.addonsupport.web.auth.OperatorAdapter;
import com.callazo.green.addonsupport.web.auth.OperatorAuthenticator;
import com.callazo.green.addonsupport.web.auth.ValidationException;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.auth.WebOperatorFactory;
import com.callazo.green.addonsupport.web.auth.WebOperatorProvider;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ConditionCheck;
import com.callazo.green.directaccess.OperatorInternal;
import com.callazo.green.tomcat.security.Authenticator;
import com.callazo.green.tomcat.security.CJPrincipal;
import com.callazo.green.tomcat.security.SingleSignOnAccess;
import com.callazo.green.tomcat.security.SingleSignOnSupport;
import com.callazo.green.web.InvalidActionSetException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.startup.StartupProcessor;
import com.callazo.green.web.util.RefreshHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static-only helper with no per-instance state; the trace field only gates diagnostic output.
 */
public class WebOperatorAuthenticator {
    private static final CJTrace trace = new CJTrace(WebOperatorAuthenticator.class);

    /**
     * Runs in two phases: obtain a principal, then build the browser session. If the provider
     * throws ValidationException, loginError handles the response and the second phase is skipped.
     * If the provider returns null, the second phase is also skipped.
     */
    public static void login(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        CJPrincipal loggedInUser = getLoggedInPrincipal(req);
        if (loggedInUser == null) {  // Don't attempt login if someone is already or still logged in
            UserSession.closeExpired();
            WebOperatorProvider webOperatorProvider = Authentication.getActiveProvider();
            try {
                // Only ValidationException is caught here; IOException and ServletException from
                // the provider propagate to the caller.
                WebOperator webOperator = webOperatorProvider.login(req, resp);
                if (webOperator != null) {
                    // Calls OperatorAuthenticator.convertOperator, not this class's private method
                    // of the same name.
                    Operator coreOperator = OperatorAuthenticator.convertOperator(webOperator);
                    loggedInUser = new CJPrincipal(coreOperator, webOperator);
                    SingleSignOnAccess signOnAccess = SingleSignOnSupport.getAccessor();
                    // Registering with single sign-on is what lets getLoggedInPrincipal return
                    // this principal on later requests. Without an accessor, the principal lives
                    // only for this call.
                    if (signOnAccess != null)
                        signOnAccess.login(req, loggedInUser);
                }
            } catch (ValidationException e) {
                webOperatorProvider.loginError(e, req, resp);
            }
        }
        if (loggedInUser != null) {
            HttpSession session = req.getSession(true);
            // Applies both to a fresh login and to a principal reused from single sign-on.
            session.setMaxInactiveInterval(300); // 5 minute timeout (in seconds)
            Operator coreOperator = (Operator) loggedInUser.getOperator();
            WebOperator webOperator = (WebOperator) loggedInUser.getWebOperator();
            WebBrowserSession wbs;
            // Clearing the old session data and creating the new WebBrowserSession happen under
            // one lock. This keeps requests that synchronize on the same session object from
            // seeing a half-reset session.
            synchronized (session) {
                RefreshHelper.clearHttpSession(session);
                wbs = WebBrowserSession.createNew(coreOperator, webOperator, session, req);
                if (trace.detail)
                    trace.info("Created new wbs #" + wbs.getId());
            }
            // Must follow session creation, because start-location lookup reads the new session's
            // explicit login and opens data sessions on it. The location is stored on the session
            // before the redirect is sent.
            LocationRequest startLocation = getOperatorsStartLocation(req, wbs, webOperator);
            setLoginLocation(startLocation, wbs);
            forwardToStartPage(webOperator, wbs, req, resp);
        }
    }

    /**
     * Always calls single sign-on logout first when an accessor exists. The provider logout runs
     * only when both a provider and a principal are present. IOException and ServletException from
     * the provider are swallowed, so this never throws them.
     */
    public static void logout(HttpServletRequest request, HttpServletResponse response) {
        // Read before single sign-on logout so the provider still receives the operator. A
        // non-CJPrincipal principal would fail this cast.
        CJPrincipal principal = (CJPrincipal) request.getUserPrincipal();
        SingleSignOnAccess signOnAccess = SingleSignOnSupport.getAccessor();
        if (signOnAccess != null)
            signOnAccess.logout(request);
        WebOperatorProvider webOperatorProvider = Authentication.getActiveProvider();
        if (webOperatorProvider != null) {
            try {
                if (principal != null)
                    webOperatorProvider.logout((WebOperator) principal.getWebOperator(), request, response);
            } catch (IOException | ServletException ignored) {
            }
        }
    }

    /**
     * Delegates straight to the active provider and adds no handling of its own.
     */
    public static WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String host) throws ValidationException {
        WebOperatorProvider operatorProvider = Authentication.getActiveProvider();
        return operatorProvider.validate(username, password, host);
    }

    /**
     * Converts provider validation failures into CJException for the single sign-on Authenticator.
     * Invalid credentials become code 1017 and excessive attempts become code 1021; any other
     * ValidationException keeps only its message.
     */
    private static WebOperator validateWithCJException(String username, char[] password, String host) throws CJException {
        try {
            return validate(username, password, host);
        } catch (InvalidCredentialsException e) {
            // The provider's own message is replaced by a fixed text.
            throw new CJException(1017, "Invalid password or username");
        } catch (ExcessiveAttemptsException e) {
            throw new CJException(1021, e.getMessage());
        } catch (ValidationException e) {
            throw new CJException(e.getMessage());
        }
    }

    /**
     * Picks the redirect target. A local fwrdurl wins unless startup mode is
     * ivu_restore_from_backup, which always sends the operator to the startup form. Otherwise the
     * main page is used, e.g. wbs id 42 and locale en_US give
     * "/_common/lvl5/main.jsp?wbs=42&operatorlocale=en_US".
     */
    private static void forwardToStartPage(WebOperator operator, WebBrowserSession wbs, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String homePage = request.getParameter("fwrdurl");  // this is the page we're being forwarded to, if given
        // A fwrdurl that fails isLocalRedirect is treated as absent, so the main page is used
        // instead.
        if (homePage != null && !isLocalRedirect(homePage, request))
            homePage = null;
        StartupProcessor.StartupMode mode = getStartupMode();
        // In this mode even an accepted fwrdurl is overridden.
        if (mode == StartupProcessor.StartupMode.ivu_restore_from_backup) {
            homePage = "/_common/lvl5/startup_form.jsp?language="
                    + StartupProcessor.getSpecificLanguage(operator.getLocale()) + "&name="
                    + CJIO.urlQuery(operator.getLoginName());
        } else if (homePage == null) {
            homePage = "/_common/lvl5/main.jsp?wbs=" + wbs.getId() + "&operatorlocale=" + operator.getLocale().toString();
        }

        // Targets are relative paths; sendRedirect resolves them against the current request.
        response.sendRedirect(homePage);
    }

    private static boolean isLocalRedirect(String url, HttpServletRequest request) {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null && uri.getRawAuthority() == null)
                return true;
            String scheme = uri.getScheme();
            if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                return false;
            String host = uri.getHost();
            // A null host, e.g. an opaque "http:foo", is rejected.
            return host != null && host.equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            // Unparsable input is rejected rather than passed to the redirect.
            return false;
        }
    }

    /**
     * Opens a short-lived data session just to read the mode. A database failure is logged and
     * rethrown unchecked, which aborts the login before any redirect.
     */
    private static StartupProcessor.StartupMode getStartupMode() {
        try (CoreDataSession cs = CoreDataSession.open()) {
            return StartupProcessor.getStartupMode(cs);
        } catch (CoreDatabaseException e) {
            String msg = "Can't create a CoreDataSession to check startup mode";
            logError(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Tries up to three requests, each less specific than the last: as given, then stripped of
     * action, category, instance and facet, then with its path replaced by the system location. It
     * mutates the caller's UrlBean, and the explicit login is cleared until a location resolves.
     */
    private static void setLoginLocation(@NotNull LocationRequest loginLocRequest, @NotNull WebBrowserSession wbs) {// Set up login location
        // Write operator valid login location into WBS object
        wbs.setExplicitLogin(null);
        Location updatedLoc = null;
        try {
            updatedLoc = wbs.updateLocation(loginLocRequest);
        } catch (CJException e) {
            // Try removing the offending attribute
            UrlBean loginBean = loginLocRequest.getUrlBean();
            // Reached only when the first update throws CJException.
            loginBean.setAction(null);
            loginBean.setActionCategory(null);
            loginBean.setActionInstance(null);
            loginBean.setFacet(null);
            try {
                updatedLoc = wbs.updateLocation(loginLocRequest);
            } catch (InvalidLocationException | InvalidActionSetException e1) {
                // If we can't even try the system default something is broken.
                try (CoreDataSession session = CoreDataSession.open(wbs)) {
                    CoreNode systemLocation = session.getSystemLocation();
                    // Only the path is replaced; any other bean fields left after stripping stay
                    // as they are.
                    loginBean.setGqlPath(systemLocation.getPath());
                    updatedLoc = wbs.updateLocation(loginLocRequest);
                } catch (CJException e2) {
                    String msg = "Error setting an operator start location for \"" + wbs.getOperator().getLoginName() + "\".  Can't get any fallback to work.";
                    logError(msg, e2);
                    // With no fallback left, the login fails with an unchecked exception.
                    throw new RuntimeException(msg, e2);
                }

            }
        }
        // updatedLoc is non-null here, since each branch above either assigns it or throws. The
        // resolved URL, not the original request, becomes the explicit login.
        wbs.setExplicitLogin(new LocationRequest(updatedLoc.getUrl()));
        if (trace.verbose)
            trace.info("At end setLoginLocation - loginLocRequest: " + LocationRequest.encodeLocationUri(updatedLoc.getUrl()));
    }

    /**
     * Precedence runs: welcome screen, when supported and without geo content; then the "path"
     * request parameter; then the session's explicit login; then the operator's stored start link;
     * then the system default. Never returns null, because the last step throws instead.
     */
    private static
    @NotNull
    LocationRequest getOperatorsStartLocation(@NotNull HttpServletRequest req, @NotNull WebBrowserSession wbs, @NotNull WebOperator webOperator) {
        LocationRequest result = null;
        String path = req.getParameter("path");

        // This branch ignores any "path" parameter.
        if (Feature.WelcomeScreen.isSupported() && !ConditionCheck.hasGeoContent())
            result = new LocationRequest(new UrlBean("$net", "action-set", "status", "default", "default", "welcome", true));
        else if (path != null) {
            if (trace.verbose)
                trace.info("In getOperatorsStartLocation - 1 - path = " + path);
            try {
                // If the path does not parse, result stays null. Because of the else-if chain, the
                // explicit login is then skipped and the operator's start link is tried next.
                result = new LocationRequest(path);
            } catch (InvalidLocationException ignored) {
            }
        } else if (wbs.getExplicitLogin() != null) {
            if (trace.verbose)
                trace.info("In updateLoginLocation - 2");
            result = wbs.getExplicitLogin();
        }

        if (result == null) {
            if (trace.verbose)
                trace.info("In updateLoginLocation - 3");
            // An unresolvable stored link is silently skipped, leaving the system default.
            Link startLink = webOperator.getStartLocation();
            if (startLink != null) {
                try {
                    result = new LocationRequest(LinkInternal.getPath(startLink));
                } catch (InvalidLocationException | LinkException ignored) {
                }
            }
        }

        if (result == null)
            result = getSystemDefaultStartLocation(wbs);

        return result;
    }

    /**
     * A geo tree starts at the system location; otherwise it starts at the "$net" node. The node
     * path becomes a Link and then a location path. Every failure is logged and rethrown as
     * CJRuntimeException, so a null is never returned.
     */
    private static LocationRequest getSystemDefaultStartLocation(WebBrowserSession wbs) {
        LocationRequest result = null;
        try (CoreDataSession cs = CoreDataSession.open(wbs)) {
            UITree defaultTree = CoreProduct.doesGeoTree() ? UITree.GEO : UITree.NET;
            CoreNode systemLocation = defaultTree == UITree.GEO ? cs.getSystemLocation() : cs.getExpectedNode("$net");
            Link link = Link.createLink(defaultTree, systemLocation.getPath());
            result = new LocationRequest(LinkInternal.getPath(link));
        } catch (InvalidLocationException | LinkException e) {
            String msg = "Can't find a valid default start location";
            logError(msg, e);
            throw new CJRuntimeException(msg, e);
        } catch (CoreDatabaseException e) {
            String msg = "Can't open a CoreDataSession while getting a default start location";
            logError(msg, e);
            throw new CJRuntimeException(msg, e);
        }
        return result;
    }

    /**
     * Writes to the web file logger; if that throws IOException, the message and stack trace go to
     * standard error instead.
     */
    private static void logError(String msg, Throwable th) {
        try {
            FileLogger logger = FileLogger.getLogger(FileLogger.WEB);
            logger.println(msg);
            th.printStackTrace(new PrintWriter(logger));
        } catch (IOException e) {
            System.err.println(msg);
            th.printStackTrace(System.err);
        }
    }

    /**
     * Without a single sign-on accessor this is always null, so login always goes through the
     * provider.
     */
    private static CJPrincipal getLoggedInPrincipal(HttpServletRequest req) {
        SingleSignOnAccess signOnAccess = SingleSignOnSupport.getAccessor();
        return signOnAccess != null ? signOnAccess.getPrincipal(req) : null;
    }

    /**
     * Core-backed operators are unwrapped; any other implementation is wrapped in an
     * OperatorAdapter.
     */
    private static Operator convertOperator(com.callazo.green.addonsupport.access.Operator operator) {
        if (operator instanceof OperatorInternal)
            return ((OperatorInternal) operator).getCoreOperator();

        return (Operator) (Object) new OperatorAdapter(operator);
    }

    public static void initialize() {

        // Auto-login products get AutoLoginOperatorProvider; all others get WebUIOperatorProvider.
        AuthenticationManager.initialize(CoreProduct.doesAutoLogin() ? new AutoLoginOperatorProvider() : new WebUIOperatorProvider());

        SingleSignOnSupport.setAuthenticator(new Authenticator() {
            @Override
            public CJPrincipal validate(String username, char[] password, String host) throws CJException {
                // Credential failures reach single sign-on as CJException codes from
                // validateWithCJException.
                WebOperator webOperator = validateWithCJException(username, password, host);
                Operator operator = convertOperator(webOperator);
                return new CJPrincipal(operator, webOperator);
            }

            @Override
            public CJPrincipal getRoot() {
                Operator rootOperator = Operator.getRootOperator();
                // Pairs the core root operator with a web operator built from it.
                return new CJPrincipal(rootOperator, WebOperatorFactory.createFromCoreOperator(rootOperator));
            }

            @Override
            public void logout(HttpServletRequest request, HttpServletResponse response) {
                // Runs the same path as a direct logout, which itself calls the single sign-on
                // accessor's logout.
                WebOperatorAuthenticator.logout(request, response);
            }
        });
    }


}
