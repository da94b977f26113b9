package com.callazo.green.web.servlets.wap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.portable.navigation.LinkBuilderUtil;
import com.callazo.green.web.portable.navigation.OptionLinkIterator;
import com.callazo.green.web.servlets.AbstractServletBase;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * small WAP graphics enabled text interface Servlet
 * Designed to perform a Login
 */
public class LoginServlet extends HttpServlet
{
	private static final CJTrace trace = new CJTrace(LoginServlet.class);

    /**
     * Here for convenience.  The type of UI system for Wap will always be "wap".
     */
    private final String wapUiType = "wap";

    private static final int USER_ENC_PASS_MISMATCH = -1;

    /** doGet
     *   used to perform a login and return setup of user session in locations tree
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doPost(req, resp);
    }

    /** doPost
     *   called when a post is done to the Login Servlet but does same thing as a get
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
		UIDetective.interrogate(req);

        //make sure that we have correctly filled headers for nocaching
		resp.setHeader("Cache-Control", "no-cache");
		resp.setHeader("Content-Location", "nocache");
        //make sure that we have correctly filled headers for nocaching
		final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
		DateFormat rfc1123Format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
		resp.setHeader("Expires", rfc1123Format.format(new Date(0)));

		if(trace.general) trace.info("Running LoginServlet");
		setUpLoginAndRedirect(req, resp);
    }//doPost()

    /**
     * setUpLogin
     *   sets up user session by doing a login using "user" and "pwd" request parameters
     *   Creates a session, then forwards to the start page for the user
     * @param req with user and pwd request parameters
     * @param resp that is set by passing filled in user session
     */
    private void setUpLoginAndRedirect(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
    {
    	renewSession(req);
    	SmallTextUserSession.closeExpired(req);

        String previousServer = req.getParameter("prv");

        try
        {
        	String originalrequest = req.getParameter("originalrequest");
        	if (originalrequest != null && originalrequest.length() > 0 && !SmallTextUserSession.canGetUserSession(req)) {
        		throw new CJException("User_no_longer_valid");
        	}

            SmallTextUserSession wus = createUserSession(req);

            // do a secondary check to ensure the password on the server is the same as the passed in one
            String serverPassword = req.getParameter("spwd");
            if (serverPassword != null) {
                CoreDataSession cds = null;
                try {
                    cds = CoreDataSession.open(wus);
                    if (!HSUtil.getPassword(cds).equals(PolicyUtils.AESdecrypt(serverPassword, PolicyUtils.KeyType.SYSTEM)))
                        throw new CJException("Server passwords out of sync");
                } finally {
                    if (cds != null) {
                        cds.close();
                    }
                }
            }

            HttpSession session = req.getSession();
            OptionLinkIterator.clearIteration(session);
            
            ServletConfig sc = getServletConfig();
        	String p = sc.getInitParameter("timeout");
        	if (p != null){
        		session.setMaxInactiveInterval( Integer.parseInt(p) );
        	}

            if(trace.general) trace.info("First time Running LoginServlet so redirecting to self to ensure a valid HttpSession");      

            //Set a cookie with this info. Verify the login will add this cookie to operator auth tokens
            Cookie devIdCookie = new Cookie("device-id", new String(wus.getDeviceId()));
            devIdCookie.setPath("/");
            devIdCookie.setSecure(req.isSecure());
            resp.addCookie(devIdCookie);

            //Add the current server as the next server in navigation history if wanted
            if (previousServer != null) {
                wus.addRemoteServerContext(previousServer);
            }
            
			// This ensures that authenticated users at least have a location in the tree.
			try{
				if(wus.getCurrentLocation() == null)
				{
					wus.updateBinders();
				}
			}catch(Exception e){
				wus.updateLocation(new LocationRequest("$sys", "action-set"));
				wus.updateBinders();
			}
			
	        String startPage = getStartPage(req, wus, UIDetective.getUserAgentProfile(req.getSession()));
        	if (wus.isNew())
        		session.setAttribute("usersession", wus);

            //forwards to the startLocation directly since already verified page will do
            req.getRequestDispatcher(startPage).forward(req, resp);
        }
        catch (NonLocalStartPageException e) {
            resp.sendRedirect(resp.encodeRedirectURL(e.getMessage()));
        }
        catch(CJException e)
        {
        	System.out.println("");
            trace.error("Invalid Login: redirecting to error page", e);

            String deviceId = SmallTextUserSession.getDeviceId(req);
            String uA = req.getHeader("user-agent");
			AuditLog.logComment(null, null, "Web Login failed from device=" + ( (uA == null) ? deviceId : uA ) + ". " + e.getMessage(), "Wap login");

            // 1021: the account has been locked
            if(e.getErrorNumber() == 1021) {
                sendToErrorPageFromCurrent(req, resp, "Invalid_Login", "This_account_has_been_locked",
                                      null, previousServer);
            }
            else if(e.getErrorNumber() == USER_ENC_PASS_MISMATCH)
            {
                redirectToLogin(req, resp);
            }
            else
            {
            	trace.error("Invalid wap login ",e);
                sendToErrorPageFromCurrent(req, resp, "Invalid_Login", null,
                                      null, previousServer);
            }
        }
        catch (Exception ex)
        {
            trace.error("Error in wap  Login: redirecting to error page", ex);
            sendToErrorPageFromCurrent(req, resp, "Invalid_Login", "Error in login process",
                                      null, previousServer);
        }
    }


    /**
     * buildBaseRedirectPath
     *  builds the first section of a redirect path for use in any sendErrorPage from current
     *  This will build information like /_common/wap/xhtmlmp  from a request
     * @param req - Http servlet to get info to build using
     * @return StringBuffer  with base of error page redirect set
     */
    private StringBuffer buildBaseRedirectPath(final HttpServletRequest req)
    {
        StringBuffer buff = new StringBuffer("/_common/");
        buff.append(wapUiType).append("/");
        ClientProfile clientProfile = UIDetective.getUserAgentProfile(req.getSession());
        int handler = clientProfile.getHandlerType();
        switch(handler)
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
            default:
                //do nothing
        }//switch(handler)
        return buff;
    }//buildBaseRedirectPath(...)

                                                                             
    /**
     * redirectToLogin
     *  forwards to the wap login page on error
     * @param resp
     * @throws IOException
     */
    private void redirectToLogin(final HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
    {
    	StringBuffer buff = buildBaseRedirectPath(req);
       buff.append("/login.jsp");
       req.getRequestDispatcher( resp.encodeURL(buff.toString()) ).forward(req,resp);
    }//redirectToLogin(...)


    /**
     * sendToErrorPage
     *  goes to the wap error page whereevr you are in the UI tree based on misc unknown situations
     * @param request through which page was called
     * @param response to return the page redirect to
     * @param messageKey1 the resource bundle key of error message to be translated into viewers current language for the page
     * @param messageKey2 the resource bundle key of error message after basic text (e.g. would put personalized message like 
     *        such and such Password has been reset) 
     * @param messageKey3 the resource bundle key of error message after message 2 (used for text after login link) 
     * @throws ServletException
     * @throws IOException
     */
    public void sendToErrorPageFromCurrent(
    		final HttpServletRequest req, HttpServletResponse resp,
            String messageKey1, String messageKey2, String messageKey3, String previousServer)
            throws IOException, ServletException
    {
        StringBuffer buff = buildBaseRedirectPath(req);
        
        
        
        buff.append("/error.jsp");
        if (messageKey1 != null)
        {
            buff.append("?message1=");
            buff.append(messageKey1);
        }

        if (messageKey2 != null)
        {
            buff.append("&message2=");
            buff.append(messageKey2);
        }

        if (messageKey3 != null)
        {
            buff.append("&message3=");
            buff.append(messageKey3);
        }
        if (previousServer != null)
        {
            buff.append("&back=").append(CJIO.urlQuery(previousServer));
        }

        req.getRequestDispatcher(resp.encodeURL(buff.toString())).forward(req, resp);

    }

    /**
     * Moves a session that holds no user session yet to a new id, so that the id used before the
     * login never becomes a logged-in one. A session that holds a user session is left as it is:
     * invalidating it would close that user session.
     */
    private static void renewSession(HttpServletRequest req)
    {
        HttpSession old = req.getSession(false);
        if (old == null)
            return;
        Map<String, Object> attrs = new HashMap<String, Object>();
        Enumeration<?> names = old.getAttributeNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (name.startsWith("usersession"))
                return;
            attrs.put(name, old.getAttribute(name));
        }
        old.invalidate();
        HttpSession session = req.getSession(true);
        for (Map.Entry<String, Object> e : attrs.entrySet())
            session.setAttribute(e.getKey(), e.getValue());
    }

