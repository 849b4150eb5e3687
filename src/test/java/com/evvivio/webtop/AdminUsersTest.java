/*
 * Tests the webtopadmin administration actions: global and domain settings, domains, users
 * (database rows, LDAP entries and IMAP mailboxes), groups and members, profiles and service
 * classes. All tests share one administrator client and an in-memory directory that Harness.ldap
 * starts and ties to the domain auldapsrv. call turns double quotes into single quotes so that the
 * expected strings use one quoting style, ok accepts a true result in either form, and wt prefixes
 * iddomain=webtop. Outcomes are checked by reading rows with Harness.query and entries from the
 * directory.
 */
package com.evvivio.webtop;

import static com.evvivio.webtop.Harness.query;
import static org.junit.Assert.*;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.Rights;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import java.util.Arrays;
import java.util.Properties;
import javax.mail.Session;
import javax.mail.Store;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Administration: settings, domains, users and mailboxes, groups, profiles and service classes. */
public class AdminUsersTest {
	/**
	 * Suffix appended to uid=... to form a person's DN under the base and the ou=people entry that
	 * Harness.ldap creates.
	 */
	static final String PEOPLE = ",ou=people,dc=example,dc=com";
	static Harness h;
	static Harness.Client admin;
	static InMemoryDirectoryServer ldap;
	
	@BeforeClass
	public static void setUp() throws Exception {
		h = Harness.get();
		admin = h.admin();
		// Starts the directory on a free port; ldapDomainAndItsUsers then points its own domain,
		// auldap, at the same port.
		ldap = Harness.ldap("auldapsrv");
	}
	
	@AfterClass
	public static void tearDown() {
		// true also closes connections that are still open to the directory.
		ldap.shutDown(true);
	}
	
	/** The answer, with " turned into ' (some answers are JSON, some JavaScript). */
	static String call(String action, String... params) throws Exception {
		return admin.call("webtopadmin", action, params).body.replace('"', '\'');
	}
	
	/** Fails unless the answer says result true. */
	static void ok(String answer) {
		// (?s) lets .* span line breaks; the optional quote and space accept both 'result':true
		// from JSON and result: true from JavaScript.
		assertTrue(answer, answer.matches("(?s).*result'?: ?true.*"));
	}
	
	static String wt(String action, String... params) throws Exception {
		// The domain pair is placed first and the caller's pairs are copied after it, keeping the
		// array in name, value order.
		String[] all = new String[params.length + 2];
		all[0] = "iddomain"; all[1] = "webtop";
		System.arraycopy(params, 0, all, 2, params.length);
		return call(action, all);
	}
	
	@Test
	public void globalAndDomainSettings() throws Exception {
		ok(call("SaveSetting", "idsetting", "au.g", "value", "1"));
		// An empty iddomain is expected to act as the global setting, so the list below shows 2
		// and not 1.
		call("SaveSetting", "iddomain", "", "idsetting", "au.g", "value", "2");
		// Inserted hidden, so it must not appear in ListSettings.
		Harness.sql("insert into settings (idsetting, value, hidden) values ('au.hidden', 'x', true)");
		String global = call("ListSettings");
		assertTrue(global.contains("{ id: 'au.g', v: '2' }") && !global.contains("au.hidden"));
		wt("SaveSetting", "idsetting", "au.g", "value", "d1");
		// The second save for the domain overwrites the first, leaving d2.
		wt("SaveSetting", "idsetting", "au.g", "value", "d2");
		assertTrue(wt("ListSettings").contains("{ id: 'au.g', v: 'd2' }"));
		
		ok(call("SaveNewSetting", "setting", "au.n", "value", "v"));
		String fresh = wt("ListNewDomainSettings");
		// The new setting au.n is offered for the domain, but au.g, which webtop already
		// overrides, is not.
		assertTrue(fresh.contains("{ idsetting: 'au.n' }") && !fresh.contains("'au.g'"));
		ok(wt("DelSetting", "idsetting", "au.g"));
		ok(call("DeleteSetting", "setting", "au.n"));
		// Null means both deletes removed their rows.
		assertNull(query("select value from domainsettings where idsetting='au.g' union select value from settings where idsetting='au.n'"));
	}
	
	@Test
	public void newSaveAndListWebtopDomain() throws Exception {
		ok(call("NewDomain", "iddomain", "audom"));
		ok(call("SaveDomain", "iddomain", "audom", "description", "Au Dom", "domain", "au.example.com", "authtype", "webtop", "authuri", "webtop",
				"order", "3", "enabled", "T", "adminldap", "cn=x", "usersManagement", "true"));
		// Traced: "au.example.com webtop 3", then an empty adminldap (two spaces), then true; for
		// a webtop-authenticated domain the adminldap sent as cn=x is expected to be saved empty.
		assertEquals("au.example.com webtop 3  true", query("select \"domain\"||' '||authuri||' '||\"order\"||' '||adminldap||' '||users_management from domains where iddomain='audom'"));
		assertTrue(call("ListDomains").contains("{ iddomain: 'audom', description: 'Au Dom' }"));
	}
	
