/*
 * Resolves the caller's user session and navigation location, then forwards the request to the
 * page that location names, with a rebuilt query string. With no valid session, WAP-type clients
 * are forwarded to a WAP login page that carries the original request, and all other clients get a
 * tiny HTML page whose script jumps to a blank page. The optional cpyses parameter swaps in a copy
 * of the session, and gogeo replaces the request's own location with the geographic tree. Every
 * failure is logged and leaves as a ServletException, an IOException or a CJRuntimeException.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.InvalidActionSetException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.JasperException;

/**
 * GET and POST share one path, and the servlet keeps no per-request state in fields, only the
 * static trace.
 */
public class NavigationMapperServlet extends HttpServlet {
    private static final CJTrace trace = new CJTrace(NavigationMapperServlet.class);


    /**
     * Delegating keeps POSTed navigation identical to GET, so parameters are read the same way for
     * both.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The outer try spans the whole navigation, so any Throwable reaches the mapping at the
        // bottom of the method.
        try{
        String pageUri = null;

        PlatformUserSession us = null;

        try{
            // When no valid session exists this throws CJInvalidSessionException, and that branch
            // always returns, so the code below can rely on us being non-null.
            us = PlatformUserSession.findCurrentSession(request);
            if(trace.detail) trace.info("Found usersession: " + us.toString());
        }catch (CoreDataSession.ZombieException zex){
            if(trace.verbose) trace.error("Error while creating usersession: ", zex);
             // The exception is rethrown unchanged, so the outer catch decides which exception
             // type the container sees.
             throw zex;
        }
        catch(CJInvalidSessionException e){
            if(trace.verbose) trace.error("Can't find a valid usersession on navigation: ",e);
            
            // A request session that was never interrogated has no profile yet, so the code
            // interrogates it once and reads the profile again.
            ClientProfile clientInfo = UIDetective.getUserAgentProfile(request.getSession());

            if(clientInfo == null) {
                UIDetective.interrogate(request);   //UIDetective on client-profile-less request-sessions!
                clientInfo = UIDetective.getUserAgentProfile(request.getSession());
            }

            if( clientInfo != null &&                       // handler types below 3 are treated as WAP devices
                clientInfo.getHandlerType() < 3
            ){

                if (trace.verbose) trace.info("wap device found : redirecting to login.");
                // The URI and query are rebuilt so the login can return here: /nav?x=1 is
                // URL-encoded with CJIO.urlQuery and passed as the originalrequest parameter.
                StringBuffer originalRequest = new StringBuffer(request.getRequestURI());
                if (request.getQueryString() != null){
                    originalRequest.append("?" + request.getQueryString());
                }

                RequestDispatcher dispatcher = request.getRequestDispatcher("/_common/servlet/wap/login?originalrequest="
                        + CJIO.urlQuery(originalRequest.toString()));

                dispatcher.forward(request,response);
                return;
            }else{
                // A null profile also lands here, so unknown clients get the HTML redirect rather
                // than the WAP login; no-cache stops the browser from reusing this redirect page.
                response.setContentType("text/html; charset=UTF-8");
                response.setHeader("Cache-Control", "no-cache");
                PrintWriter out = response.getWriter();

                out.print("<HTML>" +
                                  "<SCRIPT LANGUAGE=\"JavaScript\">" +
                                      "location.href=\"/_common/lvl5/darkblank.html\" " +
                                  "</SCRIPT>" +
                                  "</HTML>");
                return;

            }
        }

            // Only the exact lowercase value "true" enables copying, while gogeo below is compared
            // without regard to case.
            boolean copySession = false;
            String copyString = request.getParameter("cpyses");
            if (copyString != null){
                copySession = copyString.equals("true");
            }

            if(copySession){
                // Copying works only for browser sessions; any other session type aborts
                // navigation with a ServletException.
                if(! (us instanceof WebBrowserSession))
                    throw new ServletException("Attempt to copy session that isn't a WebBrowserSession");

                // Reassigning us makes the location update and makeQueryString below act on the
                // copied session and its id.
                us = WebBrowserSession.createNew((WebBrowserSession)us, true, request, false);
                
                if(trace.detail) trace.info("copied the usersession: " + us.toString());
            }

        Location location = null;

        // gogeo=true navigates to the geographic tree
        boolean goGeo = false;
        String goGeoString = request.getParameter("gogeo");
        if(goGeoString != null)
            goGeo = "true".equalsIgnoreCase(goGeoString);

        try {
            if (goGeo){
                // The fixed request ignores the path of the incoming request and goes straight to
                // the geographic tree.
                location = us.updateLocation(new LocationRequest("/trees/geographic", "action-set"));
            }
            else
                location = us.updateLocation(request);

            // The page's existence is checked before forwarding, so a missing page fails with its
            // base document name instead of a dispatcher error.
            if(!location.doesCurrentPageExist(us, request)) throw new ServletException("Missing file: " + location.getCurrentBaseDocument());

            pageUri = location.getCurrentPage(us, request);

        }

        catch (InvalidLocationException e){
            throw new ServletException("Invalid URI", e);

        }

        catch (InvalidActionSetException e)
        {
            // Here location is still null, and the fallback page depends only on whether the
            // client has a profile: the WAP blank page or the textured HTML blank.
            ClientProfile clientInfo = UIDetective.getUserAgentProfile(request.getSession());
            if(  clientInfo != null)
                pageUri = "/_common/wap/blank.jsp";
            else
                pageUri = "/_common/lvl5/texturedblank.html";
        }

        // The currentPage attribute is stored only when a location was resolved, which skips the
        // action-set fallback.
        if(location != null)
            request.getSession().setAttribute("currentPage", location.getCurrentPage(us, request));

            // The separator depends on pageUri: "/a.jsp?x=1" gets "&wbs=7", while "/a.jsp" gets
            // "?wbs=7".
            RequestDispatcher dispatcher = request.getRequestDispatcher(pageUri
                    + (((pageUri.indexOf("?")>-1)?"&":"?")
                    + makeQueryString(request, us)));
            dispatcher.forward(request, response);
        }
        catch(Throwable t){
            if(trace.on) {
                trace.error("Error in NavigationMapperServlet",t);
            }
            // JasperException is a subclass of ServletException, so it must be tested first or it
            // would be rethrown without the compile message.
            if(t instanceof JasperException){            //catches errors in JSPs that are not compilable
                throw new ServletException("The JSP page has failed to compile.", t);
            }
            else if(t  instanceof ServletException){
                throw (ServletException)t;
            }
            else if(t  instanceof IOException) {
                throw (IOException)t;
            }
            else if(t  instanceof CJRuntimeException){
                throw (CJRuntimeException)t;
            }
            else if(t instanceof InternalError){
                // An InternalError is reported as a navigation path that is too long, and its
                // cause is not attached.
                throw new ServletException("The navigation path for this JSP is too long");
            }
            else {
                throw new ServletException("Error in NavigationMapperServlet", t);
            }

        }
    }

    /**
     * For a new session the query is rebuilt from the parameter map so it can carry the new
     * session's id; for an existing session the original query string is passed through, or ""
     * when there is none.
     */
    private String makeQueryString(HttpServletRequest request, PlatformUserSession us) {

        if (us.isNew()){
            Map params = request.getParameterMap();
            StringBuffer queryString = new StringBuffer(40);

            // Each parameter name is visited once, in the map's order; modalpopup and cpyses are
            // dropped, so the forwarded page does not trigger another session copy.
            for (Iterator it = params.keySet().iterator(); it.hasNext(); ){
                String key = (String)it.next();

                // The client's wbs value is replaced with the id of the current, possibly just
                // copied, session.
                if(key.equals("wbs")){ 
                    // A separator goes in only once the buffer is non-empty, so the first pair
                    // gets no leading "&".
                    if(queryString.length() != 0) queryString.append("&");
                    queryString.append(key);
                    queryString.append("=");
                    queryString.append(us.getId());
                }else if (key.equals("modalpopup")|| key.equals("cpyses")){
                    // Don't need any of these!
                }else if (key.equals("nextpage")){
                    if(queryString.length() != 0) queryString.append("&");
                    queryString.append(key);
                    queryString.append("=");
                    // nextpage is re-encoded from its first value, so characters such as "&"
                    // inside it cannot split the rebuilt query.
                    queryString.append(CJIO.urlQuery(request.getParameter("nextpage")));
                }else{
                    // For a repeated parameter only one value survives: a=1&a=2 becomes a=1.
                    if(queryString.length() != 0) queryString.append("&");
                    queryString.append(key);
                    queryString.append("=");
                    String[] values = (String[]) params.get(key);
                    // A bit of a hack, just use the first element in the array
                    queryString.append(CJIO.urlQuery(values[0]));
                }
            }
            return queryString.toString();
        }

        return request.getQueryString() != null ? request.getQueryString() : "";
    }
}
