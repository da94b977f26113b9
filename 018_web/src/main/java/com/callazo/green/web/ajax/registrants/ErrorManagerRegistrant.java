/*
 * Answers an AJAX poll with the browser session's pending errors. The constructor swaps a child
 * session for its root session, so errors are read from and logged against the root. process first
 * moves Java errors caught on JSPs from ErrorContext into the session's error log, then clears
 * them. It then wraps any user errors held by the session's ErrorManager into a single
 * UserErrorRoot payload for the client.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.web.ajax.bean.UserError;
import com.callazo.green.web.ajax.bean.UserErrorRoot;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

public class ErrorManagerRegistrant extends Registrant {
    private static final CJTrace trace = new CJTrace(ErrorManagerRegistrant.class);

    public ErrorManagerRegistrant(WebBrowserSession wbs) {
        super(wbs);
        try {
            if (wbs.isAChildSession()) {
                // Replaces the inherited session; if the root lookup fails, the child session
                // stays in use and only a trace line is written.
                this.wbs = wbs.getRootWebBrowserSession(wbs.getVerificationKey());
            }
        } catch (CJInvalidSessionException e) {
            trace.error("Could not find the root user session.");
        }
    }

    @Override
    public List process(MessagePayload requestPayload) {
        List messagePayloads = new ArrayList<>();
        ErrorManager errorMngr = wbs.getErrorManager();
        
        //Need to see if there are any Java errors caught on the JSPs and send them to Green
        if (ErrorContext.hasErrors()) {
            List javaErrors = ErrorContext.getErrors();
            // The lock is held across both the loop and purgeErrors, so the entries logged and the
            // entries purged come from the same pass.
            synchronized (javaErrors) {
                for (int i = 0; i < javaErrors.size(); i++) {
                    ErrorContext thisContext = (ErrorContext) javaErrors.get(i);
                    // A null context, or one with neither exception set, is still logged, with an
                    // empty trace.
                    String traceString = "";
                    if (thisContext != null) {
                        // When both are set, the general exception wins over the JSP exception.
                        if (thisContext.getException() != null) {
                            traceString = CJIO.traceToString(thisContext.getException());
                        } else if (thisContext.getJspException() != null) {
                            traceString = CJIO.traceToString(thisContext.getJspException());
                        }
                        // A root cause is appended after the main trace, giving for example "trace
                        // A", the Root Cause separator line, then "trace B".
                        if (thisContext.getException() instanceof ServletException) {
                            ServletException servletEx = (ServletException) thisContext.getException();
                            if (servletEx.getRootCause() != null) {
                                traceString += "\r\n----- Root Cause -----\r\n";
                                traceString += CJIO.traceToString(servletEx.getRootCause());
                            }
                        }
                    }
                    wbs.logError(3002, traceString, true);
                }
                // Purging after logging keeps the next poll from logging the same errors again.
                ErrorContext.purgeErrors();
            }
        }

        //Send User Errors to applicable applications
        if (errorMngr.hasUserErrors()) {
            UserErrorRoot allUserErrors = new UserErrorRoot();
            List userErrorList = new ArrayList();
            for (Object o : errorMngr.getUserErrors()) {
                ErrorManager.ErrorMessage msg = (ErrorManager.ErrorMessage) o;
                userErrorList.add(new UserError(msg.message, msg.detailText, Boolean.valueOf(msg.infoOnly)));
            }
            allUserErrors.setChildren(userErrorList);
            // The result holds at most one payload and is empty when there are no user errors.
            messagePayloads.add(allUserErrors);
        }
        return messagePayloads;
    }
}
