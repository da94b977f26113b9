package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.wizards.WebWizard;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ImportClippingServlet extends ServletBase {
	private static final CJTrace trace = new CJTrace (ImportClippingServlet.class);
	
    /**
     * handle a doGet() request
     * @param req the servlet request data
     * @param resp the servlet response data
     */
    public void doGet (HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
		WebBrowserSession wbs=null;
		try
		{
			String wbsStr = req.getParameter("wbs");
			if (wbsStr == null) {
				HttpSession session = req.getSession();
                Integer clippingId = (Integer)session.getAttribute("CLIPPINGSESSIONID");
                if (clippingId == null) {
                    return;
                }
                wbsStr = clippingId.toString();
			}
			wbs = (WebBrowserSession) WebBrowserSession.getVerifiedSession(Integer.parseInt(wbsStr), req.getSession().getId());				
		} catch (CJInvalidSessionException ex) {
			trace.error("no user session found",ex);
			return;
		} catch (CJException e) {
			throw new ServletException(e);
		}
		
		WebWizard.getInstance(wbs).doAction(req, resp);
	}


    /**
     * same as doGet(), except it handles a doPost
     * @param req the servlet request data
     * @param resp the servlet response data
     */
    public void doPost (HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        doGet (req, resp);
    }

}
