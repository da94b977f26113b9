/*
 * Forwards a WAP client to an error page for its markup type, carrying the error text. The page
 * path comes from the session's client profile, and the generator's sendContent runs whether or
 * not the forward succeeds.
 */
package com.callazo.green.web.util.wap;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.util.AbstractErrorResponse;
import com.callazo.green.web.util.ErrorContext;

public class ErrorResponseWap 
    extends AbstractErrorResponse
{
    public ErrorResponseWap(ErrorContext errorContext)
    {
        super(errorContext);
    }

    public void sendResponse()
    {
        String errorMessage = null;

    	// The JSP exception's message is used unless the context says to ignore it; otherwise the
    	// context's error message is used.
    	if (errorContext.getJspException() != null && !errorContext.getIgnoreException())
    	    errorMessage = errorContext.getJspException().getMessage();
    	else
    	    errorMessage = errorContext.getErrorMessage(); 
   	
		StringBuffer buff = new StringBuffer("/_common/wap/");
		// Determine which type of handler to use.
	    ClientProfile clientProfile = 
	        UIDetective.getUserAgentProfile(errorContext.getRequest().getSession());
	    int handler = clientProfile.getHandlerType();
	    // Handler 1 gives "/_common/wap/xhtml/error.jsp"; any value other than 0, 1 or 2 adds
	    // nothing, leaving "/_common/wap//error.jsp".
	    switch (handler)
	    {
	        case 0:
	        	buff.append("wml");
	            break;
	        case 1:
	        	buff.append("xhtml");
	            break;
	        case 2:
	        	buff.append("xhtmlmp");
	            break;
	    }
   
	    buff.append("/error.jsp");
	    
        // A null message still gives the bare "?=" suffix.
        buff.append("?=" + (errorMessage == null ? "" : CJIO.urlQuery(errorMessage)));
        
        try {
        	errorContext.getRequest().getRequestDispatcher(buff.toString()).forward(errorContext.getRequest(), errorContext.getResponse());
        	
        } catch (Exception e) {
            // Forwarding failures are logged.
            errorContext.getRequest().getServletContext().log("Forward to error page failed", e);
        }

        errorContext.getGenerator().sendContent("");
    }
}
