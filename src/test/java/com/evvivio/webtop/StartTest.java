/*
 * Tests the Start page and the main service's actions through web clients, then SaveOptions and
 * the admin tree's GetNodes. setUp fetches the shared harness once, starts an SMTP capture so that
 * feedback mails can be read back, and creates the plain user mia. Tests that change shared
 * settings or the schema undo the change in finally blocks. This keeps maintenance mode or a test
 * constraint from breaking later tests, whatever order they run in.
 */
package com.evvivio.webtop;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import java.net.HttpCookie;
import javax.mail.internet.MimeMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Start page, the main actions, SaveOptions and GetNodes. */
public class StartTest {
	static Harness h;
	/**
	 * Catches mail sent during the tests; feedbackGoesToTheSupportAddress reads it, and tearDown
	 * stops it.
	 */
	static GreenMail mail;
	
	@BeforeClass
	public static void setUp() throws Exception {
		h = Harness.get();
		mail = Harness.smtp();
		Harness.user("webtop", "mia", "miapass", false);
	}
	
	@AfterClass
	public static void tearDown() {
		mail.stop();
	}
	
	@Test
	public void startPageCarriesUserThemeServicesAndCookie() throws Exception {
		Harness.Client admin = h.admin();
		String page = admin.post("Start").body;
		assertTrue(page.contains("userName: 'admin'"));
		assertTrue(page.contains("theme: 'win'"));
		assertTrue(page.contains("name: 'webtopadmin', desc: 'Administration', version: '1.0.0'"));
		// The session cookie is named webtopid.
		assertTrue(admin.cookies.getCookieStore().getCookies().stream().map(HttpCookie::getName).anyMatch("webtopid"::equals));
	}
	
	@Test
	public void linkServiceGetsTheCredentialsEncoded() throws Exception {
		Harness.sql("insert into serviceclasses (name, classname, \"order\", oldname) values ('wiki', 'com.evvivio.webtop.UrlService', 2, 'wiki')");
		Harness.sql("insert into profiles (security_level, service, orderid) values (3, 'wiki', 1)");
		Harness.setting("wiki.url", "http://wiki.example.com/sso");
		// With auth on, the link carries iddomain, login and password as query parameters.
		Harness.setting("wiki.auth", "true");
		Harness.user("webtop", "lin", "p&ss word'", false);
		Harness.sql("update users set security_level=3 where login='lin'");
		String page = h.client().login("lin", "webtop", "p&ss word'").body;
		// The page is the assertion message, so a failure shows what was rendered.
		assertTrue(page, page.contains("url: 'http://wiki.example.com/sso?iddomain=webtop&login=lin&password=p%26ss+word%27'"));
	}
	
	@Test
	public void phonesGetNoFadingBlock() throws Exception {
		// A desktop client gets the fading block; the iPhone user agent below gets none.
		assertTrue(h.admin().post("Start").body.contains("<div id=\"fading\">"));
		Harness.Client c = h.client();
		c.userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53";
		String phone = c.login("admin", "webtop", "admin").body;
		assertTrue(phone.contains("WTConfig"));
		assertFalse(phone.contains("fading"));
	}
	
	@Test
	public void maintenanceLetsOnlyAdminIn() throws Exception {
		// The finally block turns maintenance off again, so other tests can still sign in.
		Harness.setting("main.maintenance", "true");
		try {
			assertTrue(h.client().login("mia", "webtop", "miapass").body.contains("under maintenance"));
			// The admin still reaches a signed-in page while plain users are turned away.
			assertTrue(h.admin().post("Start").body.contains("WTConfig"));
		} finally {
			Harness.setting("main.maintenance", "false");
		}
	}
	
	@Test
	public void themesAndColors() throws Exception {
		Harness.Client admin = h.admin();
		assertTrue(admin.call("main", "ListThemes").body.contains("{ id: 'win', desc: 'Windows style', defcol: 'gray' }"));
		assertTrue(admin.call("main", "ListThemeColors", "theme", "win").body.contains("{ id: 'blue', desc: 'Blue'}"));
	}
	
