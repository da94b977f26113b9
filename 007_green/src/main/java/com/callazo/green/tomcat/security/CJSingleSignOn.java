/*
 * A Tomcat single sign-on valve that also offers programmatic login, logout and principal lookup
 * through SingleSignOnAccess. On start it finds the authenticator valve of the child container
 * named by the empty string and registers itself with SingleSignOnSupport. Login goes through that
 * authenticator's register and writes an audit entry. Principal lookup goes from the SSO cookie to
 * its entry, falling back to the request's own principal. Explicit logouts and session-expiry
 * deregistrations write logout audit entries.
 */
package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Operator;

import java.lang.reflect.Field;
import java.security.Principal;

import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Pipeline;
import org.apache.catalina.Valve;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.authenticator.SingleSignOnEntry;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.RequestFacade;
import org.jetbrains.annotations.NotNull;

public class CJSingleSignOn extends SingleSignOn implements SingleSignOnAccess {
	/**
	 * This is set in startInternal, which must run before any login call uses it.
	 */
	private AuthenticatorBase authenticatorBase;

	@Override
	public void startInternal() throws LifecycleException {
		super.startInternal();

		authenticatorBase = findAuthenticatorBase();
		SingleSignOnSupport.register(this);
	}

	private AuthenticatorBase findAuthenticatorBase() throws LifecycleException {
		// The first AuthenticatorBase valve in the child's pipeline is used; if there is none,
		// startup fails with LifecycleException.
		Container child = getContainer().findChild("");
		Pipeline pipeline = child.getPipeline();

		if(pipeline != null) {
			for(Valve valve : pipeline.getValves()) {
				if(valve instanceof AuthenticatorBase)
					return (AuthenticatorBase)valve;
			}
		}

		throw new LifecycleException("Can't find AuthenticatorBase from CJSingleSignOn");
	}

	@Override
	public CJPrincipal getPrincipal(@NotNull HttpServletRequest req) {
		CJPrincipal result = null;
		Cookie[] cookies = req.getCookies();

		if(cookies != null) {
			String ssoId = findSsoId(cookies);
			result = findPrincipal(ssoId);
		}

		// If there is no cookie or no matching CJPrincipal entry, the request principal is cast
		// and returned, and may be null.
		if(result == null)
			result = (CJPrincipal)req.getUserPrincipal();

		return result;
	}

	private CJPrincipal findPrincipal(String ssoId) {
		if (ssoId != null) {
			SingleSignOnEntry entry = lookup(ssoId);
			if (entry != null) {
				Principal principal = entry.getPrincipal();
				if (principal instanceof CJPrincipal)
					return ((CJPrincipal) principal);
			}
		}
		return null;
	}

	private void auditLogout(CJPrincipal principal, String type) {
		// The audit text carries the type, for example "Web Logout (explicit)".
		AuditLog.logComment((Operator)principal.getOperator(), null, "Web Logout (" + type + ")", "");
	}

	@Override
	public void logout(@NotNull HttpServletRequest req) {
		String ssoId = findSsoId(req.getCookies());
		CJPrincipal prince = findPrincipal(ssoId);
		if(prince != null) {
			// Calling super.deregister bypasses this class's override, so an explicit logout is
			// audited once as "explicit" and not also as a timeout.
			super.deregister(ssoId);
			auditLogout(prince, "explicit");
		}
	}

	@Override
	public void logout(HttpServletRequest req, HttpServletResponse resp) {
		SingleSignOnSupport.getAuthenticator().logout(req, resp);
	}

	private String findSsoId(Cookie[] cookies) {
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The first cookie with the Tomcat SSO cookie name supplies the id.
				if (Constants.SINGLE_SIGN_ON_COOKIE.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public void login(@NotNull HttpServletRequest req, @NotNull CJPrincipal principal) {
		login(req, principal, null, null);
	}

	@Override
	public void login(@NotNull HttpServletRequest sreq, @NotNull CJPrincipal principal, String user, String pass) {
		Request request = extractRequest(sreq);

		// Registers with auth type "BASIC"; user and pass are null when called from the
		// two-argument login.
		authenticatorBase.register(request, request.getResponse(), principal, "BASIC", user, pass);
		AuditLog.logComment((Operator)principal.getOperator(), null, "Web Login from addr=" + sreq.getRemoteAddr(), "");
	}

	@Override
	public void login(@NotNull HttpServletRequest req, @NotNull String user, @NotNull String pass) throws CJException {
		// validate throws CJException on bad credentials, so nothing is registered or audited in
		// that case.
		CJPrincipal principal = SingleSignOnSupport.getAuthenticator().validate(user, pass.toCharArray(), req.getRemoteAddr());
		login(req, principal, user, pass);
	}

	@Override
	protected void deregister(String ssoId) {
		// The principal is read before super.deregister removes the entry; after that call it
		// could no longer be found.
		CJPrincipal prince = findPrincipal(ssoId);
		super.deregister(ssoId);
		// Timeout logouts are audited only for principals whose getAuditLogInOut is true.
		if(prince != null && prince.getAuditLogInOut())
			auditLogout(prince, "session timeout");
	}

	private Request extractRequest(HttpServletRequest req) {
		try {
			// Unwraps servlet wrappers through their private "request" field, then reads the
			// facade's "request" field to reach the catalina Request. Any reflection or cast
			// failure becomes a RuntimeException.
			while(req instanceof ServletRequestWrapper) {
				Field wrapperRequestField = ServletRequestWrapper.class.getDeclaredField("request");
				wrapperRequestField.setAccessible(true);
				req = (HttpServletRequest)wrapperRequestField.get(req);
			}

			RequestFacade facade = (RequestFacade)req;
			Field facadeRequestField = facade.getClass().getDeclaredField("request");
			facadeRequestField.setAccessible(true);
			return (Request)facadeRequestField.get(facade);
		} catch(Exception e) {
			throw new RuntimeException("Reflection failed.  Trying to extract a HttpRequest from a CoyoteRequestFacade", e);
		}
	}
}
