/*
 * Sets up, checks and turns off a second login factor, which is either a six-digit code sent by
 * e-mail or a TOTP code from Google Authenticator. Setup takes two steps: an initialize method
 * stores a pending Setup in the WebTopSession, and enableOTP copies it into the user settings once
 * a valid code confirms it. At login, beforeCodeCheck mails a fresh code to e-mail users and
 * checkCode verifies the code. isTrusted and the trusted device methods report whether a client
 * address or a browser cookie is on the trusted lists, which are kept under the "main" service
 * through the SettingsManager.
 */
package com.evvivio.webtop;

import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.webtop.bol.js.JsTrustedDevice;
import com.evvivio.webtop.setting.SettingsManager;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;

/**
 * One-time passwords (codes by e-mail or Google Authenticator), trusted addresses and trusted devices.
 * The user's choice is kept in user settings, pending setups and sent codes in the WebTopSession.
 */
public class OTPManager {
	/**
	 * Service name under which every OTP user setting, and the trusted addresses setting, are read
	 * and written.
	 */
	private static final String SERVICE = "main";
	private static final String DELIVERY = "otp.delivery";
	private static final String SECRET = "otp.secret";
	private static final String EMAIL_ADDRESS = "otp.emailaddress";
	private static final String TRUSTED_DEVICES = "otp.trusteddevices";
	private static final String TRUSTED_ADDRESSES = "otp.trusted.addresses";
	private static final String DELIVERY_EMAIL = "email";
	private static final String DELIVERY_GOOGLEAUTH = "googleauth";
	/**
	 * WebTopSession property keys: the pending Setup, and the last code mailed for login.
	 */
	private static final String PROP_SETUP = "OTP_SETUP";
	private static final String PROP_CODE = "OTP_CODE";
	private static final String COOKIE_NAME = "webtop-otp-td";
	/**
	 * 365 × 24 × 60 × 60 = 31,536,000 seconds, so the trusted device cookie lasts 365 days.
	 */
	private static final int COOKIE_MAX_AGE = 365 * 24 * 60 * 60;
	private static final String QR_ISSUER = "webtop";
	private static final int QR_DEFAULT_SIZE = 200;
	/**
	 * Bounds for the side of the QR image in pixels; any larger request is cut down to this
	 * maximum.
	 */
	private static final int QR_MAX_SIZE = 1000;
	
	private final WebTopApp wta;
	private final SecureRandom random = new SecureRandom();
	private final GoogleAuthenticator googleAuth = new GoogleAuthenticator();
	
	public OTPManager(WebTopApp wta) {
		this.wta = wta;
	}
	
	/**
	 * OTP counts as on whenever the delivery setting holds non-blank text, whatever that text is.
	 */
	public boolean isEnabled(UserProfile profile) {
		return getDeliveryMode(profile) != null;
	}
	
	public String getDeliveryMode(UserProfile profile) {
		return StringUtils.trimToNull(sm().getUserSetting(profile, SERVICE, DELIVERY));
	}
	
	public String getEmailAddress(UserProfile profile) {
		return sm().getUserSetting(profile, SERVICE, EMAIL_ADDRESS);
	}
	
	/** Starts the e-mail setup: mails a code to the address, to be confirmed by enableOTP. */
	public void initializeEmailOTP(WebTopSession wts, String email) throws MessagingException {
		int code = newCode();
		// The setup is stored before the mail goes out, so it stays pending even when sending
		// throws.
		wts.setProperty(PROP_SETUP, new Setup(DELIVERY_EMAIL, email, code, null));
		sendCode(wts, email, code);
	}
	
	/** Starts the Google Authenticator setup with a new secret, to be confirmed by enableOTP. */
	public void initializeGoogleAuthOTP(WebTopSession wts) {
		// Until enableOTP confirms it, the secret exists only in the session, and the QR image is
		// drawn from it.
		String secret = googleAuth.createCredentials().getKey();
		wts.setProperty(PROP_SETUP, new Setup(DELIVERY_GOOGLEAUTH, null, 0, secret));
	}
	
