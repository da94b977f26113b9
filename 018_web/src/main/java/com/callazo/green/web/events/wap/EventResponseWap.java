/*
 * Produces the WAP form of an event response by forwarding the current request to a shared events
 * JSP, with the session id and the session's current location as query parameters. Checked
 * failures from the generator or the forward are rethrown as CJException.
 */
package com.callazo.green.web.events.wap;

import com.callazo.green.common.CJException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.events.AbstractEventResponse;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventResponseWap extends AbstractEventResponse {

	public EventResponseWap() {
	}

	public EventResponseWap(EventContext eventContext) {
		super(eventContext);
	}

	@Override
    protected void sendError(String msg) throws CJException {
        // Any exception from the generator is rethrown as a CJException that carries only its
        // text, so the stack trace is lost.
        try {
			eventContext.getGenerator().sendContent("// ERROR MESSAGE");
        } catch (Exception ex) {
            throw new CJException(ex.toString());
        }
	}

	@Override
    protected void sendResponse() throws CJException {
	    try {
			HttpServletResponse resp = eventContext.getResponse();
            HttpServletRequest req = eventContext.getRequest();
	     	// If there is no response, nothing is forwarded and the method returns quietly.
	     	if ((resp != null)) {
	            // The session must be a SmallTextUserSession with a current location; otherwise
	            // the cast or the getDbid call throws, and the IOException handler does not catch
	            // it.
	            SmallTextUserSession us =  (SmallTextUserSession) eventContext.getSession() ;
				String urlPath = null;
				urlPath = LocationRequest.encodeLocationUri("",null,null,null,null,null) +
						"&page=/_common/wap/events.jsp&wbs=" + us.getId() +
						"&location=" + us.getCurrentLocation().getDbid();
                try {
                    req.getRequestDispatcher(urlPath).forward(req,resp);
                } catch (ServletException e) {
                    throw new CJException("", e);
                }
			}
        } catch (IOException ex) {
            throw new CJException(ex.toString());
        }
    }

}