	@Test
	public void webtopUserGetsRowPasswordMailboxAndSpamRule() throws Exception {
		// Base 36 of the current milliseconds gives a short lowercase suffix that differs on each
		// run.
		String login = "au" + Long.toString(System.currentTimeMillis(), 36); // mailboxes outlive the database
		// The login is sent upper-cased but is looked up lower-cased below; the empty display name
		// is expected to become "Ann Web".
		ok(wt("AddUser", "firstname", "Ann", "secondname", "Web", "displayname", "", "username", login.toUpperCase(), "password", "pw1"));
		assertEquals("Ann Web " + login + "@example.com 1 win Sent", query("select username||' '||email||' '||security_level||' '||theme||' '||mailsent from users where login=?", login));
		assertTrue(h.client().login(login, "webtop", "pw1").body.contains("WTConfig"));
		assertEquals("***SPAM*** FILE Spam", query("select subjectvalue||' '||action||' '||actionvalue from mailfilters where login=?", login));
		// Signs in to the local IMAP server as its administrator to read the new mailbox's access
		// list.
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", 143, "cyrus", "cyrus");
		IMAPFolder box = (IMAPFolder) store.getFolder("user." + login);
		// Rights.contains checks that the user holds every one of the listed rights, not just
		// some.
		assertTrue(Arrays.stream(box.getACL()).anyMatch(a -> a.getName().equals(login) && a.getRights().contains(new Rights("lrswipcda"))));
		store.close();
		// Same login as above, only lower-cased, so it counts as an existing user.
		assertTrue(wt("AddUser", "firstname", "A", "secondname", "B", "displayname", "", "username", login, "password", "x").contains("User already exists"));
		
		assertTrue(wt("ListUsers").contains(login + "','username':'Ann Web','firstname':'Ann','secondname':'Web','isadmin':'N','iswebtop':'true'}"));
		// A workgroup named after the user, which DeleteUsers is expected to remove as well.
		Harness.sql("insert into workgroups (iddomain, groupname, login) values ('webtop', ?, 'admin')", login);
		ok(wt("DeleteUsers", "logins", login));
		assertNull(query("select login from users where login=? union select login from workgroups where groupname=?", login, login));
	}
	
	@Test
	public void ldapDomainAndItsUsers() throws Exception {
		String port = String.valueOf(ldap.getListenPort());
		// The internet domain name differs per run.
		String inet = "ldp" + System.currentTimeMillis() + ".example.com";
		call("NewDomain", "iddomain", "auldap");
		ok(call("SaveDomain", "iddomain", "auldap", "description", "Au Ldap", "domain", inet, "authtype", "ldap", "authuri", "127.0.0.1:" + port,
				"order", "4", "enabled", "T", "adminldap", "cn=admin", "passwordldap", "secret"));
		// The LDAP password is stored as WebTopApp.cipher("secret", "password"), while GetNodes
		// returns it as plain text.
		assertEquals(WebTopApp.cipher("secret", "password"), query("select passwordldap from domains where iddomain='auldap'"));
		assertTrue(call("GetNodes", "node", "webtopadmin,domains").contains("authuri:'127.0.0.1:" + port + "', authtype:'ldap', adminldap:'cn=admin', passwordldap:'secret'"));
		// These two domain settings place user entries under ou=people,dc=example,dc=com, the same
		// place as PEOPLE.
		call("SaveSetting", "iddomain", "auldap", "idsetting", "main.ldap.dc", "value", "dc=example,dc=com");
		call("SaveSetting", "iddomain", "auldap", "idsetting", "main.ldap.ou", "value", "ou=people");
		
		ok(call("AddUser", "firstname", "Lee", "secondname", "Dir", "displayname", "Lee D", "username", "lee", "password", "lpw", "iddomain", "auldap"));
		// The entry's userPassword is expected to be {SHA} followed by WebTopApp.encrypt of the
		// password.
		assertEquals("{SHA}" + WebTopApp.encrypt("lpw", "SHA"), ldap.getEntry("uid=lee" + PEOPLE).getAttributeValue("userPassword"));
		assertEquals("Lee D lee@" + inet, query("select username||' '||email from users where iddomain='auldap' and login='lee'"));
		
		// dora exists only in the directory, so she is listed with iswebtop false, while lee has a
		// users row and shows true.
		ldap.add("dn: uid=dora" + PEOPLE, "objectClass: inetOrgPerson", "uid: dora", "cn: Dora Only", "sn: Only", "givenName: Dora");
		String users = call("ListUsers", "iddomain", "auldap");
		assertTrue(users.contains("dora','username':'Dora Only','firstname':'Dora','secondname':'Only','isadmin':'N','iswebtop':'false"));
		assertTrue(users.contains("lee','username':'Lee Dir','firstname':'Lee','secondname':'Dir','isadmin':'N','iswebtop':'true"));
		
		// With an empty display name, both the directory cn and the users row become first name
		// plus second name.
		ok(call("EditUser", "firstname", "Leo", "secondname", "Dirk", "displayname", "", "username", "lee", "iddomain", "auldap"));
		assertEquals("Leo Dirk", ldap.getEntry("uid=lee" + PEOPLE).getAttributeValue("cn"));
		assertEquals("Leo Dirk", query("select username from users where iddomain='auldap' and login='lee'"));
		
		// Repeated logins parameters name several users; enabling creates their rows with
		// login@<internet domain> as email.
		ok(call("EnableUsers", "iddomain", "auldap", "logins", "dora", "logins", "lee"));
		assertEquals("dora@" + inet, query("select email from users where iddomain='auldap' and login='dora'"));
		ok(call("DisableUsers", "iddomain", "auldap", "logins", "dora"));
		// Disabling removes the users row.
		assertNull(query("select login from users where iddomain='auldap' and login='dora'"));
		ok(call("DeleteUsers", "iddomain", "auldap", "logins", "lee"));
		// Deleting removes both the directory entry and the row.
		assertTrue(ldap.getEntry("uid=lee" + PEOPLE) == null && query("select login from users where login='lee'") == null);
	}
	