	/** Stores the pending setup of deliveryMode if code confirms it. */
	public boolean enableOTP(WebTopSession wts, String deliveryMode, Integer code) {
		Setup setup = pendingSetup(wts);
		// The confirming code must be for the same delivery mode as the pending setup. A missing
		// setup, a null code or a mode mismatch changes nothing.
		if (setup == null || code == null || !setup.delivery.equals(deliveryMode)) return false;
		UserProfile profile = wts.getEnvironment().getUserProfile();
		SettingsManager sm = sm();
		if (DELIVERY_EMAIL.equals(setup.delivery)) {
			// A wrong code returns before any setting changes and leaves the setup pending for
			// another try.
			if (code != setup.code) return false;
			// Each branch clears the other mode's setting, so only one of the secret and the
			// address stays stored.
			sm.setUserSetting(profile, SERVICE, EMAIL_ADDRESS, setup.emailAddress);
			sm.setUserSetting(profile, SERVICE, SECRET, null);
		} else if (DELIVERY_GOOGLEAUTH.equals(setup.delivery)) {
			if (!authorize(setup.secret, code)) return false;
			sm.setUserSetting(profile, SERVICE, SECRET, setup.secret);
			sm.setUserSetting(profile, SERVICE, EMAIL_ADDRESS, null);
		} else {
			return false;
		}
		// The delivery mode is written after its secret or address, and the pending setup is
		// dropped only on success.
		sm.setUserSetting(profile, SERVICE, DELIVERY, setup.delivery);
		wts.clearProperty(PROP_SETUP);
		return true;
	}
	
	public void disableOTP(WebTopSession wts) {
		UserProfile profile = wts.getEnvironment().getUserProfile();
		SettingsManager sm = sm();
		// Clearing DELIVERY alone already turns isEnabled off; the secret and address are cleared
		// as well, while trusted devices are left as they are.
		sm.setUserSetting(profile, SERVICE, DELIVERY, null);
		sm.setUserSetting(profile, SERVICE, SECRET, null);
		sm.setUserSetting(profile, SERVICE, EMAIL_ADDRESS, null);
	}
	
	/** Before asking the code: with e-mail delivery, mails a new code to the user's OTP address. */
	public void beforeCodeCheck(WebTopSession wts) {
		UserProfile profile = wts.getEnvironment().getUserProfile();
		// Google Authenticator users need nothing sent, because their codes come from the app.
		if (!DELIVERY_EMAIL.equals(getDeliveryMode(profile))) return;
		int code = newCode();
		// The code is stored before sending, so the session holds a code even when the mail fails.
		// Send errors are logged, not thrown.
		wts.setProperty(PROP_CODE, code);
		try {
			sendCode(wts, getEmailAddress(profile), code);
		} catch (MessagingException | RuntimeException ex) {
			WebTopApp.logger.error("Unable to send the OTP code to " + profile.getUser() + "@" + profile.getIDDomain(), ex);
		}
	}
	
	public boolean checkCode(WebTopSession wts, Integer code) {
		if (code == null) return false;
		UserProfile profile = wts.getEnvironment().getUserProfile();
		String delivery = getDeliveryMode(profile);
		if (DELIVERY_EMAIL.equals(delivery)) {
			Object sent = wts.getProperty(PROP_CODE);
			// The instanceof check rejects a missing or foreign property value; Integer.equals
			// compares values, so 42 matches a stored 42.
			boolean valid = (sent instanceof Integer) && code.equals(sent);
			// Clearing the code on success makes a mailed code good for one login only; a wrong
			// guess leaves it in place.
			if (valid) wts.clearProperty(PROP_CODE);
			return valid;
		} else if (DELIVERY_GOOGLEAUTH.equals(delivery)) {
			// Checks against the stored, confirmed secret, never a pending one.
			return authorize(sm().getUserSetting(profile, SERVICE, SECRET), code);
		}
		return false;
	}
	
