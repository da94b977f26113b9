package com.callazo.green.web.servlets.wap;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.InvalidActionSetException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.portable.navigation.OptionLinkIterator;
import com.callazo.green.web.servlets.CJPageContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * small WAP graphics enabled text interface Servlet
 * Designed to perform a Back return to the previous context and display it
 */
public class BackServlet extends HttpServlet
{
	private static final CJTrace trace = new CJTrace(BackServlet.class);
    /** doGet
     *  used to perform a back return to the previous web context in the history.
     *  Verifies that the location matches the one user is coming back from for secure navigation
     *  Then sends the previous context
     *
     * @param req with
     * 		oldlocation - if not null used to verify context back is coming from is consistent
     *      suppressinitialpop - if true then does not pop out of value form to resend from
     * @param resp resolveurl that is old context once context is set to new location
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            SmallTextUserSession us = (SmallTextUserSession) PlatformUserSession.findCurrentSession(req);

            HttpSession session = req.getSession();
            OptionLinkIterator.clearIteration(session);
            String temp = req.getParameter("suppressinitialpop");
            boolean suppressInitialPop = false;
            if (temp != null &&
                temp.equalsIgnoreCase("true"))
            {
            	suppressInitialPop = true;
            }
            String oldLocation = req.getParameter("oldlocation");
            if(oldLocation != null)
            {
            	try{
            		us.verifyCurrentContext(oldLocation);
            	}catch(InvalidLocationException ile){
            		// is ok to proceed anyway and redirect
            	}catch(InvalidActionSetException ias){
            	    // verify context should have updated these correctly
            	}
            }

            goBack(us, suppressInitialPop, resp);
        }
        catch(CJInvalidSessionException ex)
        {
            if(trace.general)
            {
                trace.error("No session to get back info from!");
            }
            resp.sendRedirect("/");
        }
    }

    /** doPost
     *   called when a post is done to the back Servlet but does same thing as a get
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req, resp);
    }//doPost()

    /** goBack
     *  pops from the users session history which causes session to go back as well
     *  sends a redirect to the new location for reset to happien
     * @param us with current session location that is being left
     * @param suppressInitialPop if true does not pop the current location from history
     * @param resp with info to return the page users back location set to
     * @throws IOException
     */
    public static void goBack(SmallTextUserSession us, boolean suppressInitialPop, HttpServletResponse resp) throws IOException
    {
        if(! suppressInitialPop)
        {
        	us.popContext();
        }
        CJPageContext context = us.peekContext();
        String url = context.getResolvedUrl();
        String encodedUrl = resp.encodeURL(url);
		resp.sendRedirect(encodedUrl);                        
    }
}
