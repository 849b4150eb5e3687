/*
 * Tests one-time-password sign-in against the shared webapp: setup through ManageOTP with a mailed
 * code or a Google Authenticator QR code, the code prompt on Start after Login, trusted devices
 * kept by cookie, and trusted addresses. setUp starts a GreenMail SMTP server through Harness and
 * turns OTP on globally; tearDown turns it off and stops the server. Codes are read from the
 * newest received message or computed from the stored secret, and wrong derives a different number
 * to test refusals.
 */
package com.evvivio.webtop;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpCookie;
import java.net.URI;
import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** One-time passwords by e-mail or Google Authenticator, trusted addresses and devices. */
public class OtpTest {
	static Harness h;
	static GreenMail mail;
	
	@BeforeClass
	public static void setUp() throws Exception {
		h = Harness.get();
		// Harness.smtp also points the global main.smtp settings at this server.
		mail = Harness.smtp();
		Harness.setting("main.otp.enabled", "true");
	}
	
	@AfterClass
	public static void tearDown() throws Exception {
		Harness.setting("main.otp.enabled", "false");
		mail.stop();
	}
	
	/** A user whose codes are mailed to login-otp@example.com. */
	static void emailUser(String login) throws Exception {
		Harness.user("webtop", login, login + "pass", false);
		// The insert has no column list, so the values follow the table's column order: domain,
		// login, setting, value.
		Harness.sql("insert into user_settings values ('webtop', ?, 'main.otp.delivery', 'email'), ('webtop', ?, 'main.otp.emailaddress', ?)", login, login, login + "-otp@example.com");
	}
	
	static Harness.Client signedIn(String login) throws Exception {
		Harness.Client c = h.client();
		c.login(login, "webtop", login + "pass");
		return c;
	}
	
	/** The code of the last message, checking its recipient. */
	static String mailedCode(String to) throws Exception {
		MimeMessage[] all = mail.getReceivedMessages();
		// Only the newest message is read, so each test must read its code right after the action
		// that sends it.
		assertEquals(to, GreenMailUtil.getAddressList(all[all.length - 1].getAllRecipients()));
		// Strips every non-digit, so any other digit in the body would join the code; "Code:
		// 123456" gives "123456".
		return GreenMailUtil.getBody(all[all.length - 1]).replaceAll("\\D", "");
	}
	
	static String wrong(String code) {
		// Adds 1 modulo 1000000: 999999 becomes "0" and "012345" becomes "12346", which always
		// differs from the original string.
		return String.valueOf((Integer.parseInt(code) + 1) % 1000000);
	}
	
	static String otpSetting(String login, String key) throws Exception {
		return Harness.query("select value from user_settings where login=? and idsetting=?", login, "main.otp." + key);
	}
	
	static Harness.Client carrying(HttpCookie cookie) {
		Harness.Client c = h.client();
		// Stored under the webapp's base URL so that a fresh, signed-out client sends it.
		c.cookies.getCookieStore().add(URI.create(h.baseUrl), cookie);
		return c;
	}
	
	static HttpCookie deviceCookie(Harness.Client c) {
		// Null when the client holds no trusted-device cookie.
		return c.cookies.getCookieStore().getCookies().stream().filter(k -> k.getName().equals("webtop-otp-td")).findFirst().orElse(null);
	}
	
	@Test
	public void emailSetupEnablesWithTheMailedCodeThenDisables() throws Exception {
		Harness.user("webtop", "eva", "evapass", false);
		Harness.Client c = signedIn("eva");
		assertTrue(c.call("main", "ManageOTP", "crud", "generate", "delivery", "email", "emailAddress", "eva2@example.com").body.contains("\"success\":true"));
		String code = mailedCode("eva2@example.com");
		// A wrong code gives data false and saves no delivery setting.
		assertTrue(c.call("main", "ManageOTP", "crud", "enable", "delivery", "email", "code", wrong(code)).body.contains("\"data\":false"));
		assertNull(otpSetting("eva", "delivery"));
		assertTrue(c.call("main", "ManageOTP", "crud", "enable", "delivery", "email", "code", code).body.contains("\"data\":true"));
		assertEquals("email eva2@example.com", otpSetting("eva", "delivery") + " " + otpSetting("eva", "emailaddress"));
		assertTrue(c.call("main", "ManageOTP", "crud", "disable").body.contains("\"success\":true"));
		assertNull(otpSetting("eva", "delivery"));
		assertNull(otpSetting("eva", "emailaddress"));
	}
	
