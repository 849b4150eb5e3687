/*
 * Wraps the three settings tables behind string lookups, asking wta for a main connection on each
 * call and closing it afterwards. Reads go through query, which returns the first column of the
 * first row or null. Writes go through update, and both bind their arguments as strings via
 * prepare. Domain lookups fall back to the system table, and user settings are keyed by domain,
 * login and the composed service.key name.
 */
package com.evvivio.webtop.setting;

import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.WebTopApp;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the system (settings), domain (domainsettings) and user (user_settings) settings.
 * A service setting is stored under the key service + "." + key.
 */
public class SettingsManager {
	private final WebTopApp wta;
	
	public SettingsManager(WebTopApp wta) {
		this.wta = wta;
	}
	
	public String getSetting(String key) {
		return query("select value from settings where idsetting=?", key);
	}
	
	public String getServiceSetting(String service, String key) {
		return getSetting(service + "." + key);
	}
	
	/**
	 * The on conflict clause makes this an upsert, so repeated calls overwrite the value. The
	 * Boolean is stored as text via String.valueOf.
	 */
	public void setServiceSetting(String service, String key, Boolean value) throws SQLException {
		update("insert into settings (idsetting, value) values (?, ?) on conflict (idsetting) do update set value=excluded.value",
				service + "." + key, String.valueOf(value));
	}
	
	/** The domain's setting when it has one, else the system setting. */
	public String getServiceSettingByPriority(String domainId, String service, String key) {
		// The key is composed before the domain lookup, so service mail and key port read
		// domainsettings mail.port first, then settings mail.port.
		return getDomainSetting(domainId, service + "." + key);
	}
	
	public String getServiceSettingByPriority(String service, String key) {
		return getServiceSetting(service, key);
	}
	
	/** The domain's value of a setting, else the system value. */
	public String getDomainSetting(String domainId, String key) {
		String value = query("select value from domainsettings where iddomain=? and idsetting=?", domainId, key);
		return (value != null) ? value : getSetting(key);
	}
	
	public String getUserSetting(UserProfile profile, String service, String key) {
		return query("select value from user_settings where iddomain=? and login=? and idsetting=?",
				profile.getIDDomain(), profile.getUser(), service + "." + key);
	}
	
	/** Stores a user setting; a null value removes it. */
	public void setUserSetting(UserProfile profile, String service, String key, Object value) {
		try {
			if (value == null) {
				update("delete from user_settings where iddomain=? and login=? and idsetting=?",
						profile.getIDDomain(), profile.getUser(), service + "." + key);
			} else {
				// This is also an upsert: saving the same key twice leaves one row holding the
				// last value.
				update("insert into user_settings (iddomain, login, idsetting, value) values (?, ?, ?, ?)"
						+ " on conflict (iddomain, login, idsetting) do update set value=excluded.value",
						profile.getIDDomain(), profile.getUser(), service + "." + key, String.valueOf(value));
			}
		} catch (SQLException ex) {
			// Write failures are logged and swallowed, so callers get no sign that the setting was
			// not stored.
			WebTopApp.logger.error("Unable to store user setting " + key, ex);
		}
	}
	
	private String query(String sql, String... args) {
		try (Connection con = wta.getMainConnection(); PreparedStatement stmt = prepare(con, sql, args); ResultSet rs = stmt.executeQuery()) {
			// Only the first row counts. Null means either a missing row or a failed read, since
			// the catch below also returns null.
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException ex) {
			WebTopApp.logger.error("Unable to read setting", ex);
			return null;
		}
	}
	
	/**
	 * Unlike query, this lets failures propagate to the caller.
	 */
	private void update(String sql, String... args) throws SQLException {
		try (Connection con = wta.getMainConnection(); PreparedStatement stmt = prepare(con, sql, args)) {
			stmt.executeUpdate();
		}
	}
	
	private static PreparedStatement prepare(Connection con, String sql, String... args) throws SQLException {
		PreparedStatement stmt = con.prepareStatement(sql);
		// JDBC parameters are 1-based, hence i + 1.
		for (int i = 0; i < args.length; i++) stmt.setString(i + 1, args[i]);
		return stmt;
	}
}