	@Test
	public void checkAutoSavedGivesRowsOnce() throws Exception {
		// CheckAutoSaved hands back the rows nested by service, then key group, then key, and
		// deletes them, so the whole table counts 0 afterwards.
		Harness.sql("insert into autosave values ('webtop', 'admin', 'webtopadmin', 'draft', 'k1', 'v1')");
		Harness.Client admin = h.admin();
		assertTrue(admin.call("main", "CheckAutoSaved").body.contains("{\"webtopadmin\":{\"draft\":{\"k1\":\"v1\"}}}"));
		assertEquals("0", Harness.query("select count(*) from autosave"));
	}
	
	@Test
	public void feedbackGoesToTheSupportAddress() throws Exception {
		Harness.Client admin = h.admin();
		assertTrue(admin.call("main", "ListFeedbackServices").body.contains("\"serviceId\":\"webtopadmin\""));
		assertTrue(admin.call("main", "SendFeedback", "timestamp", "now", "serviceId", "webtopadmin", "message", "Hello").body.contains("\"success\":true"));
		assertTrue(admin.call("main", "SendFeedback", "timestamp", "now", "message", "Anon", "anonymous", "true").body.contains("\"success\":true"));
		// With no message the call fails, so only two mails arrive: the first from the admin's
		// address with the service in its subject, the second, sent anonymously, from the feedback
		// address.
		assertTrue(admin.call("main", "SendFeedback", "timestamp", "now").body.contains("\"success\":false"));
		MimeMessage[] sent = mail.getReceivedMessages();
		assertEquals(2, sent.length);
		assertEquals("admin-support@example.com", sent[0].getAllRecipients()[0].toString());
		assertEquals("admin@example.com", sent[0].getFrom()[0].toString());
		assertEquals("WebTop Feedback [webtopadmin]", sent[0].getSubject());
		assertEquals("webtop-feedback@example.com", sent[1].getFrom()[0].toString());
	}
	
	@Test
	public void whatsnewUntilTurnedOff() throws Exception {
		Harness.Client mia = h.client();
		mia.login("mia", "webtop", "miapass");
		assertTrue(mia.call("main", "GetWhatsnew").body.contains("new in 1.0.0"));
		mia.call("main", "TurnOffWhatsnew");
		assertTrue(mia.call("main", "GetWhatsnew").body.contains("\"data\":[]"));
		// Even after it is turned off, full=true still returns the notes.
		assertTrue(mia.call("main", "GetWhatsnew", "full", "true").body.contains("new in 1.0.0"));
	}
	
	@Test
	public void servicesAndSharingTree() throws Exception {
		Harness.Client admin = h.admin();
		assertTrue(admin.call("main", "ListServices").body.contains("{ idservice: '1', description: 'webtopadmin'}"));
		// An admin with no sharings gets an empty list, with only blank lines inside the brackets.
		assertEquals("[\n\n]", admin.call("main", "GetSharingTree", "node", "sharingroot").body.trim());
	}
	
	@Test
	public void sharingLifecycle() throws Exception {
		Harness.user("webtop", "owner", "ownerpass", false);
		Harness.user("webtop", "mate", "matepass", false);
		Harness.Client c = h.client();
		c.login("owner", "webtop", "ownerpass");
		assertTrue(c.call("main", "AddSharing", "node", "calendar", "toid", "mate", "todesc", "Mate", "ro", "true", "alert", "false").body.contains("result: true"));
		assertTrue(c.call("main", "AddSharing", "node", "contacts", "toid", "mate", "todesc", "Mate", "ro", "false", "alert", "true").body.contains("result: true"));
		// Both sharings end up in one workgroups row for owner: calendar 'R' (read-only) and
		// contacts 'A'.
		assertEquals("R A", Harness.query("select calendar || ' ' || contacts from workgroups where groupname='owner'"));
		// The todesc passed in is listed as desc; todesc itself comes out as 'mate Test'.
		assertTrue(c.call("main", "ListSharings", "node", "calendar").body.contains("toid: 'mate', todesc: 'mate Test', desc: 'Mate', res: '', params: '', alert:false, ro:true"));
		// A user who already has a share is no longer offered as a destination.
		assertFalse(c.call("main", "ListShareDestinations", "node", "calendar").body.contains("toid: 'mate'"));
		assertTrue(c.call("main", "UpdateSharing", "toid", "mate", "newdesc", "Buddy").body.contains("result: true"));
		assertEquals("Buddy", Harness.query("select description from workgroups where groupname='owner'"));
		c.call("main", "DelSharing", "node", "calendar", "toid", "mate");
		assertEquals("F", Harness.query("select calendar from workgroups where groupname='owner'"));
		c.call("main", "DelSharing", "node", "contacts", "toid", "mate");
		assertNull(Harness.query("select login from workgroups where groupname='owner'"));
		assertTrue(c.call("main", "ListSharings", "node", "bogus").body.contains("result: false"));
	}
	
