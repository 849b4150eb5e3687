/*
 * Tests the webtopadmin tool actions against the shared webapp from Harness: database upgrade
 * statements, public images, mail-server configuration tables, a separate configuration database
 * and the maintenance flag. Every request goes through one administrator client that signs in once
 * in setUp. call adds the service name, dom also prepends domainId=webtop, and ok checks the JSON
 * success flag. Tests change settings straight in the database through Harness and reset them in
 * finally blocks, because Harness.get hands every test class in the JVM the same database and
 * server.
 */
package com.evvivio.webtop;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.BeforeClass;
import org.junit.Test;

/** Database upgrades, public images, mail-server configuration tables and maintenance. */
public class AdminToolsTest {
	static final String SERVICE = "webtopadmin";
	/**
	 * Shared by all tests of the class; admin keeps its session cookie, so the sign-in in setUp
	 * covers every later call.
	 */
	static Harness h;
	static Harness.Client admin;
	
	@BeforeClass
	public static void setUp() throws Exception {
		// Harness.get builds the database and Jetty only on its first use in the JVM; later
		// classes reuse them.
		h = Harness.get();
		admin = h.admin();
	}
	
	static String call(String action, String... params) throws Exception {
		return admin.call(SERVICE, action, params).body;
	}
	
	/**
	 * The domainId pair goes first so params stay name, value pairs; for example dom("X", "crud",
	 * "list") posts domainId=webtop&crud=list.
	 */
	static String dom(String action, String... params) throws Exception {
		return call(action, concat(new String[] {"domainId", "webtop"}, params));
	}
	
	static void ok(String body) {
		// The body doubles as the assertion message, so a failure shows the whole answer.
		assertTrue(body, body.contains("\"success\":true"));
	}
	
	@Test
	public void upgradeStatementsExecPlaySkip() throws Exception {
		// Entries are type, text pairs making eight rows: one COMMENT, two ANNOTATION and five
		// SQL. The expected offsets below count rows from the smallest id: +1 create, +2 insert 1,
		// +3 @IgnoreErrors, +4 drop, +5 @RequireAdmin, +6 insert 2, +7 select 1.
		String[] rows = {"COMMENT", "-- t8", "SQL", "create table upg_t (x int)", "SQL", "insert into upg_t values (1)", "ANNOTATION", "@IgnoreErrors",
				"SQL", "drop table upg_none", "ANNOTATION", "@RequireAdmin look first", "SQL", "insert into upg_t values (2)", "SQL", "select 1"};
		// sequence_no takes the array index (0, 2, 4, ...), which keeps the pairs in their written
		// order.
		for (int i = 0; i < rows.length; i += 2)
			Harness.sql("insert into upgrade_statements (tag, sequence_no, statement_type, statement) values ('t8', ?, ?, ?)", i, rows[i], rows[i + 1]);
		int firstId = Integer.parseInt(Harness.query("select min(id) from upgrade_statements where tag='t8'"));
		Harness.Client c = h.admin();
		// Before anything runs, all five SQL rows have a null status and next points at the create
		// row, just past the leading comment.
		assertTrue(c.call(SERVICE, "ManageDbUpgrades", "crud", "list").body.contains("\"nulls\":5,\"errors\":0,\"skipped\":0,\"warning\":0,\"ok\":0},\"next\":" + (firstId + 1)));
		assertTrue(c.call(SERVICE, "ManageDbUpgrades", "crud", "exec", "statement", "create table upg_t (x int)").body.contains("\"next\":" + (firstId + 2)));
		// Play is expected to run insert 1 (ok count 2 with the create), turn the failing drop
		// after @IgnoreErrors into a warning, and halt at @RequireAdmin with next on the insert 2
		// row.
		String play = c.call(SERVICE, "ManageDbUpgrades", "crud", "play", "statement", "insert into upg_t values (1)").body;
		assertTrue(play, play.contains("\"ok\":2}") && play.contains("\"warning\":1") && play.contains("\"next\":" + (firstId + 6)));
		assertTrue(c.call(SERVICE, "ManageDbUpgrades", "crud", "skip").body.contains("\"next\":" + (firstId + 7)));
		// Running the select row with the text "bogus" is expected to fail, leaving next unchanged
		// at that row.
		String fail = c.call(SERVICE, "ManageDbUpgrades", "crud", "exec", "id", String.valueOf(firstId + 7), "statement", "bogus").body;
		assertTrue(fail, fail.contains("\"status\":\"ERROR\"") && fail.contains("\"next\":" + (firstId + 7)));
		// Statuses of the SQL rows in id order: create, insert 1, drop, insert 2 (skipped), select
		// (failed).
		assertEquals("OK OK WARNING SKIPPED ERROR", Harness.query("select string_agg(status, ' ' order by id) from upgrade_statements where tag='t8' and statement_type='SQL'"));
		// Only insert 1 ran; insert 2 was skipped, so upg_t holds one row.
		assertEquals("1", Harness.query("select count(*) from upg_t"));
		Harness.sql("drop table upg_t");
	}
	
