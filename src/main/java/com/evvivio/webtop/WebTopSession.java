/*
 * Keeps a user's state in the HTTP session under this class's name; getInstance creates it from
 * the request's user principal. checkEnvironment must run before the environment, services or
 * settings are used. It builds the UserProfile, domain and Environment, then instantiates the
 * services granted to the user's security level in profile order. changeUser cleans up those
 * services and rebuilds everything for another principal, while the login principal and its
 * administrator flag stay fixed. The session also reads and deletes autosave rows for the current
 * principal and holds free-form session properties.
 */
package com.evvivio.webtop;

import com.evvivio.security.acl.Principal;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A user's session, kept in the HTTP session: the signed-in principal, the principal in use (ChangeUser),
 * its environment and services, and session properties.
 */
public class WebTopSession {
	private static final String ATTRIBUTE = WebTopSession.class.getName();
	/** The administrator of this domain administers every domain. */
	private static final String ADMIN_DOMAIN = "webtop";
	
	private final WebTopApp wta;
	private final Principal loginPrincipal;
	private final boolean administrator;
	private Principal principal;
	private String userAgent;
	private Environment environment;
	private final ArrayList<WebTopService> services = new ArrayList<>();
	private final HashMap<String, Object> properties = new HashMap<>();
	private Integer webTopId;
	
	private WebTopSession(WebTopApp wta, Principal principal) throws SQLException {
		this.wta = wta;
		this.loginPrincipal = principal;
		this.principal = principal;
		try (Connection con = wta.getMainConnection(); PreparedStatement stmt = con.prepareStatement("select isadmin from users where iddomain=? and login=?")) {
			stmt.setString(1, principal.getAuthenticationDomain().getIDDomain());
			stmt.setString(2, principal.getLogin());
			try (ResultSet rs = stmt.executeQuery()) {
				// A missing users row gives false, and only the exact "Y" makes the signed-in user
				// an administrator. The flag is computed once and later changes to the row are
				// ignored.
				administrator = rs.next() && "Y".equals(rs.getString("isadmin"));
			}
		}
	}
	
	public static WebTopSession getInstance(HttpServletRequest request) {
		HttpSession session = request.getSession();
		// Locking on the HTTP session makes two concurrent first requests share one instance. The
		// cast requires the container's principal to be the ACL Principal type.
		synchronized (session) {
			WebTopSession wts = (WebTopSession) session.getAttribute(ATTRIBUTE);
			if (wts == null) {
				try {
					wts = new WebTopSession(WebTopApp.getInstance(request), (Principal) request.getUserPrincipal());
				} catch (SQLException | IOException ex) {
					// Checked failures become IllegalStateException, and nothing is stored, so the
					// next request tries again.
					throw new IllegalStateException("Unable to open the session", ex);
				}
				session.setAttribute(ATTRIBUTE, wts);
			}
			return wts;
		}
	}
	