	@Test
	public void saveOptionsChangesRowAndProfile() throws Exception {
		Harness.user("webtop", "opt", "optpass", false);
		Harness.Client c = h.client();
		c.login("opt", "webtop", "optpass");
		// The language "it" also sets the country to IT.
		c.call("main", "SaveOptions", "general-displayname", "Opt User", "general-theme", "mac", "general-color", "silver", "general-language", "it");
		assertEquals("Opt User mac silver it IT", Harness.query("select username||' '||theme||' '||color||' '||language||' '||country from users where login='opt'"));
		String page = c.post("Start").body;
		assertTrue(page.contains("theme: 'mac', color: 'silver', lang: 'it'") && page.contains("displayName: 'Opt User'"));
		Harness.sql("alter table users add constraint opt_fails check (login <> 'opt' or theme <> 'win')");
		try {
			assertEquals(500, c.call("main", "SaveOptions", "general-theme", "win").status);
		} finally {
			Harness.sql("alter table users drop constraint opt_fails");
		}
		assertTrue(c.post("Start").body.contains("theme: 'mac'"));
		
		c.call("main", "SaveOptions", "general-syncenabled", "true", "general-syncpassword", "s3cret");
		assertEquals(FunambolEncryptionTool.encrypt("s3cret"), Harness.query("select password from fnbl_user where username='opt@webtop'"));
		assertEquals("sync_user", Harness.query("select role from fnbl_user_role where username='opt@webtop'"));
		c.call("main", "SaveOptions", "general-syncenabled", "false");
		assertNull(Harness.query("select username from fnbl_user where username='opt@webtop'"));
	}
	
	@Test
	public void adminOptionsChangeSecurityLevelAndProfileData() throws Exception {
		Harness.user("webtop", "chief", "chiefpass", true);
		Harness.Client c = h.client();
		c.login("chief", "webtop", "chiefpass");
		// As an admin, chief can set its own security level through general-services, and profile
		// fields through general-prodata.* keys.
		c.call("main", "SaveOptions", "general-services", "2", "general-prodata.firstName", "Carla", "general-prodata.editable", "true");
		assertEquals("2", Harness.query("select security_level from users where login='chief'"));
		String page = c.post("Start").body;
		assertTrue(page.contains("securityLevel: '2'"));
		assertTrue(page.contains("\"firstName\":\"Carla\"") && page.contains("proDataEditable: true"));
		// Even so, webtopadmin's ListDomains answers 500 for this admin.
		assertEquals(500, c.call("webtopadmin", "ListDomains").status);
	}
	
	@Test
	public void adminTreeNodes() throws Exception {
		Harness.Client admin = h.admin();
		assertTrue(admin.call("webtopadmin", "GetNodes", "node", "webtopadmin").body.contains("{ id: 'webtopadmin,domains', text: 'Domains', leaf: false }"));
		assertTrue(admin.call("webtopadmin", "GetNodes", "node", "webtopadmin,tools").body.contains("panel: 'PnlDbUpdater'"));
		assertTrue(admin.call("webtopadmin", "GetNodes", "node", "webtopadmin,domains").body.contains("id: 'webtopadmin,domains.webtop'"));
		String domain = admin.call("webtopadmin", "GetNodes", "node", "webtopadmin,domains.webtop").body;
		assertTrue(domain.contains("panel: 'WebtopAdminUsers'") && domain.contains("panel: 'WebtopAdminProfiles'"));
		assertFalse(domain.contains("VirtualDomainsPnl"));
	}
}
