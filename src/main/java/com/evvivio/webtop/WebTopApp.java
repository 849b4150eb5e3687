/*
 * Keeps one application object per web application, stored as a servlet-context attribute and
 * created by getInstance on the first request. It owns the settings, OTP, services and ACL
 * managers, the themes listed in themes.properties, and a user-agent parser. Configuration is read
 * on every call, from system properties first and then context init parameters. getMainConnection
 * opens a fresh JDBC connection per call. Static helpers set SLF4J MDC logging keys and provide
 * the digest and AES routines that WebTopDomain uses for passwords.
 */
package com.evvivio.webtop;

import com.evvivio.security.acl.AclManager;
import com.evvivio.security.acl.Principal;
import com.evvivio.webtop.service.ServicesManager;
import com.evvivio.webtop.setting.SettingsManager;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The application: one per web application, kept as a servlet-context attribute.
 * Its settings come from the web.xml context-params; a system property of the same name overrides each.
 */
public class WebTopApp {
	public static final Logger logger = LoggerFactory.getLogger(WebTopApp.class);
	private static final String ATTRIBUTE = WebTopApp.class.getName();
	
	private final ServletContext context;
	/**
	 * Field initializers run before the constructor body, so each manager receives this instance
	 * while context is still null and the themes are still unloaded.
	 */
	private final SettingsManager settingsManager = new SettingsManager(this);
	private final OTPManager otpManager = new OTPManager(this);
	private final ServicesManager servicesManager = new ServicesManager(this);
	private final AclManager aclManager = new AclManager(this);
	private final LinkedHashMap<String, WebTopTheme> themes = new LinkedHashMap<>();
	private final UserAgentStringParser userAgentParser = UADetectorServiceFactory.getResourceModuleParser();
	
	private WebTopApp(ServletContext context) throws IOException {
		this.context = context;
		try {
			// Loading the driver class registers it with DriverManager, which getMainConnection
			// relies on; a missing driver makes construction fail as an IOException.
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException ex) {
			throw new IOException(ex);
		}
		Properties props = new Properties();
		try (InputStream is = WebTopApp.class.getResourceAsStream("themes.properties")) {
			props.load(is);
		}
		// The comma-separated themes key fixes the order, and the LinkedHashMap keeps it for
		// getThemes. Names are not trimmed, so "a, b" yields a theme named " b".
		for (String name : props.getProperty("themes").split(",")) {
			themes.put(name, new WebTopTheme(name, props));
		}
	}
	
	public static WebTopApp getInstance(HttpServletRequest request) throws IOException {
		ServletContext context = request.getServletContext();
		// Locking on the context lets only one of several concurrent first requests create the
		// instance; later callers get the stored attribute.
		synchronized (context) {
			WebTopApp wta = (WebTopApp) context.getAttribute(ATTRIBUTE);
			if (wta == null) {
				wta = new WebTopApp(context);
				context.setAttribute(ATTRIBUTE, wta);
			}
			return wta;
		}
	}
	
	private String getConfig(String name) {
		// A system property wins over the context-param of the same name. When neither is set the
		// result is null.
		return System.getProperty(name, context.getInitParameter(name));
	}
	
	/**
	 * MDC values are per thread, so every request thread sets its own keys, and clearDC drops them
	 * all at once.
	 */
	public static void initDC(String appName) {
		MDC.put("app", appName);
	}
	
	public static void setSessionDC(String principalName) {
		MDC.put("user", principalName);
	}
	
	public static void setSessionDC(WebTopSession wts) {
		// The user key is login@iddomain of the login principal, so it stays the same after
		// changeUser switches the session's user.
		MDC.put("user", wts.getLoginUsername() + "@" + wts.getLoginDomain());
	}
	
	public static void setServiceDC(String serviceName) {
		MDC.put("service", serviceName);
	}
	
	public static void unsetServiceDC() {
		MDC.remove("service");
	}
	
	public static void clearDC() {
		MDC.clear();
	}
	
	public String getAppName() {
		return getConfig("webtop.appname");
	}
	
	public Connection getMainConnection() throws SQLException {
		// Each call opens a new connection, which the caller owns and must close.
		return DriverManager.getConnection(getConfig("webtop.db.url"), getConfig("webtop.db.user"), getConfig("webtop.db.password"));
	}
	
	public SettingsManager getSettingsManager() {
		return settingsManager;
	}
	
	public OTPManager getOTPManager() {
		return otpManager;
	}
	
	public ServicesManager getServicesManager() {
		return servicesManager;
	}
	
	public AclManager getAclManager() {
		return aclManager;
	}
	
	public WebTopTheme getTheme(String name) {
		return themes.get(name);
	}
	
