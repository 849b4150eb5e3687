package com.evvivio.security.acl;

import com.evvivio.security.login.CredentialAlgorithm;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads the principals of the domains and keeps those it loaded until reload().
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
		if (!principals.containsKey(key)) principals.put(key, load(login, iddomain));
		return principals.get(key);
	}
	
	/**
	 * Drops the principals loaded so far and loads them again from the domains' rows.
	 */
	public synchronized void reload() throws SQLException {
		ArrayList<Principal> loaded = new ArrayList<>(principals.values());
		principals.clear();
		for (Principal p : loaded) {
			if (p != null) principals.put(p.getName(), load(p.getLogin(), p.getAuthenticationDomain().getIDDomain()));
		}
	}
	
	private Principal load(String login, String iddomain) throws SQLException {
		WebTopDomain wtd = wta.getWebTopDomain(iddomain);
		if (wtd == null) return null;
		try (Connection con = wta.getMainConnection();
				PreparedStatement stmt = con.prepareStatement("select username, password, passwordtype from users where iddomain=? and login=?")) {
			stmt.setString(1, iddomain);
			stmt.setString(2, login);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					Principal p = new Principal(login, wtd.getAuthenticationDomain(), rs.getString("username"));
					p.setCredential(rs.getString("password"));
					String ptype = rs.getString("passwordtype");
					p.setCredentialAlgorithm(CredentialAlgorithm.valueOf(ptype == null ? "PLAIN" : ptype));
					return p;
				}
			}
		}
		// Directory users sign in by a bind and may have no users row yet
		return wtd.isLdap() ? new Principal(login, wtd.getAuthenticationDomain(), login) : null;
	}
}
