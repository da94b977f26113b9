package com.callazo.green.web.servlets.wap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.util.CookieHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * small WAP graphics enabled text interface Servlet
 * Designed to perform a logout by invalidating the http session and doing a redirect to the index page,
 * which sends on to the login page.
 */
public class LogoutServlet extends HttpServlet
{
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Go through all this trouble only to log an audit entry and remove the deviceId from the user's session.  Otherwise there is a security risk
		// for authenticating a device who is coming in through the login page
		SmallTextUserSession wus = null;
		boolean isLwtForced = false;
		try
		{
			wus = SmallTextUserSession.verifySession(req);
			String uid = SmallTextUserSession.getDeviceId(req);
			String uA = req.getHeader("user-agent");
			AuditLog.logComment(wus.getOperator(), null, "Web Logout from device=" + ( (uA == null) ? uid : uA ));
			
			
			//We need to remove this case from the operator if we have the loginational device id 
			//which is the login name used
			//or in the case where the operator has become unregistered by someone
			//remove the cookie

			if( uid == null )
				uid = wus.getOperator().getLoginName();		
			
			if( uid != null)
			{
				try{
				SmallTextUserSession.removeDeviceIdFromOperator(uid, wus);
				}catch(CJException ex){
					//don't worry we had no device id so nothing was done			
				}
			}
		}
		catch(CJInvalidSessionException e)
		{
			//we are already logged out so just carry on.
		}
		
		Cookie cookie = CookieHelper.getCookie("device-id", req);
		if (cookie != null) {
			//try to remove the cookie if possible
			cookie.setValue("");
			cookie.setMaxAge(0);
			cookie.setPath("/");
			cookie.setSecure(req.isSecure());

			resp.addCookie(cookie);
		}

		HttpSession session = req.getSession(false);
		UIDetective detective = new UIDetective(req);
		String forceTypeParam = detective.getUITypeForceParameter();
        
		//destroy current session
		if(session != null)
		{
			session.invalidate();
		}

		//redirects back to the index url there which then sends to login page
		String home = "/?" +forceTypeParam;		
		resp.sendRedirect(home);
	}

	/**
	 * Processes requests for HTTP <code>POST</code> methods.
	 * @param req servlet request
	 * @param resp servlet response
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req, resp);
	}

}
