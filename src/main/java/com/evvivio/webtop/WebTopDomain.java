/*
 * Represents one domain, loaded from the domains table by load, which returns null when no row
 * matches. Row fields are fixed at load time, while LDAP base, SMTP, sync, fax and analytics
 * values are fetched from SettingsManager on every call. For authuri values starting with ldap, it
 * binds through JNDI simple authentication to the host in authuri. It binds as the user to check a
 * password and as the admin DN to replace userPassword; for other authuri values passwords are
 * written to the users table. changeUserPassword always finishes by reloading the ACL manager.
 */
package com.evvivio.webtop;

import com.evvivio.security.login.AuthenticationDomain;
import com.evvivio.webtop.setting.SettingsManager;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A domain: its row of the domains table and its domain settings (main.* keys, domain first, then system).
 * authuri is "webtop" or "&lt;type&gt;://host:port" with type ldap, ldapWebTop, ldapAD or ldapOther.
 */
public class WebTopDomain {
	private final WebTopApp wta;
	private final String iddomain;
	private final String authUri;
	private final String adminLdap;
	private final String passwordLdap;
	private final boolean enabled;
	private final boolean caseSensitiveAuth;
	private final boolean userAutoCreation;
	private final AuthenticationDomain authenticationDomain;
	
	private WebTopDomain(WebTopApp wta, ResultSet rs) throws SQLException {
		this.wta = wta;
		this.iddomain = rs.getString("iddomain");
		this.authUri = rs.getString("authuri");
		this.adminLdap = rs.getString("adminldap");
		this.passwordLdap = rs.getString("passwordldap");
		// enabled is true only for the text "T", whereas case_sensitive_auth, user_auto_creation
		// and users_management are read as SQL booleans.
		this.enabled = "T".equals(rs.getString("enabled"));
		this.caseSensitiveAuth = rs.getBoolean("case_sensitive_auth");
		this.userAutoCreation = rs.getBoolean("user_auto_creation");
		this.authenticationDomain = new AuthenticationDomain(iddomain, rs.getString("domain"), authUri, rs.getBoolean("users_management"));
	}
	