	/** Whether remoteIP is one of the domain's trusted addresses or networks (main.otp.trusted.addresses). */
	public boolean isTrusted(UserProfile profile, String remoteIP) {
		String trusted = sm().getServiceSettingByPriority(profile.getIDDomain(), SERVICE, TRUSTED_ADDRESSES);
		if (StringUtils.isBlank(trusted)) return false;
		// A remoteIP that is not an IPv4 or IPv6 literal yields false.
		InetAddress address = parseLiteral(remoteIP);
		if (address == null) return false;
		for (String entry : trusted.split(",")) {
			if (inNetwork(address, entry.trim())) return true;
		}
		return false;
	}
	
	public synchronized JsTrustedDevice trustThisDevice(UserProfile profile, HttpServletRequest request) {
		// The device gets a random UUID as its id, the browser's User-Agent header and the current
		// time.
		JsTrustedDevice td = new JsTrustedDevice(UUID.randomUUID().toString(), request.getHeader("User-Agent"), System.currentTimeMillis());
		// Reading, adding and saving all run inside this synchronized method, so two concurrent
		// calls on this manager cannot drop each other's device.
		ArrayList<JsTrustedDevice> devices = getTrustedDevices(profile);
		devices.add(td);
		saveTrustedDevices(profile, devices);
		return td;
	}
	
	public synchronized void removeTrustedDevice(UserProfile profile, String deviceId) {
		ArrayList<JsTrustedDevice> devices = getTrustedDevices(profile);
		// Removes every stored device with that id, and rewrites the setting only when at least
		// one was removed.
		if (devices.removeIf(td -> (td.deviceId != null) && td.deviceId.equals(deviceId))) {
			saveTrustedDevices(profile, devices);
		}
	}
	
	public ArrayList<JsTrustedDevice> getTrustedDevices(UserProfile profile) {
		String json = sm().getUserSetting(profile, SERVICE, TRUSTED_DEVICES);
		ArrayList<JsTrustedDevice> devices = null;
		if (!StringUtils.isBlank(json)) {
			try {
				// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
				// JsTrustedDevice objects rather than maps.
				devices = JsonResult.gson.fromJson(json, new TypeToken<ArrayList<JsTrustedDevice>>() {}.getType());
			} catch (RuntimeException ex) {
				// Unreadable JSON is logged and treated as an empty list, so the next save
				// overwrites it.
				WebTopApp.logger.error("Unreadable trusted devices of " + account(profile), ex);
			}
		}
		if (devices == null) devices = new ArrayList<>();
		// Gson yields null elements for JSON nulls; dropping them lets callers read device fields
		// without null checks.
		devices.removeIf(td -> td == null);
		return devices;
	}
	
	public JsTrustedDevice getTrustedDevice(UserProfile profile, String deviceId) {
		if (deviceId == null) return null;
		for (JsTrustedDevice td : getTrustedDevices(profile)) {
			if (deviceId.equals(td.deviceId)) return td;
		}
		return null;
	}
	
	public boolean isThisDeviceTrusted(UserProfile profile, TrustedDeviceCookie cookie) {
		// Requires both this account inside the cookie and a device with the cookie's id in the
		// user's settings, so removing the device from the list revokes the cookie.
		return (cookie != null) && account(profile).equals(cookie.account) && (getTrustedDevice(profile, cookie.deviceId) != null);
	}
	
