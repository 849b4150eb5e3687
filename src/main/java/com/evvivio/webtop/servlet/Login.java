/*
 * Serves the sign-in form on GET and checks the submitted fields on POST. doPost calls
 * authenticate, which finds the domain and then either runs the domain's LDAP password check or
 * compares the stored credential. If a principal comes back, it is put into a new session and the
 * user is redirected to Start; null shows the form again. showPage renders login.html through
 * TextTemplate and refills the username and domain fields.
 */
package com.evvivio.webtop.servlet;

import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.security.acl.Principal;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.util.TextTemplate;
import com.evvivio.webtop.util.Utils;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;

/**
 * The sign-in page: a form (username, domain, password). A right password keeps the principal in the
 * HTTP session and goes on to Start; a failure shows the text named by the request attribute loginFailure.
 */
public class Login extends HttpServlet {
	public static final String PRINCIPAL_ATTRIBUTE = "com.evvivio.webtop.principal";
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		showPage(request, response);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// If loginFailure is already set on the request, authentication is skipped and its message
		// is shown at once.
		if (request.getAttribute("loginFailure") == null) {
			WebTopApp wta = WebTopApp.getInstance(request);
			Principal principal = authenticate(wta, request.getParameter("username"), request.getParameter("domain"), request.getParameter("password"));
			if (principal != null) {
				// Any earlier session is invalidated first, so the principal goes into a new
				// session rather than one begun before sign-in.
				ServletsHelper.logout(request);
				request.getSession(true).setAttribute(PRINCIPAL_ATTRIBUTE, principal);
				response.sendRedirect(request.getContextPath() + "/Start");
				return;
			}
			request.setAttribute("loginFailure", "failure");
		}
		showPage(request, response);
	}
	
	private Principal authenticate(WebTopApp wta, String username, String iddomain, String password) {
		// Blank or missing fields fail before any lookup.
		if (StringUtils.isAnyBlank(username, iddomain, password)) return null;
		try {
			WebTopDomain wtd = wta.getWebTopDomain(iddomain);
			if (wtd == null || !wtd.isEnabled()) return null;
			// For a domain without case-sensitive auth, Alice and alice both become alice before
			// the principal lookup and the LDAP check.
			String login = wtd.isCaseSensitiveAuth() ? username : username.toLowerCase();
			Principal principal = wta.getAclManager().getPrincipal(login, iddomain);
			if (wtd.isLdap()) {
				if (!wtd.checkLdapPassword(login, password)) return null;
				// A user whose LDAP password is right but who has no principal yet is created when
				// the domain allows it, then looked up again. Without auto-creation the principal
				// stays null and sign-in fails.
				if (principal == null && wtd.isUserAutoCreation()) {
					wta.createNewDefaultUser(new Principal(login, wtd.getAuthenticationDomain(), login));
					principal = wta.getAclManager().getPrincipal(login, iddomain);
				}
				return principal;
			}
			if (principal == null) return null;
			return WebTopDomain.matches(principal.getCredential(), principal.getCredentialAlgorithm().name(), password) ? principal : null;
		} catch (Exception ex) {
			// Any exception counts as a failed sign-in rather than an error page.
			WebTopApp.logger.error("Sign-in failed", ex);
			return null;
		}
	}
	
	private void showPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		WebTopApp wta = WebTopApp.getInstance(request);
		TextTemplate tt = new TextTemplate(getClass().getResourceAsStream("login.html"));
		ServletsHelper.fillPageVars(tt, wta);
		Object failure = request.getAttribute("loginFailure");
		// The failure text comes from the resource key login.error plus the attribute value, here
		// login.error.failure.
		tt.setVar("message", (failure == null) ? "" : wta.lookupResource(request.getLocale(), "login.error." + failure));
		// Echoed fields are HTML-escaped, and a missing parameter shows as empty.
		tt.setVar("username", Utils.htmlescape(StringUtils.defaultString(request.getParameter("username"))));
		tt.setVar("domain", Utils.htmlescape(StringUtils.defaultString(request.getParameter("domain"))));
		ServletUtils.setHtmlContentType(response);
		response.getWriter().print(tt.parseTetmplate());
	}
}
