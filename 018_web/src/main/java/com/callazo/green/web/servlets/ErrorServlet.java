/*
 * Turns each request into an error response, then maybe logs it. It builds an ErrorContext from
 * the request and response and, unless that context says to ignore the exception, asks
 * AbstractErrorResponse.create for a response object and sends it. Only after sending does it log
 * to the console and, through the servlet context, to catalinaLog. A 403 or 404 is logged only
 * when logBadURL allows it. A CJException is dropped silently; any other Throwable is traced and
 * printed, so no exception leaves the servlet.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.util.AbstractErrorResponse;
import com.callazo.green.web.util.ErrorContext;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that creates error responses and logs bad requests.
 */
public class ErrorServlet extends HttpServlet
{
    private static final CJTrace trace = new CJTrace(ErrorServlet.class);

    /**
     * {@inheritDoc}
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        try
        {
            ErrorContext errorContext = new ErrorContext(request, response);
            if (!errorContext.getIgnoreException())
            {
                AbstractErrorResponse currentErrorResponse = AbstractErrorResponse.create(errorContext);
                // The response goes out before any logging, so a failure while logging reaches the
                // catch blocks only after the client already has its error page.
                currentErrorResponse.sendResponse();
                int statusCode = errorContext.getStatusCode();
                // Every status other than 403 and 404 is logged. For example, a 500 is always
                // logged, while a 404 is logged only when logBadURL returns true.
                if (!(statusCode == 403 || statusCode == 404) || logBadURL())
                {
                    currentErrorResponse.consoleLog(errorContext);
                    currentErrorResponse.catalinaLog(errorContext, getServletContext());
                }
            }
        }
        catch (CJException ignored)
        {
        }
        catch (Throwable ex)
        {
            // The trace call depends on the general flag, but the stdout message and stack trace
            // below are printed in every case.
            if (trace.general)
                trace.error("Error in the ErrorServlet", ex);
            System.out.println("Error in the ErrorServlet:");
            ex.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException
    {
        doGet(pRequest, pResponse);
    }

    /**
     * In developer mode this always returns true. Otherwise it returns true only when logs are not
     * limited and the log_bad_urls attribute is true, which defaults to false. When doesLimitLogs
     * is true the attribute is never read. A database failure yields false.
     */
    private boolean logBadURL()
    {
        boolean log = true;

        if(!CoreProduct.isDeveloper())
        {
            try{
                log = !CoreProduct.doesLimitLogs() &&
                      CoreDataSession.getBooleanAttribute("/trees/config/system/log_bad_urls",
                                                          CoreNode.VALUE, false);
            } catch (CoreDatabaseException e){
                 log = false; /* can not get value of this attribute in the database. */
            }
        }
        return log;
    }

}