	/**
	 * WebTopApp.getWebTopDomain calls this and turns any SQLException into null.
	 */
	static WebTopDomain load(WebTopApp wta, String iddomain) throws SQLException {
		try (Connection con = wta.getMainConnection(); PreparedStatement stmt = con.prepareStatement("select * from domains where iddomain=?")) {
			stmt.setString(1, iddomain);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? new WebTopDomain(wta, rs) : null;
			}
		}
	}
	
	private String setting(String key) {
		SettingsManager sm = wta.getSettingsManager();
		// Every getter built on this asks SettingsManager again, so setting changes take effect
		// without reloading the domain.
		return sm.getServiceSettingByPriority(iddomain, "main", key);
	}
	
	public String getLocalIDDomain() {
		return iddomain;
	}
	
	public AuthenticationDomain getAuthenticationDomain() {
		return authenticationDomain;
	}
	
	/** Whether the domain's users may sign in (enabled 'T'). */
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isCaseSensitiveAuth() {
		return caseSensitiveAuth;
	}
	
	/** Whether the first sign-in of a directory user creates its users row. */
	public boolean isUserAutoCreation() {
		return userAutoCreation;
	}
	
	public boolean isWebTopAuth() {
		return "webtop".equals(authUri);
	}
	
	public boolean isWebTopLdap() {
		return authUri.startsWith("ldapWebTop://");
	}
	
	public boolean isLdap() {
		return authUri.startsWith("ldap");
	}
	
	/** Base of the directory, e.g. dc=example,dc=com (domain setting main.ldap.dc). */
	public String getLdapDc() {
		return setting("ldap.dc");
	}
	
	/** Branch of the people entries, e.g. ou=people (domain setting main.ldap.ou). */
	public String getLdapOu() {
		return setting("ldap.ou");
	}
	
	private DirContext bind(String dn, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + StringUtils.substringAfter(authUri, "://"));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		// The InitialDirContext constructor performs the bind, so wrong credentials surface here
		// as a NamingException, and the caller must close the returned context.
		return new InitialDirContext(env);
	}
	
	public DirContext getLdapAdminDirContext() throws Exception {
		// passwordldap is read through WebTopApp.decipher, so it only works if it was written by
		// WebTopApp.cipher with the same key string.
		return bind(adminLdap, WebTopApp.decipher(passwordLdap, "password"));
	}
	
	/** Whether a directory user's password is right: a bind as uid=login,ou,dc. */
	public boolean checkLdapPassword(String login, String password) {
		// An empty password is refused up front, because an LDAP simple bind with an empty
		// password can succeed as an unauthenticated bind.
		if (StringUtils.isEmpty(password)) return false;
		try {
			// The DN is uid=<login>,<ou>,<dc>, e.g. uid=jdoe,ou=people,dc=example,dc=com. Any
			// NamingException, including a connection failure, counts as a wrong password.
			bind("uid=" + login + "," + getLdapOu() + "," + getLdapDc(), password).close();
			return true;
		} catch (NamingException ex) {
			return false;
		}
	}
	
	/**
	 * Sets a user's password (stored as SHA). When the old password is given it must be right.
	 */
	public void changeUserPassword(WebTopSession wts, String login, String oldPassword, String newPassword) throws Exception {
		// The digest is computed before the branch, so the directory and the users table receive
		// the same Base64 SHA value.
		String digest = WebTopApp.encrypt(newPassword, "SHA");
		if (isLdap()) {
			// A null old password skips the check, which lets callers set a password without the
			// old one. A wrong old password throws before anything is written.
			if (oldPassword != null && !checkLdapPassword(login, oldPassword)) throw new Exception("Wrong old password");
			DirContext ctx = getLdapAdminDirContext();
			try {
				// Writes the value as {SHA} plus the Base64 digest while bound as the admin DN.
				// The finally block closes the admin context even when the modify fails.
				ctx.modifyAttributes("uid=" + login + "," + getLdapOu() + "," + getLdapDc(), new ModificationItem[] {
					new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", "{SHA}" + digest))});
			} finally {
				ctx.close();
			}
		} else {
			try (Connection con = wta.getMainConnection()) {
				if (oldPassword != null) {
					com.evvivio.security.acl.Principal p = wta.getAclManager().getPrincipal(login, iddomain);
					// An unknown principal and a mismatched password throw the same message, and
					// neither reaches the update.
					if (p == null || !matches(p.getCredential(), p.getCredentialAlgorithm().name(), oldPassword)) throw new Exception("Wrong old password");
				}
				PreparedStatement stmt = con.prepareStatement("update users set password=?, passwordtype='SHA' where iddomain=? and login=?");
				stmt.setString(1, digest);
				stmt.setString(2, iddomain);
				stmt.setString(3, login);
				// An update count other than one means the iddomain and login did not match
				// exactly one users row.
				if (stmt.executeUpdate() != 1) throw new Exception("User not found");
			}
		}
		// Reloading after either branch lets the ACL manager pick up the new credential.
		wta.getAclManager().reload();
	}
	
	/** Whether a password matches a stored credential of the given algorithm (PLAIN or SHA). */
	public static boolean matches(String credential, String algorithm, String password) throws Exception {
		// PLAIN compares the text as it is, while any other name is passed to encrypt as a
		// MessageDigest algorithm, e.g. SHA, and the Base64 strings are compared. A null
		// credential never matches.
		return credential != null && credential.equals("PLAIN".equals(algorithm) ? password : WebTopApp.encrypt(password, algorithm));
	}
	
	public String getSMTPHost() {
		return setting("smtp.host");
	}
	
	public int getSMTPPort() {
		// parseInt throws when smtp.port is unset or not numeric. getFaxSMTPPort instead uses
		// NumberUtils.toInt and gets 0 in that case.
		return Integer.parseInt(setting("smtp.port"));
	}
	
	/** Database of the synchronization tables: main.sync.datasource.url, else the main database. */
	public Connection getSyncConnection() throws SQLException {
		String url = setting("sync.datasource.url");
		// An empty or missing URL falls back to the main database. Otherwise DriverManager gets
		// the URL alone, so any credentials must be inside it; the caller closes the connection.
		return StringUtils.isEmpty(url) ? wta.getMainConnection() : DriverManager.getConnection(url);
	}
	
	public String getSyncProvider() {
		return setting("sync.provider");
	}
	
	public String getFaxSMTPHost() {
		return setting("fax.smtp.host");
	}
	
	public int getFaxSMTPPort() {
		return NumberUtils.toInt(setting("fax.smtp.port"));
	}
	
	public String getFaxCover() {
		return setting("fax.cover");
	}
	
	/** Fax covers from main.fax.covers: name:description pairs, comma separated. */
	public FaxCover[] getFaxCovers() {
		String value = setting("fax.covers");
		// With no covers configured the result is null, not an empty array.
		if (StringUtils.isEmpty(value)) return null;
		String[] items = value.split(",");
		FaxCover[] covers = new FaxCover[items.length];
		for (int i = 0; i < items.length; i++) {
			// Each item splits at its first colon, so "std:Standard cover" gives name std and
			// description "Standard cover". An item without a colon becomes the name, with an
			// empty description.
			covers[i] = new FaxCover(StringUtils.substringBefore(items[i], ":"), StringUtils.substringAfter(items[i], ":"));
		}
		return covers;
	}
	
	public String getFaxFileTypes() {
		return setting("fax.filetypes");
	}
	
	public String getPiwikScript() {
		// A missing script yields "" so pages can emit it directly.
		return StringUtils.defaultString(setting("piwik.script"));
	}
	
	public static class FaxCover {
		private final String name;
		private final String description;
		
		FaxCover(String name, String description) {
			this.name = name;
			this.description = description;
		}
		
		public String getName() {
			return name;
		}
		
		public String getDescription() {
			return description;
		}
	}
}
