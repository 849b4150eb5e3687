/*
 * Tests sign-in through the web client against the database and an in-memory LDAP directory, and
 * also password changes, ChangeUser, ReloadAcls and ListUsers. setUp runs once and seeds users in
 * three domains: the built-in "webtop", the directory-backed "signinldap" and "other". All tests
 * share this static state and add to it, and the test order is not fixed. So
 * signInRulesOfTheDomains sets the directory domain back to enabled before it ends, which lets the
 * other LDAP tests sign in whenever they run.
 */
package com.evvivio.webtop;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sign-in, passwords, ChangeUser, ReloadAcls and ListUsers. */
public class SignInTest {
	/**
	 * Fetched once in setUp and shared by every test of the class.
	 */
	static Harness h;
	/**
	 * Backs the "signinldap" domain; it is shut down in tearDown, so entries added by any test
	 * last until then.
	 */
	static InMemoryDirectoryServer ldap;
	
	@BeforeClass
	public static void setUp() throws Exception {
		h = Harness.get();
		ldap = Harness.ldap("signinldap");
		ldap.add("dn: uid=lina,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lina", "cn: Lina Ldap", "sn: Ldap",
				"userPassword: {SHA}" + WebTopApp.encrypt("lpass", "SHA"));
		Harness.sql("insert into users (iddomain, login, username, security_level, isadmin, user_type) values ('signinldap', 'lina', 'Lina Ldap', 1, 'N', 'U')");
		Harness.user("webtop", "sam", "sampass", false);
		Harness.user("webtop", "boss", "bosspass", true);
		// A second domain with its own admin, olga, so ListUsers can show that a domain admin sees
		// only their own domain.
		Harness.sql("insert into domains (iddomain, description, \"domain\", authuri) values ('other', 'Other', 'other.example.com', 'webtop')");
		Harness.user("other", "olga", "olgapass", true);
	}
	
	@AfterClass
	public static void tearDown() {
		ldap.shutDown(true);
	}
	
	@Test
	public void webtopSignInOpensStartOrShowsFailure() throws Exception {
		// A good sign-in lands on /Start, and its page carries WTConfig, which these tests use as
		// the mark of a signed-in page.
		Harness.Response ok = h.client().login("admin", "webtop", "admin");
		assertTrue(ok.raw.uri().getPath().endsWith("/Start"));
		assertTrue(ok.body.contains("WTConfig"));
		
		Harness.Response wrong = h.client().login("admin", "webtop", "nope");
		assertTrue(wrong.body.contains("Wrong username or password"));
		// An empty password gets the same message as a wrong one.
		Harness.Response missing = h.client().login("admin", "webtop", "");
		assertTrue(missing.body.contains("Wrong username or password"));
		
		// A client that has not signed in gets 401 from a service call, and posting Start sends it
		// to /Login.
		assertEquals(401, h.client().call("main", "ListThemes").status);
		assertTrue(h.client().post("Start").raw.uri().getPath().endsWith("/Login"));
	}
	
	@Test
	public void ldapSignInBindsToTheDirectory() throws Exception {
		assertTrue(h.client().login("lina", "signinldap", "lpass").body.contains("WTConfig"));
		assertTrue(h.client().login("lina", "signinldap", "bad").body.contains("Wrong username or password"));
	}
	
	@Test
	public void signInRulesOfTheDomains() throws Exception {
		String fail = "Wrong username or password";
		Harness.Client admin = h.admin();
		// a miss is not kept: the user that AddUser then makes signs in, in capitals too
		String late = "late" + Long.toString(System.currentTimeMillis(), 36); // mailboxes outlive the database
		assertTrue(h.client().login(late, "webtop", "latepass").body.contains(fail));
		assertTrue(admin.call("webtopadmin", "AddUser", "iddomain", "webtop", "firstname", "La", "secondname", "Te", "displayname", "",
				"username", late, "password", "latepass").body.contains("result: true"));
		assertTrue(h.client().login(late.toUpperCase(), "webtop", "latepass").body.contains("WTConfig"));
		// a group is no user
		admin.call("webtopadmin", "AddGroup", "iddomain", "webtop", "login", "sigroup", "desc", "Team");
		assertTrue(h.client().login("sigroup", "webtop", "password").body.contains(fail));
		// an unknown directory user: refused, then made on its first sign-in once the domain says so
		ldap.add("dn: uid=nina,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: nina", "cn: Nina", "sn: Nina",
				"userPassword: {SHA}" + WebTopApp.encrypt("npass", "SHA"));
		assertTrue(h.client().login("nina", "signinldap", "npass").body.contains(fail));
		String[] domain = {"iddomain", "signinldap", "description", "signinldap", "domain", "signinldap.example.com", "authtype", "ldap",
				"authuri", "127.0.0.1:" + ldap.getListenPort(), "order", "1", "adminldap", "cn=admin", "passwordldap", "secret", "enabled", "T", "userAutoCreation", "true"};
		assertTrue(admin.call("webtopadmin", "SaveDomain", domain).body.contains("result: true"));
		assertTrue(h.client().login("nina", "signinldap", "npass").body.contains("WTConfig"));
		// The auto-created user gets login@ plus the domain's "domain" field as its email.
		assertEquals("nina@signinldap.example.com", Harness.query("select email from users where iddomain='signinldap' and login='nina'"));
		// a disabled domain
		domain[domain.length - 3] = "F";
		admin.call("webtopadmin", "SaveDomain", domain);
		assertTrue(h.client().login("lina", "signinldap", "lpass").body.contains(fail));
		// Enabling the domain again keeps the other LDAP tests working, whatever order they run
		// in.
		domain[domain.length - 3] = "T";
		admin.call("webtopadmin", "SaveDomain", domain);
	}
	
