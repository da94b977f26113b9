/*
 * Sends each index request to the right start page. It first forces UI detection on the request.
 * While the system is in startup, it opens a CoreDataSession and, in the ivu startup mode,
 * forwards to the license or language page; database failures forward to the failure page, and the
 * session is closed on every path. It then reads the user agent profile. Handler types 3 to 5 log
 * in directly and save failover data, and a small-text session goes to the small-text login
 * servlet. Any other type gets its device-id cookie cleared and is forwarded to a WAP login page
 * chosen by handler type. A missing profile forwards to the failure page.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.auth.WebOperatorAuthenticator;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;
import com.callazo.green.web.startup.StartupProcessor;
import com.callazo.green.web.util.CookieHelper;
import com.callazo.green.web.util.ServerFailureReconnect;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that handles the index request. During system startup it forwards to the
 * startup language or license page when required.
 *
 * Servlet will then determine the UI type and forward or log in based on that.
 */
public class IndexServlet extends HttpServlet
{
    public static final String INDEX_URL = "/~index";

    private final static String LANGUAGE_PAGE_URL = "/_common/lvl5/startup_language.jsp";

    /**
     * The language code is appended straight after "language=". For example, a single known
     * language "en" gives /_common/lvl5/startup_license.jsp?language=en.
     */
    public final static String LICENSE_PAGE_URL = "/_common/lvl5/startup_license.jsp?language=";
    public final static String FORM_PAGE_URL = "/_common/lvl5/startup_form.jsp?language=";

    /**
     * GET and POST both go through handleRequest, so they behave the same.
     */
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        handleRequest(httpServletRequest, httpServletResponse);
    }

    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        handleRequest(httpServletRequest, httpServletResponse);
    }

    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Forces the UI detection system to interrogate this request.
        UIDetective.forceInterrogation(request);

        // Run through startup validation
        if (CoreProduct.doesSystemStartup())
        {
            // Declared outside the try so the finally block can close it on every path, including
            // the early returns.
            CoreDataSession coreSession = null;
            try
            {
                coreSession = CoreDataSession.open();
                // Only the ivu mode interrupts the request. Other modes fall through to normal UI
                // handling after the session is closed.
                if (StartupProcessor.getStartupMode(coreSession) == StartupProcessor.StartupMode.ivu)
                {
                    String address;
                    // When exactly one language is known, the language choice page is skipped; a
                    // null result sends the user to the language page instead.
                    String singleLanguage = StartupProcessor.getSingleKnownLanguage();
                    if (singleLanguage != null)
                        address = LICENSE_PAGE_URL + singleLanguage;
                    else
                        address = LANGUAGE_PAGE_URL;

                    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(address);
                    dispatcher.forward(request, response);
                    // The return is needed because the response has been forwarded; going on would
                    // try to forward or log in a second time.
                    return;
                }
            }
            catch (CoreDatabaseException e)
            {
                // Each database problem forwards to the failure page with its own message key, and
                // stops before any UI handling.
                redirectToErrorPage(request, response, "Unable_to_access_database");
                return;
            }
            catch (CoreIntegrityException e)
            {
                redirectToErrorPage(request, response, "Database_integrity_error");
                return;
            }
            finally
            {
                if (coreSession != null)
                    coreSession.close();
            }
        }

        // getSession() without an argument creates a session when none exists, so the profile
        // lookup always has one to read.
        ClientProfile uaProf = UIDetective.getUserAgentProfile( request.getSession() );
        if ( uaProf != null )
        {
            String address;
            int handlerType = uaProf.getHandlerType();
            // Handler types 3, 4 and 5 log in directly; the others use the small text or WAP login.
            if ((handlerType == 3) ||
                (handlerType == 4) ||
                (handlerType == 5))
            {
                    // getSession(false) below does not create a session. Failover data is saved
                    // only when the login left a session in place.
                    WebOperatorAuthenticator.login( request, response );
                    HttpSession session = request.getSession(false);
                    if (session != null)
                    {
                        ServerFailureReconnect r = new ServerFailureReconnect(session.getId());
                        r.saveFailover(request);
                    }
            }
            else if (SmallTextUserSession.canGetUserSession(request))
            {
               // forward to the small text login
               address = "/_common/servlet/wap/login";
               RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(address);
               dispatcher.forward(request, response);
            }
            else
            {
                // try to delete failover cookie
                Cookie cookie = CookieHelper.getCookie("device-id", request);
                // The cookie is sent back with an empty value and max age 0, which tells the
                // browser to delete it. The secure flag follows the current request.
                if (cookie != null)
                {
                    cookie.setValue("");
                    cookie.setMaxAge(0);
                    cookie.setPath("/");
                    cookie.setSecure(request.isSecure());
                    response.addCookie(cookie);
                }
                String wapType;
                // Handler 2 maps to xhtmlmp, 1 to xhtml, and every other value to wml. For
                // example, handler 1 forwards to /_common/wap/xhtml/login.jsp.
                if (handlerType == 2)
                {
                    wapType = "xhtmlmp";
                }
                else if (handlerType == 1)
                {
                    wapType = "xhtml";
                }
                else
                {
                    wapType = "wml";
                }

                String wapLogin = "/_common/wap/" + wapType + "/login.jsp";
                RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(wapLogin);
                dispatcher.forward(request, response);
            }
        }
        else
        {
            redirectToErrorPage(request, response, "Unable_to_determine_UI");
        }
    }

    /**
     * This forwards on the server rather than redirecting, so the browser address stays the same;
     * the message key is passed as message1.
     */
    private void redirectToErrorPage(HttpServletRequest request, HttpServletResponse response, String msg) throws ServletException, IOException
    {
        String errorPage = "/_common/lvl5/failuremessage.jsp?message1=" + msg;
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(errorPage);
        dispatcher.forward(request, response);
    }
}