	@Test
	public void groupsAndMembers() throws Exception {
		// Harness.user gives each the description "<login> Test", which ListMembers and
		// LookupUsers then show.
		Harness.user("webtop", "aumem", "p", false);
		Harness.user("webtop", "auother", "p", false);
		ok(wt("AddGroup", "login", "augrp", "desc", "Team"));
		ok(wt("EditGroup", "login", "augrp", "desc", "Crew"));
		assertTrue(wt("ListGroups").contains("{'iddomain':'webtop','login':'augrp','desc':'Crew'}"));
		ok(wt("AddMember", "group", "augrp", "user", "aumem"));
		assertTrue(wt("ListMembers", "group", "augrp").contains("{'members':[{'iddomain':'webtop','login':'aumem','desc':'aumem Test'}]}"));
		assertTrue(wt("ListMemberOf", "user", "aumem").contains("memberof':[{'iddomain':'webtop','login':'augrp'"));
		String avail = wt("ListAvailMembers", "group", "augrp");
		// Available members leave out the current member and the group itself.
		assertTrue(avail.contains("'login':'auother'") && !avail.contains("'aumem'") && !avail.contains("augrp"));
		String lookup = wt("LookupUsers");
		// Lookup ids take the form login@domain, and groups are left out.
		assertTrue(lookup.contains("'id':'aumem@webtop','iddomain':'webtop','login':'aumem','desc':'aumem Test (aumem@webtop)'") && !lookup.contains("augrp"));
		ok(wt("RemoveMember", "group", "augrp", "user", "aumem"));
		assertNull(query("select uid from groups_users where userlogin='aumem'"));
		
		wt("AddMember", "group", "augrp", "user", "auother");
		// A workgroup row for the group, which DeleteGroup is expected to remove along with its
		// members and its own users row.
		Harness.sql("insert into workgroups (iddomain, groupname, login) values ('webtop', 'augrp', 'aumem')");
		ok(wt("DeleteGroup", "group", "augrp"));
		assertNull(query("select login from users where login='augrp' union select grouplogin from groups_users where grouplogin='augrp'"
				+ " union select login from workgroups where groupname='augrp'"));
	}
	
	@Test
	public void profilesAndServiceClasses() throws Exception {
		ok(call("SaveNewService", "servicename", "ausvc", "classname", "x.Au", "order", "7"));
		assertTrue(call("ListServiceClasses").contains("{'service':'ausvc','classname':'x.Au','order':'7'}"));
		String free = call("GetService", "securitylevel", "1");
		// For security level 1 the new class is expected to be offered and webtopadmin not.
		assertTrue(free.contains("{'service':'ausvc'}") && !free.contains("webtopadmin"));
		
		// level 99: no user gets the made-up class
		ok(call("SaveNewProfile", "security", "99", "servicename", "ausvc", "order", "2"));
		assertTrue(call("ListProfiles").contains("{security:'99',service:'ausvc',order:'2'}"));
		ok(call("DeleteProfile", "servicename", "ausvc", "security", "99"));
		assertNull(query("select service from profiles where security_level=99"));
		
		// Renames ausvc to ausvc2; the oldname column is expected to record ausvc.
		ok(call("EditService", "servicename", "ausvc2", "classname", "x.Au2", "order", "8", "oldservice", "ausvc"));
		assertEquals("x.Au2 8 ausvc2", query("select classname||' '||\"order\"||' '||oldname from serviceclasses where name='ausvc2'"));
		ok(call("DeleteService", "servicename", "ausvc2"));
		// The pattern covers both the old and the new name.
		assertNull(query("select name from serviceclasses where name like 'ausvc%'"));
	}
}