	@Test
	public void changePasswordChecksTheOldOne() throws Exception {
		Harness.user("webtop", "cpw", "old1", false);
		Harness.Client c = h.client();
		c.login("cpw", "webtop", "old1");
		assertTrue(c.call("main", "ChangePassword", "oldpassword", "bad", "newpassword", "new1").body.contains("result: false"));
		assertTrue(c.call("main", "ChangePassword", "oldpassword", "old1", "newpassword", "new1").body.contains("result: true"));
		// The database keeps the encrypt output with no "{SHA}" prefix, unlike the directory.
		assertEquals(WebTopApp.encrypt("new1", "SHA"), Harness.query("select password from users where login='cpw'"));
		assertTrue(h.client().login("cpw", "webtop", "new1").body.contains("WTConfig"));
	}
	
	@Test
	public void ldapUserChangesPasswordInTheDirectory() throws Exception {
		ldap.add("dn: uid=leo,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: leo", "cn: Leo", "sn: Leo",
				"userPassword: {SHA}" + WebTopApp.encrypt("leo1", "SHA"));
		Harness.sql("insert into users (iddomain, login, username, security_level, isadmin) values ('signinldap', 'leo', 'Leo', 1, 'N')");
		Harness.Client c = h.client();
		c.login("leo", "signinldap", "leo1");
		assertTrue(c.call("main", "ChangePassword", "oldpassword", "leo1", "newpassword", "leo2").body.contains("result: true"));
		assertEquals("{SHA}" + WebTopApp.encrypt("leo2", "SHA"), ldap.getEntry("uid=leo,ou=people,dc=example,dc=com").getAttributeValue("userPassword"));
		assertTrue(h.client().login("leo", "signinldap", "leo2").body.contains("WTConfig"));
	}
	
	@Test
	public void adminSetsAnotherUsersPassword() throws Exception {
		Harness.user("webtop", "reset", "before", false);
		// The webtopadmin ChangePassword answers in JSON ("result":true), not in the "result:
		// true" form that main's actions use.
		assertTrue(h.admin().call("webtopadmin", "ChangePassword", "login", "reset", "iddomain", "webtop", "newpassword", "after").body.contains("\"result\":true"));
		assertTrue(h.client().login("reset", "webtop", "after").body.contains("WTConfig"));
		assertFalse(h.client().login("reset", "webtop", "before").body.contains("WTConfig"));
	}
	
	@Test
	public void changeUserIsForAdministratorsOnly() throws Exception {
		Harness.Client admin = h.admin();
		// The login takes the form login@iddomain; afterwards the admin's session acts as sam, as
		// the Start page shows.
		assertTrue(admin.call("main", "ChangeUser", "login", "sam@webtop").body.contains("result: true"));
		assertTrue(admin.post("Start").body.contains("userName: 'sam'"));
		
		Harness.Client sam = h.client();
		sam.login("sam", "webtop", "sampass");
		assertTrue(sam.call("main", "ChangeUser", "login", "admin@webtop").body.contains("result: false"));
	}
	
	@Test
	public void reloadAclsForgetsDeletedUsers() throws Exception {
		Harness.user("webtop", "gone", "gonepass", false);
		Harness.Client admin = h.admin();
		// After the switch this client acts as "gone", so ReloadAcls is called from a fresh admin
		// client.
		assertTrue(admin.call("main", "ChangeUser", "login", "gone@webtop").body.contains("result: true"));
		Harness.sql("delete from users where login='gone'");
		Harness.Client admin2 = h.admin();
		assertTrue(admin2.call("webtopadmin", "ReloadAcls").body.contains("ReloadAcls: DONE"));
		assertFalse(h.client().login("gone", "webtop", "gonepass").body.contains("WTConfig"));
	}
	
	@Test
	public void listUsersCoversEveryDomainOnlyForTheMainAdmin() throws Exception {
		// Only the main admin (admin@webtop) sees users of every domain; olga, admin of "other",
		// sees just her own.
		String all = h.admin().call("main", "ListUsers").body;
		assertTrue(all.contains("olga@other") && all.contains("sam@webtop"));
		Harness.Client olga = h.client();
		olga.login("olga", "other", "olgapass");
		String own = olga.call("main", "ListUsers").body;
		assertTrue(own.contains("olga@other"));
		assertFalse(own.contains("sam@webtop"));
	}
}