    private static SmallTextUserSession createUserSession(
            HttpServletRequest req)
            throws CJException
    {
    	String user = AbstractServletBase.getInternationalParameter(req, "user");
    	String pass = AbstractServletBase.getInternationalParameter(req, "pwd");
        String epwd = AbstractServletBase.getInternationalParameter(req, "epwd");
    	
        if(user == null)
        	user = "";
        if( pass == null && epwd == null)
        	pass = "";

        SmallTextUserSession wus = null;
        try
        {
            wus = SmallTextUserSession.verifySession(req);
        }
        catch (Exception ex)
        {
        	Operator oper;
        	if(pass != null) {
        		String fromWhere = "wap browser at " + req.getRemoteAddr();
        		oper = Operator.getOperator(user, pass, false, fromWhere);
        	}else {
        		oper = Operator.getOperator(user);
        		if(!oper.getEncryptedPassword().equals(epwd)
        				|| !HSUtil.isServerPassword(CoreDataSession.getRootSession(), req.getParameter("spwd"))) {
        			req.getSession().setAttribute("path", req.getParameter("path"));
        			throw new CJException(USER_ENC_PASS_MISMATCH);
        		}
        	}

        	wus = new SmallTextUserSession(oper, null, "wap", req.getRemoteAddr());
        }
        String deviceId = SmallTextUserSession.getDeviceId(req);
        if (deviceId == null)
        {
        	deviceId = UUID.randomUUID().toString();
        }
        else
        {
        	//the deviceId already exists and this is not a new session so prohibit setUserRedirect from changing the path
        	wus.setOld();
        }
        wus.setDeviceId(deviceId);

        String uA = req.getHeader("user-agent");
		AuditLog.logComment(wus.getOperator(), null, "Web Login from device=" + ( (uA == null) ? deviceId : uA ), "Wap login");

		SmallTextUserSession.addDeviceIdToOperator(deviceId, wus);
		return wus;
    }//createUserSession(...