	@Test
	public void googleAuthSetupByTheQrCodeThenSignIn() throws Exception {
		Harness.user("webtop", "gus", "guspass", false);
		Harness.Client c = signedIn("gus");
		assertTrue(c.call("main", "ManageOTP", "crud", "generate", "delivery", "googleauth").body.contains("\"success\":true"));
		// nowriter and size 200 make the action return the raw PNG bytes, 200 × 200.
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(c.call("main", "GetGoogleAuthQRCodeImage", "nowriter", "true", "size", "200").raw.body()));
		assertEquals(200, png.getWidth());
		assertEquals(200, png.getHeight());
		String uri = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(png)))).getText();
		assertTrue(uri, uri.startsWith("otpauth://totp/webtop:gus@example.com?secret="));
		// Captures the base32 secret between secret= and the next non-base32 character.
		String secret = uri.replaceAll(".*secret=([A-Z2-7]+).*", "$1");
		String code = String.valueOf(new GoogleAuthenticator().getTotpPassword(secret));
		assertTrue(c.call("main", "ManageOTP", "crud", "enable", "delivery", "googleauth", "code", wrong(code)).body.contains("\"data\":false"));
		assertTrue(c.call("main", "ManageOTP", "crud", "enable", "delivery", "googleauth", "code", code).body.contains("\"data\":true"));
		assertEquals("googleauth", otpSetting("gus", "delivery"));
		
		Harness.Client next = h.client();
		// Password alone yields the form asking for the code.
		assertTrue(next.login("gus", "webtop", "guspass").body.contains("name=\"code\""));
		// After enabling, the secret is stored in user_settings, so the current code is computed
		// from the stored value.
		String now = String.valueOf(new GoogleAuthenticator().getTotpPassword(otpSetting("gus", "secret")));
		assertTrue(next.start("code", wrong(now)).body.contains("Wrong username or password"));
		assertTrue(next.start("code", now).body.contains("WTConfig"));
	}
	
	@Test
	public void signInAsksTheCodeUnlessTrusted() throws Exception {
		emailUser("ola");
		Harness.Client c = h.client();
		Harness.Response page = c.login("ola", "webtop", "olapass");
		// Login is expected to redirect to Start, and the client follows it.
		assertTrue(page.raw.uri().getPath().endsWith("/Start"));
		assertTrue(page.body.contains("name=\"code\"") && !page.body.contains("WTConfig"));
		String code = mailedCode("ola-otp@example.com");
		assertTrue(c.start("code", wrong(code)).body.contains("Wrong username or password"));
		// trust=true is expected to set the webtop-otp-td cookie.
		assertTrue(c.start("code", code, "trust", "true").body.contains("WTConfig"));
		HttpCookie td = deviceCookie(c);
		assertNotNull(td);
		// A new client carrying only that cookie signs in without being asked for a code.
		assertTrue(carrying(td).login("ola", "webtop", "olapass").body.contains("WTConfig"));
		
		Harness.Client thrice = signedIn("ola");
		// A new sign-in mails a new code, and other is one off from it.
		String other = wrong(mailedCode("ola-otp@example.com"));
		thrice.start("code", other);
		thrice.start("code", other);
		// The third wrong code sends the session back to Login, and a later Start does the same.
		assertTrue(thrice.start("code", other).raw.uri().getPath().endsWith("/Login"));
		assertTrue(thrice.post("Start").raw.uri().getPath().endsWith("/Login"));
		
		Harness.setting("main.otp.trusted.addresses", "127.0.0.1");
		try {
			assertTrue(h.client().login("ola", "webtop", "olapass").body.contains("WTConfig"));
		} finally {
			Harness.setting("main.otp.trusted.addresses", "");
		}
	}
	
	@Test
	public void untrustThisAndOtherDevices() throws Exception {
		emailUser("tim");
		Harness.Client[] devices = new Harness.Client[3];
		for (int i = 0; i < 3; i++) {
			devices[i] = signedIn("tim");
			// Each login mails a fresh code, read immediately and sent with trust=true.
			devices[i].start("code", mailedCode("tim-otp@example.com"), "trust", "true");
		}
		// Splitting gives one more piece than there are occurrences of deviceId, as long as the
		// value does not end with it: three devices, four pieces, count 3.
		assertEquals(3, otpSetting("tim", "trusteddevices").split("deviceId").length - 1);
		HttpCookie first = deviceCookie(devices[0]);
		assertTrue(devices[1].call("main", "ManageOTP", "crud", "untrustthis").body.contains("\"success\":true"));
		// untrustthis removes both this device's cookie and its stored entry.
		assertNull(deviceCookie(devices[1]));
		assertEquals(2, otpSetting("tim", "trusteddevices").split("deviceId").length - 1);
		assertTrue(devices[2].call("main", "ManageOTP", "crud", "untrustothers").body.contains("\"success\":true"));
		// untrustothers keeps only the calling device, so the first device's cookie below no
		// longer skips the code while device 2's still does.
		assertEquals(1, otpSetting("tim", "trusteddevices").split("deviceId").length - 1);
		assertTrue(carrying(first).login("tim", "webtop", "timpass").body.contains("name=\"code\""));
		assertTrue(carrying(deviceCookie(devices[2])).login("tim", "webtop", "timpass").body.contains("WTConfig"));
	}
}