	static String upload(String name, String content) throws Exception {
		// A hand-built multipart body with boundary b8 and a single part named file; the content
		// is plain text even though the part is declared image/png.
		String body = "--b8\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: image/png\r\n\r\n" + content + "\r\n--b8--\r\n";
		// Service and action go in the query string because the multipart body carries only the
		// file; sending through admin's client supplies the session cookie.
		return admin.send(HttpRequest.newBuilder(URI.create(h.baseUrl + "ServiceRequest?service=webtopadmin&action=UploadPublicImage"))
				.header("Content-Type", "multipart/form-data; boundary=b8").POST(HttpRequest.BodyPublishers.ofString(body))).body;
	}
	
	@Test
	public void publicImagesUploadRenameGetDelete() throws Exception {
		// before is null when no such setting row exists, and the finally block then writes null
		// back as the value.
		String before = Harness.query("select value from settings where idsetting='webtop.public'");
		Path dir = Files.createTempDirectory("pub");
		Harness.setting("webtop.public", dir.toString());
		try {
			ok(upload("pic.png", "PNG1"));
			// A second upload under the same name is expected to be stored as pic_1.png rather
			// than replace pic.png.
			ok(upload("pic.png", "PNG2"));
			String list = call("ManagePublicImages", "crud", "list");
			assertTrue(list.contains("\"id\":\"pic.png\"") && list.contains("\"id\":\"pic_1.png\""));
			// The new name has no extension; the file is then read back as logo.png.
			ok(call("ManagePublicImages", "crud", "rename", "id", "pic_1.png", "name", "logo"));
			assertEquals("PNG2", call("GetPublicImage", "nowriter", "true", "id", "logo.png"));
			ok(call("ManagePublicImages", "crud", "delete", "id", "pic.png"));
			// Uploads land in main/images under the configured public directory, so after the
			// delete only the renamed file is left.
			assertArrayEquals(new String[] {"logo.png"}, dir.resolve("main/images").toFile().list());
		} finally {
			Harness.setting("webtop.public", before);
			org.apache.commons.io.FileUtils.deleteQuietly(dir.toFile());
		}
	}
	
