/*
 * Lets a request through only when its servlet path is one of a few known endpoints and the
 * product feature for that endpoint is licensed. It answers 401 for an unlicensed feature and 404
 * for an unknown path or service. Before routing, a request that is already authenticated has its
 * single sign-on principal marked, so this pass is not audited as a login.
 */
package com.callazo.green.web.filters;

import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.tomcat.security.CJPrincipal;
import com.callazo.green.tomcat.security.SingleSignOnAccess;
import com.callazo.green.tomcat.security.SingleSignOnSupport;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter checks the requested path and the product licensing before
 * allowing access to the report designer and the web services
 */
public class AxisFilter implements Filter {

	public void init(FilterConfig filterConfig) throws ServletException {

	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain) throws IOException, ServletException {
		HttpServletResponse hResp = (HttpServletResponse)resp;
		HttpServletRequest hReq = (HttpServletRequest)req;

		// If the user principal is valid we don't want to audit them as logging in
		Principal userPrincipal = hReq.getUserPrincipal(); 
		if (userPrincipal != null) {
			// Either the accessor or the principal may be null, and in that case the audit flag is
			// left untouched.
			SingleSignOnAccess signOnAccess = SingleSignOnSupport.getAccessor();
			if (signOnAccess != null) {
				CJPrincipal principal = signOnAccess.getPrincipal(hReq);
				if(principal != null) {
					principal.setAuditLoginOut(false);
				}
			}
		}

		if (hReq.getServletPath().equals("/_common/reportdesigner")) {
			if(CoreProduct.doesAdvReporting()) filterChain.doFilter(req, resp);
			else hResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Report Designer not licensed");
		} else if (hReq.getServletPath().equals("/_common/services")) {
			// The licence is checked before the service name, so an unlicensed server answers 401
			// even for a service that does not exist.
			if(CoreProduct.doesSoap()) {
				String serviceName = hReq.getPathInfo();
				// Only /EvalService and /TrendService pass. For example, /_common/services/Foo, or
				// the bare path with no path info, gets a 404 that points to /_common/webservices.
				if (serviceName == null || 
						(!(serviceName.equals("/EvalService")|| serviceName.equals("/TrendService")))) {
					hResp.sendError(HttpServletResponse.SC_NOT_FOUND,"/_common/services path not valid, try /_common/webservices path");
				} else filterChain.doFilter(req, resp);
			} else
				hResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Remote Data Access not licensed");
		} else if (hReq.getServletPath().equals("/_common/webservices") || hReq.getServletPath().startsWith("/services")) {
			// This branch covers /_common/webservices and any servlet path that starts with
			// /services, including one such as /servicesX, and checks only the SOAP licence.
			if(CoreProduct.doesSoap())  filterChain.doFilter(req, resp);
			else hResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Remote Data Access not licensed");
		} else {
			hResp.sendError(HttpServletResponse.SC_NOT_FOUND, "No content found at requested path");
		}
	}

	public void destroy() {
	}
}