	public ArrayList<WebTopTheme> getThemes() {
		// Returns a copy, so changing the list leaves the theme map untouched.
		return new ArrayList<>(themes.values());
	}
	
	public ServiceManifest getServiceManifest(String serviceId) {
		return servicesManager.getManifest(serviceId);
	}
	
	public String lookupResource(UserProfile profile, String key) {
		return lookupResource(profile.getLocale(), key);
	}
	
	public String lookupResource(Locale locale, String key) {
		try {
			// ResourceBundle applies its usual locale fallback; a missing bundle or key yields
			// null instead of an exception.
			return ResourceBundle.getBundle("com.evvivio.webtop.locale", locale).getString(key);
		} catch (MissingResourceException ex) {
			return null;
		}
	}
	
	public ReadableUserAgent getUserAgentInfo(String userAgentHeader) {
		// defaultString turns a missing header into "", so the parser always receives a string.
		return userAgentParser.parse(StringUtils.defaultString(userAgentHeader));
	}
	
	/** The domain's value of a setting, else the system value. */
	public String getDomainSetting(String iddomain, String key) {
		return settingsManager.getDomainSetting(iddomain, key);
	}
	
	/** The domain with that id, or null. */
	public WebTopDomain getWebTopDomain(String iddomain) {
		// A missing row and a database error both give null, and only the error is logged.
		try {
			return WebTopDomain.load(this, iddomain);
		} catch (SQLException ex) {
			logger.error("Unable to load domain " + iddomain, ex);
			return null;
		}
	}
	
	/**
	 * Inserts the users row of a principal, with the domain's default settings.
	 */
	public void createNewDefaultUser(Principal principal) throws SQLException {
		String iddomain = principal.getAuthenticationDomain().getIDDomain();
		// Each name is both a users column and, prefixed with "default.", a domain setting. The
		// column list, the placeholders and the parameters are all built from this one array, so
		// they stay aligned.
		String[] defaults = {"country", "language", "user_type", "color", "folderprefix", "fontface", "fontsize", "isadmin",
			"maildrafts", "mailhost", "mailport", "mailprotocol", "mailreceipt", "mailsent", "mailspam", "mailtrash",
			"replywithoriginal", "scanall", "scancycles", "scansecs", "startday", "theme", "viewflag", "webscheduleview"};
		// With 24 defaults the statement has 6 + 24 = 30 placeholders, while created is filled by
		// the database with current_date.
		String sql = "insert into users (iddomain, login, username, email, created, security_level, maxmsglist, "
				+ String.join(", ", defaults) + ") values (?, ?, ?, ?, current_date, ?, ?"
				+ StringUtils.repeat(", ?", defaults.length) + ")";
		try (Connection con = getMainConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, iddomain);
			stmt.setString(2, principal.getLogin());
			stmt.setString(3, principal.getDisplayName());
			stmt.setString(4, principal.getLogin() + "@" + principal.getAuthenticationDomain().getDomain());
			// parseInt throws NumberFormatException when default.security_level or
			// default.maxmsglist is missing or not numeric, before anything is inserted.
			stmt.setInt(5, Integer.parseInt(getDomainSetting(iddomain, "default.security_level")));
			stmt.setInt(6, Integer.parseInt(getDomainSetting(iddomain, "default.maxmsglist")));
			for (int i = 0; i < defaults.length; i++) {
				// Parameters from 7 follow the array order, so defaults[0] (country) goes to
				// parameter 7 and defaults[23] (webscheduleview) to 30.
				stmt.setString(7 + i, getDomainSetting(iddomain, "default." + defaults[i]));
			}
			stmt.executeUpdate();
		}
	}
	
	/** The digest of a password as Base64 (algorithm "SHA" gives the LDAP {SHA} form). */
	public static String encrypt(String plain, String algorithm) throws Exception {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		// The text is encoded as UTF-8 before hashing. With "SHA", a 20-byte digest becomes 28
		// Base64 characters, the value that WebTopDomain stores after {SHA} and compares in
		// matches.
		return Base64.getEncoder().encodeToString(md.digest(plain.getBytes(StandardCharsets.UTF_8)));
	}
	
	/** Reversible cipher (AES) keyed by the second argument. */
	public static String cipher(String plain, String key) throws Exception {
		// cipher and decipher use the same transformation and key derivation, so a value deciphers
		// only with the key string it was ciphered with. Output is Base64 so it can be stored as
		// text.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, aesKey(key));
		return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}
	
	public static String decipher(String ciphered, String key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, aesKey(key));
		return new String(c.doFinal(Base64.getDecoder().decode(ciphered)), StandardCharsets.UTF_8);
	}
	
	private static SecretKeySpec aesKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// The key string is hashed with SHA-256 and the first 16 bytes are kept, giving an AES-128
		// key whatever the length of the string.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
