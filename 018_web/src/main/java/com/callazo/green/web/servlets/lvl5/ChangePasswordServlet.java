/*
 * Lets the operator logged in to the current HTTP session change their password, handling GET and
 * POST the same way. It reads the user and encoded pass parameters and reverts pass through
 * SimpleConverter. If the password policy is enabled it checks the new password, then writes it to
 * the operator's "password" node and clears "password_is_temporary". It tries a hierarchy sync and
 * commits. On success it redirects to the root page with name, the still-encoded pass and a
 * language. On failure handleError stores an error code in the session and forwards to the
 * change-password JSP.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.hierserv.HSSyncClient;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.util.SimpleConverter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ChangePasswordServlet extends HttpServlet
{

	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest(request, response);
	}

	public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest(request, response);
	}

        @SuppressWarnings ({"CastToConcreteClass"})
    	private void handleRequest (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Declared outside the try so the finally block can close the data session whether the
		// commit succeeds or an exception leaves the method early.
		CoreDataSession cds = null;
		String user = null;
		// Keeps the parameter as received, so the success redirect sends the encoded form rather
		// than the reverted password.
		String encPass = null;
		try
		{
			user = AbstractServletBase.getInternationalParameter(request, "user");
			encPass = AbstractServletBase.getInternationalParameter(request, "pass");
			String pass = encPass;

			// Missing parameters become empty strings so validation and URL encoding get non-null
			// values; an absent pass is never reverted.
			if (user == null)
				user = new String();
			if (pass == null)
				pass = new String();
			else {
				pass = new SimpleConverter().revert(pass);
			}

			Operator operator = null;
			// getSession(false) never creates a session; without one there is no logged-in
			// username to change, so error 3032 is forwarded.
			HttpSession session = request.getSession(false);
			if (session == null)
			{
				handleError(request, response, 3032);
				return;
			}
			PasswordPolicyManager ppm = PasswordPolicyManager.getInstance();
			// The operator comes from the session's "username" attribute, not from the user
			// parameter, which only feeds policy validation and the redirect.
			operator = Operator.getOperator((String)session.getAttribute("username"));
			cds = CoreDataSession.open(1);
			CoreNode opNode = operator.getNode(cds);
			//Don't trying to validate if the policy is not enabled
			if (ppm.isPasswordPolicyEnabled())
			{
				// A rejected password throws PasswordPolicyException before any node is touched,
				// so nothing is written and the policy's own error number is shown.
				ppm.validatePassword(opNode, user, pass, false);
			}
			CoreNode password = opNode.getChild("password");
			CoreNode temporary = opNode.getChild("password_is_temporary");
			// Both node changes stay uncommitted until cds.commit below, so a failure in between
			// leaves the stored password as it was.
			temporary.setBooleanAttribute(CoreNode.VALUE, false);
			password.setValueString(pass);
			try {
				// The sync is handed the uncommitted session, before the change is committed
				// locally.
				new HSSyncClient().synchronize(cds, HSSyncClient.DO_OPERATORS);
			}
			catch (CJException e) {
				;	// just ignore the problem connecting to hs, but still commit the change in gsh
			}
			cds.commit();
		}
		catch (PasswordPolicyException e) {
			handleError(request, response, e.getErrorNumber());
			return;
		}
		catch(CJException ex)
		{
			// Any other CJException, such as a missing child node, is reported as error 1015.
			handleError(request, response, 1015);
			return;
		}
		finally
		{
			// Runs after handleError has forwarded too, so the data session is closed on every
			// path.
			if (cds != null)
				cds.close();
		}
		// succeeded
    	Locale loc = LanguageManager.getSystemLocale();
    	// The system locale is used unless the request names an operator locale.
    	String opLocale = request.getParameter("operatorlocale");
		if (opLocale != null) {
			loc = CoreLanguageManager.createLocaleFromString(opLocale);
		}

		PropertyResource langResource = new PropertyResource(loc, "main");
		// The language sent is the locale reported by the "main" PropertyResource built for loc.
		response.sendRedirect("/?name=" + URLEncoder.encode(user, "UTF-8") + "&pass=" + URLEncoder.encode(encPass == null ? "" : encPass, "UTF-8") + "&language=" + langResource.getLocale().toString());
	}

	private void handleError (HttpServletRequest request, HttpServletResponse response, int errorNumber) throws IOException, ServletException
	{
		// getSession(true) lets the error code be stored even in the no-session case that produced
		// 3032.
		request.getSession(true).setAttribute("error_code", new Integer(errorNumber));
		RequestDispatcher dispatcher = request.getRequestDispatcher("/_common/lvl5/util/changepassword.jsp");
		dispatcher.forward(request, response);
	}

}