	private String getStartPage(HttpServletRequest request, SmallTextUserSession wus, ClientProfile clientProfile)
			throws CJException
	{
		String startPage = null;
		CoreDataSession dbSession = CoreDataSession.open(wus);
		try {

			for (int i = 0; i < 1; i++) {
				startPage = getStartPageFromRequest(request, dbSession, wus);
				if (startPage != null) {
					if (trace.detail) {
						trace.info("Using startpage of \"" + startPage + "\" from parameters in the request");
					}
					break;
				}

				startPage = getStartPageFromHistory(wus);
				if (startPage != null) {
					if (trace.detail) {
						trace.info("Using startpage of \"" + startPage + "\" from the sessions navigation history");
					}
					break;
				}

				startPage = getStartPageFromDeviceId(wus, dbSession);
				if (startPage != null) {
					if (trace.detail) {
						trace.info("Using startpage of \"" + startPage + "\" from the information under the operators deviceid");
					}
					break;
				}

				startPage = getStartPageFromOperator(wus, dbSession);
				if (startPage == null) {
					//Set to be in geographic tree at the base
					CoreNode node;
					node = dbSession.getRoot().evalToNode("$geo");
					
					startPage = LocationRequest.encodeLocationUri(node);
					if (trace.detail) {
						trace.info("Using the default startpage of \"" + startPage + "\"");
					}
					continue;
				}

				if (trace.detail) {
					trace.info("Using startpage of \"" + startPage + "\" from the operators startlocation property");
				}

				break;
			}

			if (HSUtil.isEnabled(dbSession)) {
				checkStartPageForLocality(startPage, dbSession, clientProfile);
			}

			return startPage;
		} finally {
			dbSession.close();
		}
	}

