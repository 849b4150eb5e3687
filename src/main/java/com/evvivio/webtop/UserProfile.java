/*
 * Loads a signed-in user's row from the users table once, at construction, and keeps it in memory.
 * Locale, display name, theme, color and sync fields can then be changed without any write back to
 * the table. Flags the table lacks are read on every call from the main service's user settings
 * through SettingsManager. Personal info is stored among those settings as JSON. WebTopSession
 * builds a profile each time it assembles an environment.
 */
package com.evvivio.webtop;

import com.evvivio.commons.LangUtils;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.security.acl.Principal;
import com.evvivio.webtop.profiledata.ProfilePersonalInfo;
import com.evvivio.webtop.setting.SettingsManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Locale;

/**
 * A signed-in user, from its users row; the setters change the profile in memory.
 * Flags that the users table lacks (main.docmgt, main.docmgt2, main.docmgtfolder, main.fax, main.newsletter)
 * are user settings.
 */
public class UserProfile {
	private final WebTopApp wta;
	private final Principal principal;
	private final String iddomain;
	private final String user;
	private String displayName;
	private final String emailAddress;
	private String language;
	private String country;
	private Locale locale;
	private String theme;
	private String color;
	private final boolean administrator;
	private final String userType;
	private final int securityLevel;
	private boolean syncEnabled;
	private String syncPassword;
	private final LocalDate created;
	
	/**
	 * A principal with no row matching its iddomain and login gets an SQLException, so a profile
	 * exists only for users that already have a users row.
	 */
	UserProfile(WebTopApp wta, Principal principal) throws SQLException {
		this.wta = wta;
		this.principal = principal;
		this.iddomain = principal.getAuthenticationDomain().getIDDomain();
		this.user = principal.getLogin();
		try (Connection con = wta.getMainConnection(); PreparedStatement stmt = con.prepareStatement("select * from users where iddomain=? and login=?")) {
			stmt.setString(1, iddomain);
			stmt.setString(2, user);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) throw new SQLException("User " + principal.getName() + " has no profile");
				displayName = rs.getString("username");
				emailAddress = rs.getString("email");
				language = rs.getString("language");
				country = rs.getString("country");
				// LangUtils.value is given "en" and "" as fallbacks, so a row with neither
				// language nor country yields Locale("en", "").
				locale = new Locale(LangUtils.value(language, "en"), LangUtils.value(country, ""));
				theme = rs.getString("theme");
				color = rs.getString("color");
				// isadmin and syncenabled count as true only for exactly "Y", so null, "N" or a
				// lowercase "y" all give false.
				administrator = "Y".equals(rs.getString("isadmin"));
				userType = rs.getString("user_type");
				securityLevel = rs.getInt("security_level");
				syncEnabled = "Y".equals(rs.getString("syncenabled"));
				syncPassword = rs.getString("syncpassword");
				// A null created column stays null, and isNew then compares today with null and
				// returns false.
				created = (rs.getDate("created") != null) ? rs.getDate("created").toLocalDate() : null;
			}
		}
	}
	
	/**
	 * The user setting is fetched anew on every call, and false is passed as the fallback, so a
	 * missing flag reads as off.
	 */
	private boolean flag(String key) {
		return LangUtils.value(wta.getSettingsManager().getUserSetting(this, "main", key), false);
	}
	
	public String getUser() {
		return user;
	}
	
	public String getIDDomain() {
		return iddomain;
	}
	
	public Principal getPrincipal() {
		return principal;
	}
	
	/** This installation has no principals table. */
	public String getIdPrincipal() {
		return null;
	}
	
	public WebTopDomain getWebTopDomain() {
		return wta.getWebTopDomain(iddomain);
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Language and country are taken from the new locale so that getLanguage and getCountry stay
	 * in step with getLocale.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
		this.language = locale.getLanguage();
		this.country = locale.getCountry();
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String getCountry() {
		return country;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	public String getTheme() {
		return theme;
	}
	
	public void setTheme(String theme) {
		this.theme = theme;
	}
	
	public String getColor() {
		return color;
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	public String getDocumentManagementFolder() {
		return wta.getSettingsManager().getUserSetting(this, "main", "docmgtfolder");
	}
	
	public boolean hasDocumentManagement() {
		return flag("docmgt");
	}
	
	public boolean hasStructuredArchiving() {
		return flag("docmgt2");
	}
	
	public boolean hasFax() {
		return flag("fax");
	}
	
	public boolean isNewslwetter() {
		return flag("newsletter");
	}
	
	public boolean isSyncEnabled() {
		return syncEnabled;
	}
	
	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}
	
	public String getSyncPassword() {
		return syncPassword;
	}
	
	public void setSyncPassword(String syncPassword) {
		this.syncPassword = syncPassword;
	}
	
	public boolean isAdministrator() {
		return administrator;
	}
	
	/** A user created today. */
	public boolean isNew() {
		// Uses the server's current date, so a user counts as new only on the calendar day stored
		// in created.
		return LocalDate.now().equals(created);
	}
	
	public String getUserType() {
		return userType;
	}
	
	public int getSecurityLevel() {
		return securityLevel;
	}
	
	/** Whether the main service has news the user has not seen. */
	public boolean getShowWhatsnew() {
		return wta.getServicesManager().hasToShowWhatsnew("main", this);
	}
	
	public ProfilePersonalInfo getPersonalInfo() {
		String json = wta.getSettingsManager().getUserSetting(this, "main", "profiledata");
		// With no stored profiledata, a fresh empty ProfilePersonalInfo is returned. Otherwise the
		// JSON is parsed with JsonResult's shared Gson, the same instance setPersonalInfo writes
		// with.
		return (json == null) ? new ProfilePersonalInfo() : JsonResult.gson.fromJson(json, ProfilePersonalInfo.class);
	}
	
	public void setPersonalInfo(ProfilePersonalInfo info) {
		SettingsManager sm = wta.getSettingsManager();
		// The whole stored JSON is replaced, so callers should read the info, change it and write
		// it back to keep its other fields.
		sm.setUserSetting(this, "main", "profiledata", JsonResult.gson.toJson(info));
	}
}
