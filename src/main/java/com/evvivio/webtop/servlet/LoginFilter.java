/*
 * Guards requests by looking for the principal that Login stored in the HTTP session. Without one,
 * the request stops here. With one, the request continues down the chain, wrapped so that
 * getUserPrincipal returns that principal.
 */
package com.evvivio.webtop.servlet;

import java.io.IOException;
import java.security.Principal;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Lets through only requests of a signed-in session, whose getUserPrincipal() answers the principal
 * that Login kept. Others go to Login (pages) or get 401 (ServiceRequest).
 */
public class LoginFilter implements Filter {
	
	/**
	 * Nothing to set up or release; the filter keeps no state of its own.
	 */
	@Override
	public void init(FilterConfig config) {
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		// Passing false stops the filter from creating a session for an anonymous visitor.
		HttpSession session = request.getSession(false);
		final Principal principal = (session == null) ? null : (Principal) session.getAttribute(Login.PRINCIPAL_ATTRIBUTE);
		if (principal == null) {
			if (request.getServletPath().startsWith("/ServiceRequest")) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			} else {
				response.sendRedirect(request.getContextPath() + "/Login");
			}
			return;
		}
		// The wrapper changes only getUserPrincipal; every other call reaches the original
		// request.
		chain.doFilter(new HttpServletRequestWrapper(request) {
			@Override
			public Principal getUserPrincipal() {
				return principal;
			}
		}, response);
	}
	
	@Override
	public void destroy() {
	}
}