	private String getStartPageFromRequest(HttpServletRequest request, CoreDataSession cs, SmallTextUserSession wus) {
		String originalrequest = request.getParameter("originalrequest");
		if (originalrequest == null) {
			originalrequest = request.getParameter("path");
		}

		if(originalrequest == null) {
			HttpSession session = request.getSession();
			originalrequest = (String) session.getAttribute("path");
			session.removeAttribute("path");
		}

		if (originalrequest != null && originalrequest.length() > 0) {
			try {
				//just use it as a way to validate the new location to see if its okay
				//because if it fails it goes onto the next possibility
				new LocationRequest(CJIO.urlQueryToString(originalrequest));
				if (getStartPageFromDeviceId(wus, cs) != null) {
					wus.setOld();
				}
				return originalrequest;
			}
			catch (InvalidLocationException e) {
				trace.error("login was given an invalid original location to go to as a request parameter", e);
			}
		}

		return null;
	}

	private String getStartPageFromHistory(SmallTextUserSession wus) {
		if (wus.hasContext() && wus.getCurrentTreeLocation().hasViewPriv())
			return LocationRequest.encodeLocationUri(wus.getLocationObject()) + "&" + "newindex" + "=" + wus.getIndex();
		else
			return null;
	}

	private String getStartPageFromDeviceId(SmallTextUserSession wus, CoreDataSession dbSession) {
		return wus.retrieveFinalPositionUri(dbSession);
	}

	private String getStartPageFromOperator(SmallTextUserSession wus, CoreDataSession dbSession) {
		try {
			String operatorStartLocation = wus.getOperator().getStartLocation(dbSession).getFullPath();
			boolean inGeoTree = false;
			if (operatorStartLocation != null) {
				CoreNode node = dbSession.getRoot().evalToNode(operatorStartLocation);
				inGeoTree = (node.getTreeType() == 1);
			}

			if (!inGeoTree)
				return null;

			CoreNode origin = dbSession.getRoot().evalToNode(operatorStartLocation);
			if (NodeType.isInCategory(origin.getNodeType(), 33554432) && origin.hasViewPriv())
				return LocationRequest.encodeLocationUri(origin);
			else
				return null;
		}
		catch (CoreExpressionException e) {
			return null;
		}
	}

	private void checkStartPageForLocality(String startPage, CoreDataSession session, ClientProfile clientProfile) throws NonLocalStartPageException {
		try {
			LocationRequest requestedLocation = new LocationRequest(startPage);
			String dbPath = requestedLocation.getUrlBean().getGqlPath();
			CoreNode startLocation = session.getRoot().evalToNode(dbPath);

			// if HSLink does determine that the location was remote we really don't feel comfortable displaying the
			//  details of where it is yet.  jump out
			String remoteUrl = LinkBuilderUtil.getHSLinkUrl(startLocation, clientProfile.getServerIp(), session.getOperator(), startPage);
			throw new NonLocalStartPageException(remoteUrl);
		}
		catch (CoreExpressionException cee) {
			cee.printStackTrace();
			if (trace.general) trace.error(cee.getMessage(), cee);
		}
		catch (InvalidLocationException ile) {
			ile.printStackTrace();
			if (trace.general) trace.error(ile.getMessage(), ile);
		}
		catch (NonLocalStartPageException nlspe) {
			throw nlspe;
		}
		catch (CJException cje) {
			//hmm. no reason to warn through since we should fall through if it's not HSLInk anyway
		}
	}


	private static class NonLocalStartPageException extends CJException
	{
		public NonLocalStartPageException(String msg) {
			super(msg);
		}
	}
}//Class LoginServlet