	/** The trusted device cookie of this browser for the user, or null. */
	public TrustedDeviceCookie readTrustedDeviceCookie(UserProfile profile, HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) return null;
		for (Cookie cookie : cookies) {
			// A browser may send several cookies with this name; the first one that decodes and
			// names this account wins.
			if (!COOKIE_NAME.equals(cookie.getName()) || cookie.getValue() == null) continue;
			try {
				// The URL decoder accepts the unpadded text written by writeTrustedDeviceCookie.
				// Bad Base64 or bad JSON throws, and that cookie is skipped.
				String json = new String(Base64.getUrlDecoder().decode(cookie.getValue()), StandardCharsets.UTF_8);
				TrustedDeviceCookie tdc = JsonResult.gson.fromJson(json, TrustedDeviceCookie.class);
				if (tdc != null && tdc.deviceId != null && account(profile).equals(tdc.account)) return tdc;
			} catch (RuntimeException ex) {
				WebTopApp.logger.debug("Unreadable trusted device cookie", ex);
			}
		}
		return null;
	}
	
	public void writeTrustedDeviceCookie(UserProfile profile, HttpServletResponse response, TrustedDeviceCookie tdc) {
		// The account is set on the passed cookie object itself before it is encoded.
		tdc.account = account(profile);
		String json = JsonResult.gson.toJson(tdc);
		String value = Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
		response.addCookie(newCookie(value, COOKIE_MAX_AGE));
	}
	
	public void clearTrustedDeviceCookie(UserProfile profile, HttpServletResponse response) {
		// The same name and path with max age 0 tells the browser to delete the cookie.
		response.addCookie(newCookie("", 0));
	}
	
	/** A PNG QR code of the otpauth URI of the pending Google Authenticator secret, else of the stored one. */
	public ByteArrayOutputStream generateGoogleAuthOTPQRCodeImage(WebTopSession wts, Integer size) throws IOException {
		Environment env = wts.getEnvironment();
		UserProfile profile = env.getUserProfile();
		Setup setup = pendingSetup(wts);
		// A pending Google Authenticator setup wins over the stored secret, so the image can be
		// scanned before enableOTP confirms it.
		String secret = (setup != null && DELIVERY_GOOGLEAUTH.equals(setup.delivery)) ? setup.secret : sm().getUserSetting(profile, SERVICE, SECRET);
		if (StringUtils.isBlank(secret)) throw new IOException("No Google Authenticator secret for " + account(profile));
		
		// The label uses the internet domain name, not the domain id used elsewhere in this class.
		String account = profile.getUser() + "@" + env.getWebTopDomain().getAuthenticationDomain().getDomain();
		String uri = GoogleAuthenticatorQRGenerator.getOtpAuthTotpURL(QR_ISSUER, account, new GoogleAuthenticatorKey.Builder(secret).build());
		// Example: null or 0 gives 200 px, 300 stays 300, and 5000 is cut to 1000.
		int px = (size == null || size <= 0) ? QR_DEFAULT_SIZE : Math.min(size, QR_MAX_SIZE);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, px, px);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(matrix, "PNG", baos);
			return baos;
		} catch (WriterException ex) {
			throw new IOException("Unable to encode the QR code", ex);
		}
	}
	
	private SettingsManager sm() {
		return wta.getSettingsManager();
	}
	
	private static String account(UserProfile profile) {
		return profile.getUser() + "@" + profile.getIDDomain();
	}
	
	/**
	 * A value of any other type under this key reads as no setup.
	 */
	private static Setup pendingSetup(WebTopSession wts) {
		Object setup = wts.getProperty(PROP_SETUP);
		return (setup instanceof Setup) ? (Setup) setup : null;
	}
	
	private int newCode() {
		// The upper bound is exclusive, so codes run from 0 to 999999 and fit the six-digit format
		// in sendCode.
		return random.nextInt(1000000);
	}
	
	private boolean authorize(String secret, int code) {
		// A blank secret fails before the library is called, and a runtime error from the library
		// counts as a failed check.
		if (StringUtils.isBlank(secret)) return false;
		try {
			return googleAuth.authorize(secret, code);
		} catch (RuntimeException ex) {
			WebTopApp.logger.debug("Google Authenticator check failed", ex);
			return false;
		}
	}
	
	private void saveTrustedDevices(UserProfile profile, ArrayList<JsTrustedDevice> devices) {
		// An empty list is stored as null rather than as "[]".
		sm().setUserSetting(profile, SERVICE, TRUSTED_DEVICES, devices.isEmpty() ? null : JsonResult.gson.toJson(devices));
	}
	
	private static Cookie newCookie(String value, int maxAge) {
		Cookie cookie = new Cookie(COOKIE_NAME, value);
		// Path "/" sends the cookie to the whole site. clearTrustedDeviceCookie builds its cookie
		// here too, so the path matches and the browser replaces the cookie.
		cookie.setPath("/");
		cookie.setMaxAge(maxAge);
		// HttpOnly keeps page scripts from reading the cookie.
		cookie.setHttpOnly(true);
		return cookie;
	}
	
	/** Mails the code through the domain's SMTP server, from the user's address. */
	private void sendCode(WebTopSession wts, String to, int code) throws MessagingException {
		if (StringUtils.isBlank(to)) throw new MessagingException("No address to send the OTP code to");
		Environment env = wts.getEnvironment();
		WebTopDomain wtd = env.getWebTopDomain();
		Properties props = new Properties();
		props.put("mail.smtp.host", wtd.getSMTPHost());
		props.put("mail.smtp.port", String.valueOf(wtd.getSMTPPort()));
		// A new mail Session is built for each message from the domain's SMTP host and port; no
		// authentication properties are set.
		Session session = Session.getInstance(props);
		
		// Falls back to the recipient as sender when the user has no address of their own.
		String from = StringUtils.defaultIfBlank(env.getUserProfile().getEmailAddress(), to);
		// Zero-padded to six digits, so 42 is sent as "000042".
		String text = String.format("%06d", code);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		msg.setSubject("Your verification code", "UTF-8");
		msg.setText("Your verification code is: " + text, "UTF-8");
		msg.setSentDate(new Date());
		Transport.send(msg);
	}
	
	/** Whether address lies in entry: an address literal, or a network in CIDR notation (address/prefix). */
	private static boolean inNetwork(InetAddress address, String entry) {
		if (entry.isEmpty()) return false;
		int slash = entry.indexOf('/');
		InetAddress network = parseLiteral((slash < 0) ? entry : entry.substring(0, slash).trim());
		if (network == null) return false;
		byte[] a = address.getAddress();
		byte[] n = network.getAddress();
		// An IPv4 address never matches an IPv6 entry, because their byte lengths are 4 and 16.
		if (a.length != n.length) return false;
		// Without a prefix, the whole address must match.
		int bits = a.length * 8;
		if (slash >= 0) {
			try {
				bits = Integer.parseInt(entry.substring(slash + 1).trim());
			} catch (NumberFormatException ex) {
				return false;
			}
			if (bits < 0 || bits > a.length * 8) return false;
		}
		int i = 0;
		for (; bits >= 8; bits -= 8, i++) {
			if (a[i] != n[i]) return false;
		}
		if (bits > 0) {
			// Masks the remaining bits from the top of the next byte. With /20, bits is 4 here and
			// mask is 0xF0, so only the high four bits of the third byte count.
			int mask = (0xFF << (8 - bits)) & 0xFF;
			if ((a[i] & mask) != (n[i] & mask)) return false;
		}
		return true;
	}
	
	/** An IPv4 or IPv6 address literal, without name lookups; null when it is not one. */
	private static InetAddress parseLiteral(String ip) {
		if (ip == null) return null;
		String s = ip.trim();
		if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
		// Brackets are stripped first, so "[::1]" becomes "::1"; after that, only hex digits,
		// colons and dots pass.
		if (s.isEmpty() || !s.matches("[0-9A-Fa-f:.]+")) return null;
		if (s.indexOf(':') < 0) {
			// IPv4: checked here, since getByName looks up what it cannot parse
			String[] octets = s.split("\\.", -1);
			// The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
			// rejected instead of passing as four.
			if (octets.length != 4) return null;
			for (String octet : octets) {
				if (!octet.matches("\\d{1,3}") || Integer.parseInt(octet) > 255) return null;
			}
		}
		try {
			return InetAddress.getByName(s);
		} catch (UnknownHostException ex) {
			return null;
		}
	}
	
	/** A setup waiting for its first code. */
	private static final class Setup {
		final String delivery;
		final String emailAddress;
		/**
		 * Zero for a Google Authenticator setup, whose emailAddress is also null; an e-mail setup
		 * has a null secret.
		 */
		final int code;
		final String secret;
		
		Setup(String delivery, String emailAddress, int code, String secret) {
			this.delivery = delivery;
			this.emailAddress = emailAddress;
			this.code = code;
			this.secret = secret;
		}
	}
}