	@Test
	public void mailServerConfigTables() throws Exception {
		String[] flags = {"domains", "postmap", "pecbridge", "fetchmail"};
		// Management for all four areas is switched on so that GetNodes shows their panels and the
		// actions below accept requests.
		for (String f : flags) Harness.setting("main.config." + f + ".management", "true");
		// The number of database sessions before the actions; the end of the test expects to get
		// back to it.
		int backends = backends();
		try {
			String nodes = call("GetNodes", "node", "webtopadmin,domains.webtop");
			for (String p : new String[] {"VirtualDomainsPnl", "VirtualAliasesPnl", "PecBridgePnl", "FetchmailPnl"}) assertTrue(nodes.contains(p));
			
			ok(dom("ManageVirtualDomains", "crud", "create", "virtualDomain", "example.org"));
			// example.com is expected to be refused as already used as primary, yet
			// ListDomainNames then lists it beside the new example.org.
			assertTrue(dom("ManageVirtualDomains", "crud", "create", "virtualDomain", "example.com").contains("already used as primary"));
			assertTrue(dom("ManageVirtualDomains", "crud", "list").contains("\"name\":\"example.org\""));
			assertTrue(dom("ListDomainNames").contains("[{\"value\":\"example.com\"},{\"value\":\"example.org\"}]"));
			// virtual_domains holds just the row created above, so the query yields its id.
			ok(dom("ManageVirtualDomains", "crud", "delete", "id", Harness.query("select id from virtual_domains")));
			
			// "bob@" has no domain part and is refused as a destination.
			assertTrue(dom("ManageVirtualAliases", "crud", "create", "aliasLocal", "info", "aliasDomain", "example.org", "address", "bob@").contains("The destination is not a valid address"));
			assertTrue(dom("ManageVirtualAliases", "crud", "create", "aliasLocal", "bob", "aliasDomain", "example.com", "address", "bob@example.com").contains("The alias cannot be equal to its destination"));
			ok(dom("ManageVirtualAliases", "crud", "create", "aliasLocal", "info", "aliasDomain", "example.org", "address", "bob@example.com"));
			String aliases = dom("ManageVirtualAliases", "crud", "list");
			assertTrue(aliases.contains("\"alias\":\"info@example.org\"") && aliases.contains("\"address\":\"bob@example.com\""));
			ok(dom("ManageVirtualAliases", "crud", "delete", "id", Harness.query("select id from virtual_aliases")));
			// Harness.query returns null when the union has no rows, which proves both tables are
			// empty.
			assertNull(Harness.query("select id from virtual_domains union select id from virtual_aliases"));
			
			Harness.user("webtop", "rel", "relpass", false);
			String[] relay = {"host", "pec.example.net", "port", "465", "protocol", "smtps", "webtopProfileId", "rel@webtop"};
			// concat appends the crud and matcher pairs after the shared relay fields, so one
			// array serves create and update alike.
			ok(dom("ManagePecBridgeRelays", concat(relay, "crud", "create", "matcher", "rel@pec.example.net")));
			// Creating the relay is expected to rewrite the profile user's email to the matcher.
			assertEquals("rel@pec.example.net", Harness.query("select email from users where login='rel'"));
			// The same matcher a second time is refused.
			assertTrue(dom("ManagePecBridgeRelays", concat(relay, "crud", "create", "matcher", "rel@pec.example.net")).contains("A relay with this matcher already exists"));
			String id = Harness.query("select id from pecbridge_relays");
			assertTrue(dom("ManagePecBridgeRelays", "crud", "list").contains("\"matcher\":\"rel@pec.example.net\""));
			ok(dom("ManagePecBridgeRelays", concat(relay, "crud", "update", "id", id, "matcher", "rel2@pec.example.net")));
			assertTrue(dom("ManagePecBridgeRelays", "crud", "read", "id", id).contains("\"matcher\":\"rel2@pec.example.net\""));
			ok(dom("ManagePecBridgeRelays", "crud", "delete", "id", id));
			
			String[] fetcher = {"host", "pec.example.net", "port", "995", "protocol", "pop3s", "webtopProfileId", "rel@webtop"};
			ok(dom("ManagePecBridgeFetchers", concat(fetcher, "crud", "create")));
			// A second identical fetcher is refused because of its forward address.
			assertTrue(dom("ManagePecBridgeFetchers", concat(fetcher, "crud", "create")).contains("A fetcher with this forward address already exists"));
			id = Harness.query("select id from pecbridge_fetchers");
			assertTrue(dom("ManagePecBridgeFetchers", "crud", "list").contains("\"forwardAddress\":\"rel@example.com\""));
			ok(dom("ManagePecBridgeFetchers", concat(fetcher, "crud", "update", "id", id, "deleteOnForward", "true")));
			assertTrue(dom("ManagePecBridgeFetchers", "crud", "read", "id", id).contains("\"deleteOnForward\":true"));
			ok(dom("ManagePecBridgeFetchers", "crud", "delete", "id", id));
			
			String[] poll = {"host", "pop.example.net", "port", "995", "protocol", "pop3", "remoteUser", "far", "localUser", "rel"};
			ok(dom("ManageFetchmailPolls", concat(poll, "crud", "create")));
			id = Harness.query("select id from fetchmail_polls");
			assertTrue(dom("ManageFetchmailPolls", "crud", "list").contains("\"remoteUser\":\"far\""));
			ok(dom("ManageFetchmailPolls", concat(poll, "crud", "update", "id", id, "ssl", "true")));
			assertTrue(dom("ManageFetchmailPolls", "crud", "read", "id", id).contains("\"ssl\":true"));
			ok(dom("ManageFetchmailPolls", "crud", "delete", "id", id));
			assertNull(Harness.query("select id from pecbridge_relays union select id from pecbridge_fetchers union select id from fetchmail_polls"));
			// Waits up to 50 × 100 ms = 5 s, because a closed connection can linger in
			// pg_stat_activity a little after the answer arrives.
			for (int i = 0; i < 50 && backends() > backends; i++) Thread.sleep(100);
			assertTrue("every action closes its connections", backends() <= backends);
		} finally {
			// The flags are set to false rather than to their earlier values.
			for (String f : flags) Harness.setting("main.config." + f + ".management", "false");
		}
	}
	
