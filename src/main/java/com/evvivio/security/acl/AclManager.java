package com.evvivio.security.acl;

import com.evvivio.security.login.CredentialAlgorithm;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.dal.WebTopDb;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads the principals of the domains (the users rows that are not groups) and keeps those it found until reload().
 */
public class AclManager {
	private final WebTopApp wta;
	private final HashMap<String, Principal> principals = new HashMap<>();
	
	public AclManager(WebTopApp wta) {
		this.wta = wta;
	}
	
	/**
	 * Returns the principal of a user, or null when the domain does not know it.
	 */
	public synchronized Principal getPrincipal(String login, String iddomain) throws SQLException {
		String key = login + "@" + iddomain;
		Principal p = principals.get(key);
		if (p == null) {
			p = load(login, iddomain);
			if (p != null) principals.put(key, p);
		}
		return p;
	}
	
	/**
	 * Drops the principals loaded so far and loads them again from the domains' rows.
	 */
	public synchronized void reload() throws SQLException {
		ArrayList<Principal> loaded = new ArrayList<>(principals.values());
		principals.clear();
		for (Principal p : loaded) getPrincipal(p.getLogin(), p.getAuthenticationDomain().getIDDomain());
	}
	
	private Principal load(String login, String iddomain) throws SQLException {
		WebTopDomain wtd = wta.getWebTopDomain(iddomain);
		if (wtd == null) return null;
		try (Connection con = wta.getMainConnection();
				PreparedStatement stmt = con.prepareStatement("select login, username, password, passwordtype from users where iddomain=? and "
				+ (wtd.isCaseSensitiveAuth() ? "login=?" : "lower(login)=lower(?)") + " and " + WebTopDb.NOT_GROUP)) {
			stmt.setString(1, iddomain);
			stmt.setString(2, login);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					Principal p = new Principal(rs.getString("login"), wtd.getAuthenticationDomain(), rs.getString("username"));
					p.setCredential(rs.getString("password"));
					String ptype = rs.getString("passwordtype");
					p.setCredentialAlgorithm(CredentialAlgorithm.valueOf(ptype == null ? "PLAIN" : ptype));
					return p;
				}
			}
		}
		return null;
	}
}
