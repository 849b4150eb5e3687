/*
 * Serves the start page of a logged-in session, or a one-time-password step in its place.
 * processRequest sets up the diagnostic context and blocks non-admin users during maintenance. It
 * then calls checkOTP, whose result code chooses the outcome: the full start page, the code-entry
 * page, the code-entry page with an error, or logout. For the start page it sets the webtopid
 * cookie, fills the start.html template from the profile, domain, services and debug flags, and
 * writes the HTML. The two OTP page builders share the otpPassword.html template and differ only
 * in the message they show.
 */
package com.evvivio.webtop.servlet;

import com.evvivio.commons.LangUtils;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.MainLocaleKey;
import com.evvivio.webtop.OTPManager;
import com.evvivio.webtop.ServiceManifest;
import com.evvivio.webtop.Settings;
import com.evvivio.webtop.TrustedDeviceCookie;
import com.evvivio.webtop.UrlService;
import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.WebTopSession;
import com.evvivio.webtop.WebTopTheme;
import com.evvivio.webtop.bol.js.JsTrustedDevice;
import com.evvivio.webtop.setting.SettingsManager;
import com.evvivio.webtop.util.TextTemplate;
import com.evvivio.webtop.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentFamily;
import net.sf.uadetector.UserAgentType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class Start extends HttpServlet {
	
	/**
	 * Result of checkOTP: result 1 lets the start page render, -1 asks for a code, -2 asks again
	 * after a wrong code, and 0 forces logout. trustedDevice is the device found trusted, or null
	 * if none was found.
	 */
	class OTPCheckResult {
		public int result = 1;
		public JsTrustedDevice trustedDevice = null;
		
		public OTPCheckResult(int result, JsTrustedDevice trustedDevice) {
			this.result = result;
			this.trustedDevice = trustedDevice;
		}
	}
	
	/**
	 * Shared by GET and POST. The catch block handles only UnsupportedOperationException, which
	 * the maintenance check throws on purpose. The finally block clears the diagnostic context set
	 * up here, whatever the outcome.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		WebTopApp wta = WebTopApp.getInstance(request);
		String sout ="";
		TextTemplate tt;
		
		try {
			// The context starts with the app name and is refined below, first with the principal
			// name and then with the session, so log lines carry the finest detail known at each
			// step.
			WebTopApp.initDC(wta.getAppName());
			
			Principal principal = request.getUserPrincipal();
			WebTopApp.setSessionDC(principal.getName());
			
			WebTopSession wts = WebTopSession.getInstance(request);
			SettingsManager sm = wta.getSettingsManager();
			boolean maintenance = LangUtils.value(sm.getServiceSetting("main", "maintenance"), false);
			// During maintenance only principals whose name starts with "admin" get through.
			// Everyone else ends up in the catch block and is sent back to Login with a
			// maintenance failure.
			if (maintenance && !StringUtils.startsWith(principal.getName(), "admin")) {
				throw new UnsupportedOperationException();
			}
			// The environment must be checked before the session is added to the diagnostic
			// context and before profile, domain and OTP state are read from it.
			wts.checkEnvironment(request);
			WebTopApp.setSessionDC(wts);
			WebTopApp.logger.debug("wts=" + wts);
			WebTopApp.logger.debug("env=" + wts.getEnvironment());
			UserProfile profile=wts.getEnvironment().getUserProfile();
			WebTopDomain wtd=wts.getEnvironment().getWebTopDomain();

			// The OTP check runs before anything else is prepared, so the page or redirect it
			// picks replaces the start page completely.
			OTPCheckResult ocr = checkOTP(wts.getEnvironment(), request, response);
			if (ocr.result == 1) {

				Cookie wtcookie = null;
				Cookie[] cookies = request.getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						if (cookie.getName().equals("webtopid")) {
							wtcookie = cookie;
						}
					}
				}
				// A new id is issued when the cookie is missing or its value is not a non-negative
				// integer; for example "abc" maps to -1. The max age is 315,360,000 seconds, ten
				// 365-day years.
				if (wtcookie == null || NumberUtils.toInt(wtcookie.getValue(), -1) < 0) {
					int wtid = wts.getNextWebTopID();
					wtcookie = new Cookie("webtopid",""+wtid);
					wtcookie.setMaxAge(60*60*24*365*10);
					// A negative id is never sent to the browser, but it is still parsed below and
					// stored in the session.
					if (wtid >= 0) response.addCookie(wtcookie);
				}
				// The value here is always numeric: it comes either from the existing cookie,
				// already checked non-negative, or from the new id.
				int webtopid = Integer.parseInt(wtcookie.getValue());
				wts.setWebTopID(webtopid);
				OTPManager otpm=wta.getOTPManager();

				// Prepare variables
				String lang=profile.getLanguage();
				String country=profile.getCountry();
				String theme=profile.getTheme();
				String color=profile.getColor();
				String docmgtFolder=profile.getDocumentManagementFolder();
				String sync=wtd.getSyncProvider();
				// Fax is offered only when the domain has an SMTP host and a positive port and the
				// profile also has fax enabled.
				boolean hasfax = (wtd.getFaxSMTPHost() != null && wtd.getFaxSMTPPort() > 0);
				if (hasfax) hasfax=profile.hasFax();
				boolean isNewsletter = profile.isNewslwetter();
				boolean syncEnabled = profile.isSyncEnabled();
				String syncPassword = profile.getSyncPassword();
				// The page gets one "x" per character of the sync password, so "secret" becomes
				// "xxxxxx", and a null password becomes "". The real value is never placed in the
				// page.
				String syncPassFake = "";
				if (syncPassword != null) {
					for (int i=0; i<syncPassword.length(); i++) {
						syncPassFake += "x";
					}
				}
				if (theme == null) theme = "win";
				WebTopTheme wttheme = wta.getTheme(theme);
				// An unknown profile theme falls back to "win". This keeps wttheme non-null for
				// the getMaxServiceButtons call below.
				if (wttheme == null) {
					theme = "win";
					wttheme = wta.getTheme(theme);
				}
				ReadableUserAgent ua = wts.getEnvironment().getReadableUserAgent();
				// With no color in the profile, Internet Explorer gets "blue" and every other
				// browser family gets "gray".
				if (color == null) color = ua.getFamily().equals(UserAgentFamily.IE) ? "blue" : "gray";

				// Make template
				InputStream is=this.getClass().getResourceAsStream("start.html");
				tt = new TextTemplate(is);
				ServletsHelper.fillPageVars(tt, wta);
				
				// Fill template
				tt.setVar("maintenance", String.valueOf(maintenance));
				tt.setVar("piwik", wtd.getPiwikScript());
				tt.setVar("color", color);
				tt.setVar("theme", theme);
				tt.setVar("lang", lang);
				tt.setVar("maxservicebuttons", ""+wttheme.getMaxServiceButtons());
				tt.setVar("country", country);
				tt.setVar("liddomain",wtd.getLocalIDDomain());
				tt.setVar("loginusername",wts.getLoginUsername());
				tt.setVar("logindomain",wts.getLoginDomain());
				tt.setVar("iduser", profile.getUser());
				tt.setVar("username", profile.getUser());
				tt.setVar("displayname", Utils.jsEscape(profile.getDisplayName()));
				tt.setVar("docmgt", profile.hasDocumentManagement() ? "true" : "false");
				tt.setVar("docmgt2", profile.hasStructuredArchiving() ? "true" : "false");
				// Optional strings such as docmgtfolder and sync are written as quoted JavaScript
				// strings, or as the bare literal null when absent.
				tt.setVar("docmgtfolder", (docmgtFolder != null) ? "'"+docmgtFolder+"'" : "null");
				tt.setVar("docmgtwt", wts.getServiceSetting("mail", "docmgtwt", "false"));
				tt.setVar("isadmin", wts.isAdministrator() ? "true" : "false");
				tt.setVar("pisadmin", profile.isAdministrator() ? "true" : "false");
				tt.setVar("isnew", profile.isNew() ? "true" : "false");
				tt.setVar("optpass", ""+(wtd.isWebTopAuth() || wtd.isWebTopLdap()));
				tt.setVar("usertype", profile.getUserType());
				tt.setVar("securitylevel", ""+profile.getSecurityLevel());
				tt.setVar("sync", (sync != null) ? "'"+sync+"'" : "null");
				tt.setVar("syncenabled", syncEnabled ? "true" : "false");
				tt.setVar("syncpassword", syncPassFake);
				tt.setVar("hasfax", hasfax ? "true" : "false");
				tt.setVar("newsletter", isNewsletter ? "true" : "false");
				tt.setVar("otpEnabled", String.valueOf(otpm.isEnabled(profile)));
				tt.setVar("otpDelivery", LangUtils.value(otpm.getDeliveryMode(profile), ""));
				tt.setVar("otpEmailAddress", LangUtils.value(otpm.getEmailAddress(profile), ""));
				tt.setVar("otpIsTrusted", String.valueOf(ocr.trustedDevice != null));
				tt.setVar("otpTrustedOn", (ocr.trustedDevice != null) ? ocr.trustedDevice.getISOTimestamp() : "");				
				tt.setVar("prodataEditable", String.valueOf(LangUtils.value(sm.getUserSetting(profile, "main", "profiledata.editable"), false)));
				tt.setVar("prodata", JsonResult.gson.toJson(profile.getPersonalInfo()));

				// The "what's new" flag is shown only when the domain enables it; otherwise the
				// page always gets false.
				boolean whatsnewEnabled = Settings.getWhatsnewEnabled(sm, profile.getIDDomain());
				tt.setVar("whatsnew", whatsnewEnabled ? String.valueOf(profile.getShowWhatsnew()) : String.valueOf(false));

				if (hasfax) {
					String faxcover = wtd.getFaxCover();
					// When the domain cover is "auto" (in any letter case), no cover list is sent.
					// Otherwise the domain cover, or "none", is sent together with the list.
					if (faxcover != null && faxcover.equalsIgnoreCase("auto")) {
						tt.setVar("faxcovers","");
						tt.setVar("faxcover","auto");
					} else {
						tt.setVar("faxcover",(faxcover != null) ? faxcover : "none");
						WebTopDomain.FaxCover covers[] = wtd.getFaxCovers();
						if (covers == null || covers.length == 0) {
							tt.setVar("faxcovers","");
						} else {
							// Builds comma-separated JavaScript array pairs; covers a and b give
							// "['a','descA'],['b','descB']". Names and descriptions are escaped
							// with jsEscape.
							StringBuffer sb = new StringBuffer();
							boolean first = true;
							for (WebTopDomain.FaxCover fc : covers) {
								if (!first) sb.append(",");
								sb.append("['"+Utils.jsEscape(fc.getName())+"','"+Utils.jsEscape(fc.getDescription())+"']");
								first = false;
							}
							tt.setVar("faxcovers",sb.toString());
						}
					}
					String ft = wtd.getFaxFileTypes();
					if (ft == null) ft = "";
					// A trailing comma is always added: "pdf,tif" becomes "pdf,tif,", and no types
					// gives ",".
					tt.setVar("faxfiletypes",ft+",");
				} else {
					tt.setVar("faxcover","");
					tt.setVar("faxcovers","");
					tt.setVar("faxfiletypes","");
				}
				
				// Prepare services
				ServiceManifest smanifest = null;
				// The s* variables are shared by all services and overwritten on each pass, so the
				// Services block is parsed before moving to the next service. Hidden services are
				// skipped.
				ArrayList<WebTopService> services = wts.getServices();
				if (services.size() > 0) {
					for (WebTopService service : services) {
						if (service.isHidden()) continue;
						smanifest = wta.getServiceManifest(service.getName());
						String name=service.getName();
						String desc=service.getDescription(profile.getLocale());
						String jsclass=service.getJSClassName();
						String jspackage=service.getJSPackage();

						tt.setVar("sname",name);
						tt.setVar("sdesc",desc);
						// Each non-hidden service needs a manifest, because its version is read
						// directly.
						tt.setVar("svers", smanifest.getVersion().toString());
						tt.setVar("sbuild", LangUtils.value(smanifest.getBuildDate(), ""));
						tt.setVar("scomp", LangUtils.value(smanifest.getCompany(), ""));

						// A URL service has no JavaScript class or package, so it gets null for
						// those and a quoted url. When it requires auth, the URL gets iddomain,
						// login and password query parameters, each URL-encoded as UTF-8.
						if (service instanceof UrlService) {
							UrlService us=(UrlService)service;
							tt.setVar("sclass","null");
							tt.setVar("spackage","null");
							String url=us.getUrl();
							if (us.isAuth()) url+="?iddomain="+URLEncoder.encode(profile.getIDDomain(), StandardCharsets.UTF_8)+"&login="+URLEncoder.encode(profile.getUser(), StandardCharsets.UTF_8)+"&password="+URLEncoder.encode(String.valueOf(profile.getPrincipal().getPassword()), StandardCharsets.UTF_8);
							tt.setVar("url","'"+url+"'");
						} else {
							tt.setVar("sclass","'"+jsclass+"'");
							tt.setVar("spackage","'"+jspackage+"'");
							tt.setVar("url","null");
						}
						tt.parse("Services",true);
						WebTopApp.logger.debug("prepared service "+name);
					}
				} else {
					tt.setVar("Services","");
				}
				
				// Set debugging
				boolean extdebug=false;
				boolean wtdebug=false;
				Properties props = System.getProperties();
				// Only the presence of these system properties matters; their values are ignored.
				if (props.containsKey("com.evvivio.webtop.extdebug")) extdebug=true;
				if (props.containsKey("com.evvivio.webtop.wtdebug")) wtdebug=true;
				if (extdebug) {
					tt.setVar("extdebug","-debug");
				} else {
					tt.setVar("extdebug","");
				}
				if (wtdebug) {
					tt.setVar("wtdebug","WT.enableDebug();");
				} else {
					tt.setVar("wtdebug","");
				}
				
				// Remove fading div for devices
				if (ua.getType().equals(UserAgentType.MOBILE_BROWSER)) tt.setVar("ToFade","");
				
				sout=tt.parseTetmplate();
			} else if (ocr.result == -1) {
				sout=getOtpPasswordPage(wts);
				
			} else if (ocr.result == 0) {
				ServletsHelper.logout(request);
				ServletUtils.redirectRequest(request, response);
				
			} else if (ocr.result == -2) {
				sout=getOtpWrongPasswordPage(wts);
			}
			// Every outcome that gets here writes sout. For result 0, sout is still the empty
			// string set at the start.
			ServletUtils.setHtmlContentType(response);
			PrintWriter out = response.getWriter();
			out.print(sout);
			out.close();
			
		} catch(UnsupportedOperationException ex) {
			ServletsHelper.logout(request);
			request.setAttribute("loginFailure", "maintenance");
			ServletUtils.forwardRequest(request, response, "Login");
			
		} finally {
			WebTopApp.clearDC();
		}
	}
	
	/**
	 * Builds (One Time) password input page.
	 * @param wts
	 * @return 
	 */
	private String getOtpPasswordPage(WebTopSession wts) {
		// Builds the first code-entry page. It reads the delivery mode from the OTP manager, and
		// the info text is looked up under the key "otp.<mode>.info".
		WebTopApp wta = wts.getEnvironment().getWebTopApp();
		UserProfile profile = wts.getEnvironment().getUserProfile();
		
		InputStream is = getClass().getResourceAsStream("otpPassword.html");
		TextTemplate tt = new TextTemplate(is);
		
		ServletsHelper.fillPageVars(tt, wta);
		ServletsHelper.fillSystemInfoVars(tt, wta);
		String deliveryMode = wta.getOTPManager().getDeliveryMode(profile);
		
		tt.setVar("delivery", StringUtils.defaultString(deliveryMode));
		tt.setVar("info", StringUtils.defaultString(wta.lookupResource(profile, MessageFormat.format("otp.{0}.info", deliveryMode))));
		tt.setVar("codevisible", "visible");
		tt.setVar("okvisible", "visible");
		tt.setVar("oklabel", StringUtils.defaultString(wta.lookupResource(profile, "otp.ok.lbl")));
		// The trust option is shown only when device trust is enabled for the user's domain.
		tt.setVar("trustvisible", Settings.getOTPDeviceTrustEnabled(wta.getSettingsManager(), profile.getIDDomain()) ? "visible" : "hidden");
		tt.setVar("trustlabel", StringUtils.defaultString(wta.lookupResource(profile, "otp.trust.lbl")));
		// The message is empty on the first prompt; the wrong-code variant fills it with the login
		// failure text.
		tt.setVar("message", "");
		
		return tt.parseTetmplate();
	}
	
	/**
	 * Builds wrong (One Time) password input page.
	 * @param wts
	 * @return 
	 */
	private String getOtpWrongPasswordPage(WebTopSession wts) {
		// Same page and variables as getOtpPasswordPage, except that message is filled with the
		// localized login-failure text.
		WebTopApp wta = wts.getEnvironment().getWebTopApp();
		UserProfile profile = wts.getEnvironment().getUserProfile();
		
		InputStream is = getClass().getResourceAsStream("otpPassword.html");
		TextTemplate tt = new TextTemplate(is);
		
		ServletsHelper.fillPageVars(tt, wta);
		ServletsHelper.fillSystemInfoVars(tt, wta);
		String deliveryMode = wta.getOTPManager().getDeliveryMode(profile);
		
		tt.setVar("delivery", StringUtils.defaultString(deliveryMode));
		tt.setVar("info", StringUtils.defaultString(wta.lookupResource(profile, MessageFormat.format("otp.{0}.info", deliveryMode))));
		tt.setVar("codevisible", "visible");
		tt.setVar("okvisible", "visible");
		tt.setVar("oklabel", StringUtils.defaultString(wta.lookupResource(profile, "otp.ok.lbl")));
		tt.setVar("trustvisible", Settings.getOTPDeviceTrustEnabled(wta.getSettingsManager(), profile.getIDDomain()) ? "visible" : "hidden");
		tt.setVar("trustlabel", StringUtils.defaultString(wta.lookupResource(profile, "otp.trust.lbl")));
		tt.setVar("message", StringUtils.defaultString(wta.lookupResource(profile, MainLocaleKey.LOGIN_ERROR_FAILURE)));
		
		return tt.parseTetmplate();
	}
	
	/**
	 * Checks if One Time Password acquisition is needed.
	 * @param env
	 * @param request
	 * @param response
	 * @return 
	 */
	private OTPCheckResult checkOTP(Environment env, HttpServletRequest request, HttpServletResponse response) {
		// Decides what processRequest shows. The checks run in order: trusted-device cookie,
		// session age, domain, admin and profile switches, trusted address, trusted device, and
		// finally the code check. The attempt counter is kept in the session under "OTP".
		SettingsManager sm = env.getWebTopApp().getSettingsManager();
		WebTopSession wts = env.getWebTopSession();
		UserProfile profile = env.getUserProfile();
		String domainId = profile.getIDDomain();
		OTPManager otpm = env.getWebTopApp().getOTPManager();
		JsTrustedDevice td = null;
		
		// Always check for trusted device cookie
		TrustedDeviceCookie cookie = otpm.readTrustedDeviceCookie(profile, request);
		// The cookie is read even for sessions that skip OTP, so processRequest can report the
		// trusted device on the start page.
		if (cookie != null) {
			if (otpm.isThisDeviceTrusted(profile, cookie)) {
				td = otpm.getTrustedDevice(profile, cookie.deviceId);
			}
		}
		
		// Skip OTP check for session already opened or other scenario
		if (!wts.isNew()) {
			return new OTPCheckResult(1, td);
		}
		
		String remoteIP = ServletUtils.getClientIP(request);
		WebTopApp.logger.debug("Checking OTP from remote address {}", remoteIP);
		
		boolean enabled = Settings.getOTPEnabled(sm, domainId);
		// OTP applies only when the domain enables it, the session is not isAdminAll, and the OTP
		// manager reports it enabled for the profile.
		if (enabled && !env.getWebTopSession().isAdminAll() && otpm.isEnabled(profile)) {
			if (otpm.isTrusted(profile, remoteIP)) {
				WebTopApp.logger.debug("OTP check skipped: request comes from a trusted address.");
				return new OTPCheckResult(1, td);
			}
			
			if (td != null) {
				WebTopApp.logger.debug("OTP check skipped: request comes from a trusted device [{}]", td.deviceId);
				return new OTPCheckResult(1, td);
			}
			// td is null here: clear the device cookie
			otpm.clearTrustedDeviceCookie(profile, response);
			
			boolean valid = false;
			int times =0;
			// The first visit has no "OTP" property. It calls beforeCodeCheck, stores a count of 0
			// and returns -1 without reading any code.
			if (!wts.hasProperty("OTP")) {
				otpm.beforeCodeCheck(wts);
				wts.setProperty("OTP", 0);
				return new OTPCheckResult(-1, td);
			} else {
				times = (Integer)wts.getProperty("OTP");
				times++;
				// A missing or non-numeric code parameter defaults to 0 before being checked.
				Integer userCode = ServletUtils.getIntParameter(request, "code", 0);
				valid = otpm.checkCode(wts, userCode);
				if (valid) {
					Boolean trust = ServletUtils.getBooleanParameter(request, "trust", false);
					// A device is trusted only when the request asks for it and the domain allows
					// device trust. Trusting it also writes a new cookie for that device.
					trust = trust && Settings.getOTPDeviceTrustEnabled(sm, domainId);
					if (trust) {
						td = otpm.trustThisDevice(profile, request);
						otpm.writeTrustedDeviceCookie(profile, response, new TrustedDeviceCookie(td));
					}
					// Removing the counter after a valid code means a later prompt in this session
					// starts again at the first visit.
					wts.clearProperty("OTP");
					return new OTPCheckResult(1, td);
				} else {
					// Counts start at 0 and rise by one per submitted code. Wrong codes at counts
					// 1 and 2 give -2, and the third wrong code (count 3) gives 0. The counter is
					// not stored in that last case.
					if (times >= 3) {
						return new OTPCheckResult(0, td);
					} else {
						
						wts.setProperty("OTP", times);
						return new OTPCheckResult(-2, td);
					}
				}
			}
		} else {
			WebTopApp.logger.debug("OTP check skipped [{}, {}, {}]", enabled, env.getWebTopSession().isAdminAll(), otpm.isEnabled(profile));
			return new OTPCheckResult(1, td);
		}
	}
	
    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST are handled the same way; the code form can arrive by either method.
        processRequest(request, response);
    } 

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
