/*
 * Handles a value submitted for a control widget. It finds the caller's SmallText user session and
 * builds the value. It then resolves the association that created the widget's updater, lets that
 * updater format the value, stores it through the session's associator and commits the core data
 * session. On success the request is forwarded back to the session's current location. If storing
 * fails, the user is redirected to a failure page with the error text, and a missing session ends
 * the request with a ServletException.
 */
package com.callazo.green.web.servlets.wap;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that is tasked to intercept the submission of a value for a
 * control widget on a SmallText page.
 */
public class Submit extends HttpServlet
{
    private static final CJTrace trace = new CJTrace(Submit.class);

    public void doGet(HttpServletRequest req, HttpServletResponse resp)  throws ServletException, IOException
    {
        if(trace.general)
            trace.info("Submitted: "+req.getQueryString());
        SmallTextUserSession us = null;
    	try
    	{
            us = (SmallTextUserSession)PlatformUserSession.findCurrentSession(req);
    	}
    	catch(CJInvalidSessionException ex)
    	{
            if(trace.general)
                trace.error("No session to get back info from!");
            throw new ServletException("No session to get back infor from!");
    	}
	    String value = req.getParameter("value");
	    String id = req.getParameter("comboid");
	    String sep = req.getParameter("separator");
	    String vx = req.getParameter("value-ext");
	    // Separator and value-ext are joined onto value only when both are given, e.g. value 12,
	    // separator : and value-ext 30 give 12:30.
	    if(sep != null && vx != null)
		    value = new StringBuffer(value).append(sep).append(vx).toString();
        if(trace.general)
            trace.info("Submitting value="+value+" for id="+id);
        // Without comboid nothing is stored and the request goes straight back to the location
        // page.
        if ( id != null)
        {
	        try
	        {
                // Use the user session's associator to get back the association where this updater was created.
                String primId = PrimitiveAssociation.getIdFromUpdaterId(id);
                PrimitiveAssociator associator = us.getAssociator();
                // The association is found by the id derived from the updater id, while the
                // updater itself is fetched by the full updater id.
                PrimitiveAssociation assoc = (PrimitiveAssociation) associator.getAssociationById(primId);
                if(assoc == null)
                    throw new Exception("Could not find association for id \""+id+"\"");
                if(assoc.retrieveUpdater(id) == null)
                    throw new Exception("The association does not have an updater for id \""+id+"\"");
	    		value = assoc.retrieveUpdater(id).formatValueForCore(value);
                // The formatted value is stored under the association id, not the updater id.
                associator.setValue(primId,value);
                CoreDataSession nodeSession = associator.getCoreDataSession();
                if(nodeSession!=null)
                    nodeSession.commit();
	        }
	        catch(Exception ex)
	        {
	            trace.error("Cannot set value \""+value+"\" on id= \""+id+"\"\n",ex);
                // The exception text goes through CJIO.urlQuery before becoming message2; the
                // return after the redirect keeps the forward below from running.
                String url = resp.encodeURL("/_common/wap/failuremessage.jsp" +
                        "?message1=Value_not_set&message2=" + CJIO.urlQuery(ex.getMessage()));
                resp.sendRedirect(url);
                return;
	        }
	    }
        // newindex passes the session's current index to the location page.
        String uri = resp.encodeURL(LocationRequest.encodeLocationUri(us.getLocationObject())+"&"+"newindex"+"="+us.getIndex());
        req.getRequestDispatcher(uri).forward(req,resp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)  throws ServletException, IOException
    {
        doGet (req,resp);
    }
}