	static int backends() throws Exception {
		// Counts sessions on the test database, including the one this query opens.
		return Integer.parseInt(Harness.query("select count(*) from pg_stat_activity where datname=current_database()"));
	}
	
	@Test
	public void separateConfigDatabaseGivesTheIds() throws Exception {
		// The configuration database is named after the test database plus _cfg, and its URL
		// carries the user as a query parameter.
		String cfg = Harness.DB + "_cfg", url = "jdbc:postgresql://127.0.0.1:5432/" + cfg + "?user=postgres";
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = con.createStatement()) {
			// A force drop removes what an earlier run left behind, ending any sessions still open
			// on it.
			st.execute("drop database if exists " + cfg + " with (force)");
			st.execute("create database " + cfg);
		}
		String schema = Files.readString(Path.of("src/main/sql/schema.sql"));
		try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
			// Only the schema text from the marker comment to the end is run; if the marker were
			// missing, indexOf would give -1 and substring would throw.
			st.execute(schema.substring(schema.indexOf("-- Mail-server configuration")));
			// One row per table taken from the sequences gives id 1, so the application's own
			// inserts must draw id 2 from the same sequences.
			st.execute("insert into virtual_domains values (nextval('virtual_domains_id_seq'), 'example.com', 'example.com', 'other.example')");
			st.execute("insert into virtual_aliases values (nextval('virtual_aliases_id_seq'), 'example.com', 'x@example.com', 'y@example.com')");
		}
		// With this URL set, the next two actions are expected to write into the _cfg database
		// instead of the test database.
		Harness.setting("main.config.datasource.url", url);
		try {
			ok(dom("ManageVirtualDomains", "crud", "create", "virtualDomain", "example.org"));
			ok(dom("ManageVirtualAliases", "crud", "create", "aliasLocal", "info", "aliasDomain", "example.org", "address", "bob@example.com"));
		} finally {
			Harness.setting("main.config.datasource.url", "");
		}
		try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select (select string_agg(id || virtual_name, ' ' order by id) from virtual_domains) || ' ' || (select string_agg(id || name, ' ' order by id) from virtual_aliases)"
						+ " || ' next ' || (select last_value + 1 from virtual_domains_id_seq) || (select last_value + 1 from virtual_aliases_id_seq)")) {
			rs.next();
			assertEquals("1other.example 2example.org 1x@example.com 2info@example.org next 33", rs.getString(1));
		}
	}
	
	/**
	 * Returns a new array holding a then b, leaving both inputs unchanged; the tests use it to
	 * append name, value pairs to a shared prefix.
	 */
	static String[] concat(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
	
	@Test
	public void maintenanceFlagKeepsUsersOut() throws Exception {
		Harness.user("webtop", "mnt", "mntpass", false);
		try {
			// While the flag is on, a normal user's sign-in is expected to show the maintenance
			// message; after it is cleared, sign-in reaches the page holding WTConfig.
			ok(call("SetMaintenanceFlag", "value", "true"));
			assertTrue(h.client().login("mnt", "webtop", "mntpass").body.contains("under maintenance"));
			ok(call("SetMaintenanceFlag", "value", "false"));
			assertTrue(h.client().login("mnt", "webtop", "mntpass").body.contains("WTConfig"));
		} finally {
			// Clears the setting directly, so a failed assertion between the two calls does not
			// leave users locked out for later tests.
			Harness.setting("main.maintenance", "false");
		}
	}
}
