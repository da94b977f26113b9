/*
 * Picks the error page for the failed request's client and words its status for users and for the
 * logs. Callers get a subclass from create, chosen by the client profile in the error context, and
 * call sendResponse; the subclasses build on getErrorCodeString and getEndUserErrorMsgString.
 * consoleLog and catalinaLog write the same one-line summary, with the exception's stack trace
 * when there is one, to the server's trace or to the servlet container's log.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.util.lvl5.ErrorResponseLvl5;
import com.callazo.green.web.util.wap.ErrorResponseWap;

import javax.servlet.ServletContext;

/**
 * The error page of a failed request, in the form its client reads (see AbstractResponseGenerator),
 * and the logging of the failure.
 */
public abstract class AbstractErrorResponse {
    private static final CJTrace trace = new CJTrace(AbstractErrorResponse.class);

    protected final ErrorContext errorContext;

    protected AbstractErrorResponse(ErrorContext errorContext) {
        this.errorContext = errorContext;
    }

    public static AbstractErrorResponse create(ErrorContext errorContext) {
        ClientProfile profile = errorContext.getUIType();
        // Without a client profile the request is treated as a desktop HTML browser, so it gets
        // the Lvl5 page.
        int handler = profile == null ? ClientProfile.HTMLW3C : profile.getHandlerType();
        // Only these three small-screen handler types get the WAP page; every other type gets the
        // Lvl5 one.
        if (handler == ClientProfile.WML || handler == ClientProfile.XHTML || handler == ClientProfile.XHTMLMP) {
            return new ErrorResponseWap(errorContext);
        }
        return new ErrorResponseLvl5(errorContext);
    }

    public abstract void sendResponse();

    /**
     * @return the HTTP reason of the status code ("Not Found" for 404), or "Unknown"
     */
    protected String getErrorCodeString(Integer statusCode) {
        if (statusCode == null) {
            return "Unknown";
        }
        // The null check above must come first, since switching on a null Integer throws when it
        // is unboxed.
        switch (statusCode) {
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 408: return "Request Timeout";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            default: return "Unknown";
        }
    }

    /**
     * @param htmlUri the request's address, already made HTML
     * @return the message a user reads about the failed request (HTML)
     */
    protected String getEndUserErrorMsgString(Integer statusCode, String htmlUri, Throwable exception) {
        // A missing status is worded as a server error (500).
        int status = statusCode == null ? 500 : statusCode;
        // For example, 404 with htmlUri "/x.jsp" gives "The page /x.jsp was not found."; with a
        // null htmlUri it gives "The page was not found."
        if (status == 404) {
            return "The page " + (htmlUri == null ? "" : htmlUri + " ") + "was not found.";
        }
        if (status == 403 || status == 401) {
            return "You are not allowed to see the page " + (htmlUri == null ? "" : htmlUri) + ".";
        }
        // For example, 500 with no address and an exception gives "The server could not answer the
        // request because of an error."
        return "The server could not answer the request" + (htmlUri == null ? "" : " for " + htmlUri)
                + (exception == null ? "." : " because of an error.");
    }

    /**
     * Builds the single line both logs get, so the trace and the container log describe a failure
     * the same way.
     */
    private static String describe(ErrorContext errorContext) {
        return "status=" + errorContext.getStatusCode() + " uri=" + errorContext.getRequestUri()
                + " servlet=" + errorContext.getServletName() + " message=" + errorContext.getErrorMessage()
                + " user=" + errorContext.getUserInfo();
    }

    /**
     * Writes the failure to the server's trace.
     */
    public void consoleLog(ErrorContext errorContext) {
        // The exception is passed on its own so its stack trace is logged, not only its text.
        if (errorContext.getException() != null) {
            trace.error("Request failed: " + describe(errorContext), errorContext.getException());
        } else {
            trace.error("Request failed: " + describe(errorContext));
        }
    }

    /**
     * Writes the failure to the web server's log.
     */
    public void catalinaLog(ErrorContext errorContext, ServletContext context) {
        if (errorContext.getException() != null) {
            context.log("Request failed: " + describe(errorContext), errorContext.getException());
        } else {
            context.log("Request failed: " + describe(errorContext));
        }
    }
}
