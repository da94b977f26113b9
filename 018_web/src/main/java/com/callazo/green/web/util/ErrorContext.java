/*
 * Gathers what an error page needs for one failed request: the standard javax.servlet.error
 * attributes, the user session, a response generator and the client profile. When the container
 * supplied a JSP exception, the constructor also decides whether it is an expected session or
 * sequence case to ignore. For an expired session whose id did not come from a cookie, it writes a
 * redirect page into the response. Contexts can be pushed onto one static list shared by all
 * requests, which static methods test, return and clear.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import org.apache.jasper.JasperException;

public class ErrorContext {

    private String errorMessage = null;
    private Throwable exception = null;
    private Throwable jspException = null;
    private String servletName = null;
    private String requestUri = null;
    private Class exceptionClass = null;
    private Integer statusCode = null;
    /**
     * Names of all request attributes in the order enumerated; toString is its only reader.
     */
    private List reqAttrsList = null;
    private ClientProfile uiType = null;
    private AbstractResponseGenerator generator = null;
    /**
     * Set only from jspException in the constructor, so an error that arrives only as the servlet
     * exception attribute leaves it false.
     */
    private boolean ignoreException = false;
    private UserSession currentSession = null;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private Date time;

    public static String CONTROLJ_HTML_REQUEST = "CONTROLJ_HTML_REQUEST";

    /**
     * Shared by all requests. push, hasErrors and purgeErrors hold the list's lock. getErrors
     * returns this live list, not a copy: a caller iterates and purges it holding the list's lock,
     * as ErrorManagerRegistrant does. It grows until purgeErrors is called.
     */
    private static ArrayList errorFifo = new ArrayList();

    /**
     * Steps run in a fixed order: profile, session, generator, attribute scan, URI fallback, then
     * the ignore decision, which needs the jspException found by the scan.
     */
    public ErrorContext(HttpServletRequest request, HttpServletResponse response) throws Exception{
        this.request = request;
        this.response = response;
        this.time = new Date();

        //do a typical UI interrogation
        uiType = UIDetective.interrogate(request);

        // See if the error occurred within an active session ...
        // PlatformUserSession.findCurrentSession() may throw an exception.
        // Catch it silently.
        try{
            // Any failure in either session lookup is swallowed and leaves currentSession null,
            // which getUserInfo reports as unknown.
            currentSession = PlatformUserSession.findCurrentSession(request);
        }catch(Throwable th){}

        // If current user session is not found, try to find any user session for the request.
        try{
            if (currentSession == null){
                // getSession(false) never creates a session; its result is not kept.
                request.getSession(false);
                currentSession = PlatformUserSession.findAnySession(request);
            }
        }catch(Throwable th){}

        generator = AbstractResponseGenerator.create(request,response);

        Enumeration reqAttrs = request.getAttributeNames();
        reqAttrsList = new ArrayList();
        // Names are compared ignoring case and each match is cast to its expected type, so an
        // attribute of another type throws ClassCastException out of the constructor.
        while (reqAttrs != null && reqAttrs.hasMoreElements())
        {
            String attr = (String) reqAttrs.nextElement();
            reqAttrsList.add(attr);

            //servlet error attributes
            if (attr.equalsIgnoreCase("javax.servlet.error.message"))
            {
                errorMessage = (String) request.getAttribute(attr);

            }
            else if (attr.equalsIgnoreCase("javax.servlet.error.exception"))
            {
                exception = (Throwable) request.getAttribute(attr);

            }
            else if (attr.equalsIgnoreCase("javax.servlet.error.servlet_name"))
            {
                servletName = (String) request.getAttribute(attr);

            }
            else if (attr.equalsIgnoreCase("javax.servlet.error.request_uri"))
            {
                requestUri = (String) request.getAttribute(attr);

            }
            else if (attr.equalsIgnoreCase("javax.servlet.error.exception_type"))
            {
                exceptionClass = (Class) request.getAttribute(attr);

            }
            else if (attr.equalsIgnoreCase("javax.servlet.error.status_code"))
            {
                statusCode = (Integer) request.getAttribute(attr);

            }
              //JSP 2.0 specific attributes
            else if (attr.equalsIgnoreCase("javax.servlet.jsp.jspException"))
            {
                jspException = (Throwable) request.getAttribute(attr);
            }
        }

        //check servlet container independent values later
        if (requestUri == null){
            // Falls back to the URI of the error request itself when the container set no
            // request_uri attribute.
            requestUri = request.getRequestURI();
        }

        // check if user has disabled Cookies
       if(jspException != null){

            try
            {
                ignoreException = setIgnoreException(request, response, jspException);
            }
            catch (IOException err)
            {
                // The IOException can only come from writing the cookie redirect in
                // setIgnoreException; it is rethrown as CJException.
                throw new CJException("Unable to inform user that their User session has expired");
            }
        }
    }

    public Throwable getGenericException(){
        // The JSP exception wins when both are present.
        return jspException != null ? jspException : exception;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public Throwable getException(){
        return exception;
    }

    public Throwable getJspException(){
        return jspException;
    }

    public String getServletName(){
        return servletName;
    }

    public String getRequestUri(){
        return requestUri;
    }

    public Class getExceptionClass(){
        return exceptionClass;
    }

    public Integer getStatusCode(){
        return statusCode;
    }

    public ClientProfile getUIType(){
        return uiType;
    }

    public boolean getIgnoreException(){
        return ignoreException;
    }

    public UserSession getSession(){
        return currentSession;
    }

    public String getUserInfo(){
        return getSession() == null ? "unknown" : getSession().toString();
    }

    public Date getTime(){
        return time;
    }

    public AbstractResponseGenerator getGenerator(){
        return generator;
    }

    public void push(){
        // Appends under the list lock, so entries keep the order in which threads pushed them.
        synchronized (errorFifo) {
            errorFifo.add(this);
        }
    }

    public static boolean hasErrors() {
        synchronized (errorFifo) {
            return errorFifo.size() > 0;
        }
    }

    public static void purgeErrors() {
        synchronized (errorFifo) {
            errorFifo.clear();
        }

    }

    public static List getErrors() {
        return errorFifo;
    }

    @Override
    public String toString()
    {
        // Lists only the client profile and the attribute names, not the error values.
        StringBuffer buff = new StringBuffer();

        buff.append("UITYPE = [");
        buff.append(uiType);
        buff.append("]\n");
        for (int i = 0; reqAttrsList != null && i < reqAttrsList.size(); i++)
        {
            buff.append("attr = [");
            buff.append((String) reqAttrsList.get(i));
            buff.append("]\n");
        }

    return buff.toString();
    }

    private boolean setIgnoreException(HttpServletRequest request, HttpServletResponse response, Throwable ex) throws IOException
    {
        // Branches are tried in order and only the first matching type applies. A
        // CJSequenceException or CJInvalidSessionException is always ignored, and a zombie session
        // exception is ignored only when the binder reports its dead session unhealthy.
        boolean returnValue = false;
        
        /**
         * Determine if we're dealing with an expected case which needs to
         * be ignored.
         */
        if (ex instanceof CJSequenceException){
            returnValue = true;
        }
        else if (ex instanceof CoreDataSession.ZombieException)
        {
            // check for proper binder, session must be restarted if binder failed.
            if (!isBinderHealthy(request, ((CoreDataSession.ZombieException) ex).getDeadSession()))
                returnValue = true;
        }
        else if (ex instanceof CJExpiredUserSessionException){

            // A session id not taken from a cookie is read as cookies being disabled, so a script
            // page redirecting to the cookie failure message is written; the exception is ignored
            // either way.
            if (!request.isRequestedSessionIdFromCookie())
            {
                // it appears they are running with cookies disabled
                response.setContentType("text/html; charset=UTF-8");
                response.setHeader("Cache-Control", "no-cache");
                PrintWriter out = response.getWriter();

                out.print("<HTML><SCRIPT LANGUAGE=\"JavaScript\">location.href=\"/_common/lvl5/failuremessage.jsp?message1=Cookies_are_disabled\" </SCRIPT></HTML>");
            }
            returnValue = true;
        }
        else if (ex instanceof CJInvalidSessionException){

            returnValue = true;
        }
        else if (ex instanceof JspException){

            // A JspException is ignored only when its root cause is an invalid session exception.
            if (((JspException)ex).getRootCause() != null && 
                    ((JspException)ex).getRootCause() instanceof CJInvalidSessionException)
            {
                returnValue = true;
            }
        }
        else if (ex instanceof ServletException ||
                ex instanceof IOException ||
                ex instanceof RuntimeException ||
                ex instanceof JasperException)
        {
            //a servlet exception caused by a zombie session
            if (ex instanceof ServletException && ((ServletException)ex).getRootCause() != null &&
                    ((ServletException)ex).getRootCause() instanceof CoreDataSession.ZombieException)
            {
                // check for proper binder, session must be restarted if binder failed.
                if (!isBinderHealthy(request, ((CoreDataSession.ZombieException) ((ServletException)ex).getRootCause()).getDeadSession()))
                    returnValue = true;
            }
            //a sequence exception wrapped in another exception
            if (ex.getMessage() != null && ex.getMessage().indexOf("CJSequenceException:") >= 0){
                // The checks in this branch are independent, so any of them can set the flag; e.g.
                // a RuntimeException whose message contains "CJSequenceException:" is ignored even
                // with a healthy binder.
                returnValue = true;
            }
            //Didn't know what the Throwable is, so perform the session health check
            if (!isBinderHealthy(request, null))
            {
                // With no known session the health check receives null; an unhealthy binder makes
                // any exception of these types ignored.
                returnValue = true;
            }
        }
        return returnValue;
    }
    
    /*
     * Determines if the PrimitiveAssociator binder is in a healthy state to continue operating after a CJException.
     */
    private boolean isBinderHealthy(HttpServletRequest request, CoreDataSession session){
    	// An exception of any kind, including a missing current session, and a missing associator
    	// both count as unhealthy; session goes to isHealthy unchanged and may be null.
    	try {
    	    PlatformUserSession psess = PlatformUserSession.findCurrentSession(request);
    	    PrimitiveAssociator binder = psess.getAssociator();
    	    return (binder == null) ? false : binder.isHealthy(session);
    	}
    	catch (Exception e) {
    		return false;
    	}
    }

    /**
     * @return the request
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * @param request the request to set
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @return the response
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * @param response the response to set
     */
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }
}
