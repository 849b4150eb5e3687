/*
 * Builds one test environment per JVM. The constructor drops and recreates the test database,
 * loads the schema and then the seed, sets the webtop.db system properties and only then starts
 * Jetty serving src/main/webapp on a loopback port chosen at start. get creates it on first use
 * under a lock and returns the same instance afterwards. Static helpers open a new JDBC connection
 * on every call. Client wraps an HttpClient with its own cookie store, so the session from login
 * carries over to later start, call and post requests.
 */
package com.evvivio.webtop;

import java.io.IOException;
import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.UnsaltedMessageDigestInMemoryPasswordEncoder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.net.CookieManager;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: a fresh test database from the schema and seed files, the webapp in Jetty on a free port,
 * and browser-like clients that sign in through Login and call Start and ServiceRequest.
 */
public class Harness {
	/** The test database: webtop_test, or the name in the system property webtop.test.db. */
	static final String DB = System.getProperty("webtop.test.db", "webtop_test");
	/**
	 * Holds no credentials; every helper connects as postgres with an empty password.
	 */
	public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/" + DB;
	private static Harness instance;
	public final String baseUrl;
	
	private Harness() throws Exception {
		// Connects to the postgres database because the test database cannot be dropped from a
		// session on itself; with (force) ends other sessions on it first.
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement stmt = con.createStatement()) {
			stmt.execute("drop database if exists " + DB + " with (force)");
			stmt.execute("create database " + DB);
		}
		// Each file runs as one unparameterised statement, which the PostgreSQL driver accepts
		// with several semicolon-separated commands; the schema must run before the seed that
		// fills it.
		sql(Files.readString(Paths.get("src/main/sql/schema.sql")));
		sql(Files.readString(Paths.get("src/main/sql/seed.sql")));
		// Set before server.start so that they are already in place when the webapp starts.
		System.setProperty("webtop.db.url", DB_URL);
		System.setProperty("webtop.db.user", "postgres");
		System.setProperty("webtop.db.password", "");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading means the webapp and the tests share the same classes from the test
		// classpath, WebTopApp included.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		// getLocalPort reports the real port only after start.
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/";
	}
	
	/**
	 * synchronized so that two callers cannot build two servers and recreate the database twice.
	 */
	public static synchronized Harness get() throws Exception {
		if (instance == null) instance = new Harness();
		return instance;
	}
	
	public static int freePort() throws IOException {
		// The socket closes before returning, releasing the port for the caller to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
	
	/** Runs SQL on the test database, with ? parameters. */
	public static void sql(String sql, Object... params) throws Exception {
		try (Connection con = DriverManager.getConnection(DB_URL, "postgres", ""); PreparedStatement stmt = con.prepareStatement(sql)) {
			// JDBC parameters are numbered from 1.
			for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
			stmt.execute();
		}
	}
	
	/** The first column of the first row, or null. */
	public static String query(String sql, Object... params) throws Exception {
		try (Connection con = DriverManager.getConnection(DB_URL, "postgres", ""); PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery()) {
				// Also null when the first value is SQL NULL, since getString then returns null;
				// tests use this to check that rows are gone.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
	
	/** Sets a system setting. */
	public static void setting(String key, String value) throws Exception {
		// on conflict needs a unique constraint on idsetting; an existing value is overwritten,
		// including with null.
		sql("insert into settings (idsetting, value) values (?, ?) on conflict (idsetting) do update set value=excluded.value", key, value);
	}
	
	/** A user of a domain with a PLAIN password. */
	public static void user(String iddomain, String login, String password, boolean admin) throws Exception {
		// Fixed values: created yesterday, security level 1, username "<login> Test", email
		// <login>@example.com, isadmin Y or N.
		sql("insert into users (iddomain, login, username, password, passwordtype, email, country, language, security_level, created, user_type, isadmin)"
				+ " values (?, ?, ?, ?, 'PLAIN', ?, 'US', 'en', 1, current_date - 1, 'U', ?)", iddomain, login, login + " Test", password, login + "@example.com", admin ? "Y" : "N");
	}
	
	/**
	 * A directory on a free port (base dc=example,dc=com, people under ou=people, admin cn=admin/secret) and
	 * the LDAP domain that points at it.
	 */
	public static InMemoryDirectoryServer ldap(String iddomain) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Lets cn=admin/secret bind without any entry in the tree.
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// With a null primary encoder, passwords are stored as given; the unsalted SHA-1 encoder,
		// with its {SHA} prefix and Base64 output, checks binds against values already in that
		// form.
		config.setPasswordEncoders(null, new UnsaltedMessageDigestInMemoryPasswordEncoder("{SHA}",
				Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-1")));
		// Port 0 on the loopback address means the port is chosen when listening starts;
		// getListenPort reads it afterwards.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
		// The base and the ou=people entries must exist before people can be added under them.
		ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		ds.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		ds.startListening();
		// The domain row stores the LDAP password through WebTopApp.cipher, in the same form the
		// admin test expects SaveDomain to store.
		sql("insert into domains (iddomain, description, \"domain\", authuri, adminldap, passwordldap, users_management) values (?, ?, ?, ?, 'cn=admin', ?, true)",
				iddomain, iddomain, iddomain + ".example.com", "ldap://127.0.0.1:" + ds.getListenPort(), WebTopApp.cipher("secret", "password"));
		sql("insert into domainsettings (iddomain, idsetting, value) values (?, 'main.ldap.dc', 'dc=example,dc=com'), (?, 'main.ldap.ou', 'ou=people')", iddomain, iddomain);
		return ds;
	}
	
	/** An SMTP server on a free port that the domains' main.smtp.host/port settings point at. */
	public static GreenMail smtp() throws Exception {
		// freePort releases the port, and GreenMail then binds it.
		GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
		mail.start();
		// Global settings, so they apply to every domain that does not override them.
		setting("main.smtp.host", "127.0.0.1");
		setting("main.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		return mail;
	}
	
	public Client client() {
		return new Client();
	}
	
	/** Signs in as the seed's administrator. */
	public Client admin() throws Exception {
		Client c = new Client();
		// admin/admin on domain webtop are the seed's credentials; the login answer is not checked
		// here.
		c.login("admin", "webtop", "admin");
		return c;
	}
	
	public static class Response {
		public final int status;
		public final String body;
		public final HttpResponse<byte[]> raw;
		
		Response(HttpResponse<byte[]> raw) {
			this.raw = raw;
			this.status = raw.statusCode();
			// The body is decoded as UTF-8 whatever charset the response declares; raw keeps the
			// bytes for images.
			this.body = new String(raw.body(), StandardCharsets.UTF_8);
		}
	}
	
	/** A browser: keeps cookies and follows redirects. */
	public class Client {
		/**
		 * Public so tests can copy a cookie from one client into another.
		 */
		public final CookieManager cookies = new CookieManager();
		/**
		 * Sent by post on every form request; send itself adds no headers.
		 */
		public String userAgent = "Mozilla/5.0 (X11; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/115.0";
		/**
		 * NORMAL follows redirects except from https to http, so Login and Start answers end at
		 * their final page.
		 */
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
		
		public Response login(String username, String domain, String password) throws Exception {
			return post("Login", "username", username, "domain", domain, "password", password);
		}
		
		public Response start(String... params) throws Exception {
			return post("Start", params);
		}
		
		public Response call(String service, String action, String... params) throws Exception {
			// service and action go first, followed by the caller's pairs.
			String[] all = new String[params.length + 4];
			all[0] = "service"; all[1] = service; all[2] = "action"; all[3] = action;
			System.arraycopy(params, 0, all, 4, params.length);
			return post("ServiceRequest", all);
		}
		
		/** A form POST; params are name, value pairs. */
		public Response post(String path, String... params) throws Exception {
			StringBuilder form = new StringBuilder();
			// params must have an even length; with an odd count, params[i + 1] throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < params.length; i += 2) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
			}
			return send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/x-www-form-urlencoded")
					.header("User-Agent", userAgent)
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())));
		}
		
		public Response send(HttpRequest.Builder request) throws Exception {
			// Reads the whole body into memory as bytes.
			return new Response(http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()));
		}
	}
}