	/** Builds the environment and the services of the user, once. */
	public synchronized void checkEnvironment(HttpServletRequest request) throws ServletException {
		// Only the first call builds the environment, so later requests keep the User-Agent
		// captured then. The synchronized method cannot run while changeUser rebuilds.
		if (environment != null) return;
		userAgent = request.getHeader("User-Agent");
		try {
			buildEnvironment();
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}
	
	private void buildEnvironment() throws Exception {
		// Uses the current principal, so after changeUser the profile, domain and services belong
		// to the switched-to user.
		UserProfile profile = new UserProfile(wta, principal);
		WebTopDomain wtd = wta.getWebTopDomain(profile.getIDDomain());
		environment = new Environment(wta, this, profile, wtd, wta.getUserAgentInfo(userAgent));
		try (Connection con = wta.getMainConnection();
				PreparedStatement stmt = con.prepareStatement("select profiles.service, serviceclasses.classname from profiles, serviceclasses"
						+ " where profiles.service=serviceclasses.name and profiles.security_level=? order by profiles.orderid")) {
			stmt.setInt(1, profile.getSecurityLevel());
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					// Each class needs an accessible no-argument constructor. setup precedes
					// initialize because services read their name and application through it, as
					// UrlService does. Any failure here reaches checkEnvironment, which wraps it
					// in ServletException.
					WebTopService service = (WebTopService) Class.forName(rs.getString("classname")).getDeclaredConstructor().newInstance();
					service.setup(rs.getString("service"), wta);
					service.initialize(environment);
					services.add(service);
				}
			}
		}
	}
	
	/** Switches the session to another user and reloads its environment. */
	public synchronized void changeUser(Principal principal) throws Exception {
		// Every current service gets cleanup before the list is emptied; then the principal is
		// swapped and the environment rebuilt.
		for (WebTopService service : services) service.cleanup();
		services.clear();
		this.principal = principal;
		buildEnvironment();
	}
	
	public Environment getEnvironment() {
		return environment;
	}
	
	public ArrayList<WebTopService> getServices() {
		// Returns the live list, not a copy.
		return services;
	}
	
	public WebTopService getServiceByName(String name) {
		for (WebTopService service : services) {
			if (service.getName().equals(name)) return service;
		}
		return null;
	}
	
	/** Whether the signed-in user (not the one switched to) is an administrator. */
	public boolean isAdministrator() {
		return administrator;
	}
	
	public boolean isAdminAll() {
		// Only the login admin in iddomain webtop qualifies. The check uses the login principal,
		// so it holds after changeUser.
		return loginPrincipal.getLogin().equals("admin") && loginPrincipal.getAuthenticationDomain().getIDDomain().equals(ADMIN_DOMAIN);
	}
	
	public String getLoginUsername() {
		return loginPrincipal.getLogin();
	}
	
	public String getLoginDomain() {
		return loginPrincipal.getAuthenticationDomain().getIDDomain();
	}
	
	/** True until the desktop has been given its id. */
	public boolean isNew() {
		return webTopId == null;
	}
	
	public int getNextWebTopID() throws ServletException {
		// Each call consumes a new value of webtop_id_seq whether or not it is used. Only
		// setWebTopID stores an id, which makes isNew false.
		try (Connection con = wta.getMainConnection(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("select nextval('webtop_id_seq')")) {
			rs.next();
			return rs.getInt(1);
		} catch (SQLException ex) {
			throw new ServletException(ex);
		}
	}
	
	public void setWebTopID(int webTopId) {
		this.webTopId = webTopId;
	}
	
	/** A setting of a service: the user's, else the domain's, else the system's, else the default. */
	public String getServiceSetting(String service, String key, String defaultValue) {
		// Lookup order is the user setting, then the domain-then-system lookup for the profile's
		// domain, then defaultValue. environment is null until checkEnvironment has run.
		String value = wta.getSettingsManager().getUserSetting(environment.getUserProfile(), service, key);
		if (value == null) value = wta.getSettingsManager().getServiceSettingByPriority(environment.getUserProfile().getIDDomain(), service, key);
		return (value != null) ? value : defaultValue;
	}
	
	/** Data that the client saved for a service, by context and key; null when there is none. */
	public HashMap<String, HashMap<String, String>> getAutoSaveData(String service) {
		HashMap<String, HashMap<String, String>> data = new HashMap<>();
		try (Connection con = wta.getMainConnection(); PreparedStatement stmt = autoSaveStatement(con, "select context, key, value from autosave", service);
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				// Rows are grouped by context, so (c1,a,1) and (c1,b,2) give {c1={a=1, b=2}}; a
				// repeated key within one context keeps the last row read.
				data.computeIfAbsent(rs.getString("context"), k -> new HashMap<>()).put(rs.getString("key"), rs.getString("value"));
			}
		} catch (SQLException ex) {
			WebTopApp.logger.error("Unable to read autosave data", ex);
		}
		// A read error is logged and then treated like having no rows, so both give null.
		return data.isEmpty() ? null : data;
	}
	
	public void deleteAutoSaveData(String service) {
		try (Connection con = wta.getMainConnection(); PreparedStatement stmt = autoSaveStatement(con, "delete from autosave", service)) {
			stmt.executeUpdate();
		} catch (SQLException ex) {
			WebTopApp.logger.error("Unable to delete autosave data", ex);
		}
	}
	
	private PreparedStatement autoSaveStatement(Connection con, String sql, String service) throws SQLException {
		// The filter uses the current principal, so after changeUser it reads and deletes the
		// switched-to user's rows. The statement is returned open for the caller's
		// try-with-resources.
		PreparedStatement stmt = con.prepareStatement(sql + " where iddomain=? and login=? and service=?");
		stmt.setString(1, principal.getAuthenticationDomain().getIDDomain());
		stmt.setString(2, principal.getLogin());
		stmt.setString(3, service);
		return stmt;
	}
	
	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}
	
	public void setProperty(String name, Object value) {
		// Properties sit in a plain HashMap with no locking. A null value is stored, so
		// hasProperty becomes true while getProperty returns null.
		properties.put(name, value);
	}
	
	public Object getProperty(String name) {
		return properties.get(name);
	}
	
	public void clearProperty(String name) {
		properties.remove(name);
	}
	
	@Override
	public String toString() {
		// Shows both the login principal and the current principal, plus the desktop id, which is
		// null before setWebTopID.
		return "WebTopSession[" + loginPrincipal.getName() + ", as " + principal.getName() + ", id=" + webTopId + "]";
	}
}
