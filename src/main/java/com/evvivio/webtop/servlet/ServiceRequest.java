/*
 * Routes each HTTP request to a method named "process" plus the action parameter, using
 * reflection, and holds the actions of the built-in "main" service. processRequest sets up the app
 * DC and the session DC, resolves the target object, picks the method signature by the nowriter
 * flag, and wraps the call in a service DC that is always cleared afterwards. Most actions read
 * the per-request WebTopSession and its Environment, then print a JavaScript-style object literal
 * or a JsonResult to the writer. Sharing actions read and write rows of the workgroups table,
 * keyed by local domain, owner (groupname) and target login. saveOptions calls updateFunambol and
 * _changeUser, so a security-level change ends with a full session reload.
 */
package com.evvivio.webtop.servlet;

import com.evvivio.commons.LangUtils;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.security.acl.Principal;
import com.evvivio.security.login.CredentialAlgorithm;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.FunambolEncryptionTool;
import com.evvivio.webtop.OTPManager;
import com.evvivio.webtop.TrustedDeviceCookie;
import com.evvivio.webtop.UserProfile;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.WebTopSession;
import com.evvivio.webtop.WebTopTheme;
import com.evvivio.webtop.bol.OWorkgroup;
import com.evvivio.webtop.bol.js.JsFeedbackService;
import com.evvivio.webtop.bol.js.JsTrustedDevice;
import com.evvivio.webtop.bol.js.JsWhatsnewService;
import com.evvivio.webtop.profiledata.ProfilePersonalInfo;
import com.evvivio.webtop.service.ServicesManager;
import com.evvivio.webtop.setting.SettingsManager;
import com.evvivio.webtop.util.HtmlToText;
import com.evvivio.webtop.util.SQLBuffer;
import com.evvivio.webtop.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.PreencodedMimeBodyPart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.uadetector.ReadableUserAgent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance fields, so one servlet instance can serve concurrent requests; all per-user
 * state comes from WebTopSession.getInstance(request).
 */
public class ServiceRequest extends HttpServlet {
	/** 
	* Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
	* @param request servlet request
	* @param response servlet response
	*/
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		// The service and action parameters are both required; a missing one throws before any
		// session or DC setup, so the finally block never runs for these cases.
		String service = request.getParameter("service");
		if(service==null) throw new ServletException("no service name specified");
		String action = request.getParameter("action");
		if(action==null) throw new ServletException("no action name specified");
		// Only the exact string "true" selects nowriter mode; any other value, such as "TRUE" or
		// "1", keeps writer mode.
		String snowriter = request.getParameter("nowriter");
		boolean nowriter = snowriter != null && snowriter.equals("true");
		
		try {
			// Session and app lookups sit inside the try so that clearDC in the finally block also
			// runs if they fail.
			WebTopSession wts = WebTopSession.getInstance(request);
			WebTopApp webtopapp = WebTopApp.getInstance(request);
			
			// Initialize the current servlet DC
			WebTopApp.initDC(webtopapp.getAppName());
			// The session DC is set after initDC for the app name and before the target is
			// resolved, so log output from service lookup already carries both contexts.
			WebTopApp.setSessionDC(wts);

			PrintWriter out = null;
			// The content type is set before getWriter so that the UTF-8 charset applies to the
			// writer; in nowriter mode the action sets its own type, as the QR-code action does
			// through ServletUtils.writeContent.
			if(!nowriter) {
				response.setContentType("text/html;charset=UTF-8");
				out = response.getWriter();
			}

			Object wtservice = null;
			// The name "main" maps to this servlet, so the process* methods below are the main
			// service's actions; any other name is looked up among the session's services and
			// yields an error if absent.
			if(service.equals("main")) wtservice = this;
			else wtservice = wts.getServiceByName(service);
			if(wtservice==null) throw new ServletException("no service with name: "+service);
			Method method = null;

			if(!nowriter) {
				try {
					// getMethod only matches public methods with these exact parameter types; for
					// example service=main&action=ListThemes finds processListThemes(request,
					// response, PrintWriter), while a two-argument method of the same name is not
					// found here.
					method = wtservice.getClass().getMethod("process"+action, new Class []{ HttpServletRequest.class, HttpServletResponse.class, PrintWriter.class });
				} catch(NoSuchMethodException exc) {
					method = null;
				}
			} else {
				try {
					// In nowriter mode only the two-argument signature is looked up, and the
					// action writes to the response itself.
					method = wtservice.getClass().getMethod("process"+action, new Class []{ HttpServletRequest.class, HttpServletResponse.class });
				} catch(NoSuchMethodException exc) {
					method = null;
				}
			}

			// Reaching this point means neither signature matched for the chosen mode; the message
			// includes the concrete class so that a mode mismatch can be told apart from a
			// misspelled action.
			if(method==null) throw new ServletException("service "+service+" has no action with name "+action+" (class:"+wtservice.getClass()+")");

			if(!nowriter) {
				try {
					try {
						// The service DC covers only the invocation; the inner finally unsets it
						// even when invoke throws.
						WebTopApp.setServiceDC(service);
						method.invoke(wtservice, new Object[] { request, response, out });
					} finally {
						WebTopApp.unsetServiceDC();
					}
				} catch(Exception exc) {
					// Any failure, including an InvocationTargetException that wraps the action's
					// own exception, is rethrown as a ServletException; the writer is then left
					// for the container to close.
					exc.printStackTrace();
					throw new ServletException(exc);
				}
				// The writer is closed only after a successful invocation, and errors from close
				// are ignored.
				try { out.close(); } catch(Exception exc) {}
			} else {
				try {
					try {
						WebTopApp.setServiceDC(service);
						method.invoke(wtservice, new Object[] { request, response });
					} finally {
						WebTopApp.unsetServiceDC();
					}
				} catch(Exception exc) {
					// Unlike the writer branch, no stack trace is printed here before wrapping.
					throw new ServletException(exc);
				}
			}
		} finally {
			// Dispose the current servlet DC
			WebTopApp.clearDC();
		}
	}

	/** 
	* Handles the HTTP <code>GET</code> method.
	* @param request servlet request
	* @param response servlet response
	*/
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		// GET and POST share one dispatch path.
		processRequest(request, response);
	}

	/** 
	* Handles the HTTP <code>POST</code> method.
	* @param request servlet request
	* @param response servlet response
	*/
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		// getSession() creates an HTTP session if none exists, so a POST always has a session
		// before dispatch; GET does not force one.
		request.getSession();
		processRequest(request, response);
	}

	/** 
	* Returns a short description of the servlet.
	*/
	public String getServletInfo() {
		return "ServiceRequest";
	}
	
	/**
	 * Changes the logged-in user's own password; the username comes from the profile, never from a
	 * parameter.
	 */
	public void processChangePassword(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();
		
		String oldpassword = request.getParameter("oldpassword");
		// Only the new password is trimmed. If the parameter is absent, trim throws before the try
		// block, and the error reaches processRequest as a ServletException instead of a
		// result:false reply.
		String newpassword = request.getParameter("newpassword").trim();
		String username = profile.getUser();
		
		try {
			wtd.changeUserPassword(wts, username, oldpassword, newpassword);
			out.println("{\nresult: true\n}");
		} catch(Exception exc) {
			exc.printStackTrace();
			// The exception message is placed between single quotes exactly as it is.
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		}
	}
	
	
	/**
	 * Emits an object literal with unquoted keys and single-quoted strings, not strict JSON; n
	 * counts the entries written and is reported as totalCount.
	 */
	public void processListThemes(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		
		ArrayList <WebTopTheme> themes = wta.getThemes();
		String sout = "{\n themes: [\n";
		int n = 0;
		for(WebTopTheme theme : themes) {
			// A separator is written before every entry except the first; two themes give
			// "{...},\n{...}" and totalCount 2.
			if(n > 0) sout+=",\n";
			// Name and description go through jsEscape, while the default color is inserted as is.
			sout+="  { id: '"+Utils.jsEscape(theme.getName())+"', desc: '"+Utils.jsEscape(theme.getDescription())+"', defcol: '"+theme.getDefaultColor()+"' }";
			n++;
		}
		sout+="\n ],\n totalCount: "+n+"\n}";
		out.println(sout);
	}
	
	
	/**
	 * Lists the colors of the theme named by the "theme" parameter, with localized descriptions
	 * for the user's locale.
	 */
	public void processListThemeColors(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		UserProfile profile = environment.getUserProfile();
		WebTopApp wta = environment.getWebTopApp();
		Locale locale = profile.getLocale();
		
		String themename = request.getParameter("theme");
		WebTopTheme theme = wta.getTheme(themename);
		String [] colors = theme.getColors();
		String sout = "{\n colors: [\n";
		int n = 0;
		for(String color : colors) {
			if(n > 0) sout+=",\n";
			
			// The resource key is "color." followed by the color id, so "blue" looks up
			// "color.blue"; a missing resource gives an empty description instead of null.
			String desc = wta.lookupResource(locale, "color."+color);
			if(desc == null)
			  desc = "";
			
			sout+="  { id: '"+Utils.jsEscape(color)+"', desc: '"+Utils.jsEscape(desc)+"'}";
			n++;
		}
		sout+="\n ],\n totalCount: "+n+"\n}";
		out.println(sout);
	}
	
	
	/**
	 * Returns the autosave data of every session service in one JSON map keyed by service name,
	 * then deletes it, so each saved item is delivered once.
	 */
	public void processCheckAutoSaved(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		
		HashMap <String, HashMap <String, HashMap <String,String> >> hdata = new HashMap <String, HashMap <String, HashMap <String,String> >> ();
		for(WebTopService serv : wts.getServices()) {
			HashMap <String, HashMap <String,String> > hmap = wts.getAutoSaveData(serv.getName());
			// Services whose autosave map is null are left out of the result instead of appearing
			// with a null value.
			if(hmap != null)
				hdata.put(serv.getName(), hmap);
		}
		new JsonResult(hdata).printTo(out);
		
		// Deletion runs for every service after printing, whether or not it had data; reversing
		// the order would always send an empty map.
		for(WebTopService serv : wts.getServices()) wts.deleteAutoSaveData(serv.getName());
	}
	
	
	/**
	 * Builds the service choices for the feedback form: a "main" entry first, then one entry per
	 * session service.
	 */
	public void processListFeedbackServices(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		WebTopApp wta = env.getWebTopApp();
		
		ArrayList <WebTopService> services = null;
		ArrayList <JsFeedbackService> items = null;
		
		try {
			items = new ArrayList<>();
			Locale locale = env.getUserProfile().getLocale();
			// The main label joins two resources as "{0} ({1})"; for example "Generic" and
			// "WebTop" give "Generic (WebTop)".
			String main = MessageFormat.format("{0} ({1})", wta.lookupResource(locale, "feedback.service.generic"), wta.lookupResource(locale, "service.description"));
			items.add(new JsFeedbackService("main", main));
			
			services = wts.getServices();
			JsFeedbackService item = null;
			for(WebTopService service : services) {
				item = new JsFeedbackService();
				item.serviceId = service.getName();
				item.serviceDescription = service.getDescription(locale);
				// A service with no description for this locale is labeled with its id.
				if(item.serviceDescription==null) item.serviceDescription = item.serviceId;
				items.add(item);
			}	
			// The total passed to JsonResult is the list size, which includes the main entry.
			new JsonResult(items, items.size()).printTo(out);
			
		} catch(Exception ex) {
			// On any failure the client gets the exception message and the error is logged.
			new JsonResult(false, ex.getMessage()).printTo(out);
			WebTopApp.logger.error("Error getting available feedback services!", ex);
		}
	}
	
	/**
	 * Composes an HTML report of a feedback message, with user, device and time details, and mails
	 * it over the domain's SMTP server to the support address resolved for the chosen service.
	 */
	public void processSendFeedback(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		WebTopApp wta = env.getWebTopApp();
		SettingsManager sm = wta.getSettingsManager();
		
		try {
			String timestamp = ServletUtils.getStringParameter(request, "timestamp", true);
			// serviceId defaults to "main" when absent; it selects both the support address and
			// the subject tag.
			String service = ServletUtils.getStringParameter(request, "serviceId", "main");
			String message = ServletUtils.getStringParameter(request, "message", true);
			boolean anonymous = ServletUtils.getBooleanParameter(request, "anonymous", false);
			String h2c = ServletUtils.getStringParameter(request, "h2c", false);

			String uah = request.getHeader("User-Agent");
			// The User-Agent header is parsed by the app; the Device, OS and Navigator lines below
			// read from this parsed value.
			ReadableUserAgent ua = wta.getUserAgentInfo(uah);
			UserProfile up = env.getUserProfile();
			
			StringBuilder sb = new StringBuilder();
			sb.append("<html><body>");
			sb.append("<div style='width:95%;font-family:Verdana;font-size:12;'>");
			sb.append("<p><b>Service: </b>"); sb.append(service); sb.append("</p>");
			sb.append("<p><b>User/Domain: </b>"); 
			// Anonymous reports still include the domain id but leave out user name and display
			// name; the client IP line below shows "n/a" as well.
			if(anonymous) sb.append(MessageFormat.format("anonymous / {0}", up.getIDDomain()));
			else sb.append(MessageFormat.format("{0} ({1}) / {2}", up.getUser(), up.getDisplayName(), up.getIDDomain()));
			sb.append("</p>");
			sb.append("<p><b>Message: </b><br>");
			// The message is HTML-escaped, then each CRLF or LF becomes a <br>; for example
			// "a\r\nb" becomes "a<br>b", and markup characters show as literal text.
			sb.append(Utils.htmlescape(message).replaceAll("(\\r\\n|\\n)", "<br>"));
			sb.append("</p>");
			sb.append("<p><b>Device: </b>"); sb.append(ua.getDeviceCategory().getName()); sb.append("</p>");
			sb.append("<p><b>OS: </b>"); sb.append(MessageFormat.format("{0} (v.{1})", ua.getOperatingSystem().getName(), ua.getOperatingSystem().getVersionNumber().toVersionString())); sb.append("</p>");
			sb.append("<p><b>Navigator: </b>"); sb.append(MessageFormat.format("{0} (v.{1})", ua.getName(), ua.getVersionNumber().toVersionString())); sb.append("</p>");
			sb.append("<p><b>Server Time: </b>"); sb.append(Calendar.getInstance().getTime().toString()); sb.append("</p>");
			sb.append("<p><b>Client Time: </b>"); sb.append(timestamp); sb.append("</p>");
			sb.append("<p><b>Client IP: </b>"); sb.append(anonymous ? "n/a": ServletUtils.getClientIP(request)); sb.append("</p>");
			sb.append("<p><b>User-Agent </b>"); sb.append(uah); sb.append("</p>");
			sb.append("</div>");
			sb.append("</body></html>");
			
			String html = sb.toString();
			// The plain-text part is derived from the same HTML, so both alternatives carry the
			// same content.
			String text = HtmlToText.convert(Utils.htmlunescapesource(html));
			// The subject is tagged with the service id; service "calendar" gives "WebTop Feedback
			// [calendar]".
			String subject = MessageFormat.format("WebTop Feedback [{0}]", service);
			String email = null;
			
			InternetAddress from = null;
			if(!anonymous) {
				try {
					from = new InternetAddress(up.getEmailAddress());
				} catch(Exception ex1) {
					WebTopApp.logger.warn("Sender address [{}] is not valid; using default one.", up.getEmailAddress(), ex1);
				}
			}
			// The fallback sender, used for anonymous reports or an unparsable user address, is
			// webtop-feedback@ followed by the domain of the user's authentication domain.
			if(from == null) from = new InternetAddress(MessageFormat.format("webtop-feedback@{0}", up.getWebTopDomain().getAuthenticationDomain().getDomain()));
			
			InternetAddress to = null;
			// The recipient is resolved in priority order: the "manifest.support.email" setting
			// for this domain and service, then the service manifest's supportEmail, then the main
			// manifest's.
			email = sm.getServiceSettingByPriority(up.getIDDomain(), service, "manifest.support.email");
			if(email != null) {
				try {
					to = new InternetAddress(email);
				} catch(Exception ex1) {
					WebTopApp.logger.warn("Provided service support address override [{}] is not valid.", email, ex1);
				}
			}
			if(to == null) {
				email = wta.getServiceManifest(service).supportEmail;
				try {
					to = new InternetAddress(email);
				} catch(Exception ex1) {
					WebTopApp.logger.warn("Declared service support address [{}] is not valid; using dummy one.", email, ex1);
					// If the main manifest address also fails to parse, this exception goes to the
					// outer catch and the client receives the generic failure reply.
					to = new InternetAddress(wta.getServiceManifest("main").supportEmail);
				}
			}
			
			WebTopDomain wtd = env.getWebTopDomain();
			Properties props = new Properties();
			props.put("mail.smtp.host", wtd.getSMTPHost());
			// The port is turned into a String because Properties.getProperty, which JavaMail
			// reads through, returns null for non-String values.
			props.put("mail.smtp.port", wtd.getSMTPPort() + "");
			Session session = Session.getInstance(props, null);
			MimeMessage msg = new MimeMessage(session);
			
			msg.setFrom(from);
			msg.setRecipients(Message.RecipientType.TO, new InternetAddress[]{to});
			msg.setSubject(subject);

			// Message layout: a "mixed" multipart whose first part is an "alternative" multipart
			// with text and HTML bodies, followed by the optional screenshot attachment.
			Multipart mmMixed = new MimeMultipart("mixed");
			MimeMultipart mmAlt = new MimeMultipart("alternative");
			MimeBodyPart mbp = null;

			mbp = new MimeBodyPart();
			// Both the text and the HTML bodies are encoded as iso-8859-1.
			mbp.setText(text, "iso-8859-1");
			mbp.setHeader("Content-type", "text/plain");
			mmAlt.addBodyPart(mbp);

			mbp = new MimeBodyPart();
			mbp.setText(html, "iso-8859-1");
			mbp.setHeader("Content-type", "text/html");
			mmAlt.addBodyPart(mbp);
			
			/* Nested body part */
			MimeBodyPart mbpAlt = new MimeBodyPart();
			mbpAlt.setContent(mmAlt);
			mmMixed.addBodyPart(mbpAlt);
			
			// h2c carries a data URL. The 23-character prefix "data:image/jpeg;base64," is cut off
			// by length alone, without being checked, and the remainder is attached as
			// already-base64 data.
			if(!StringUtils.isEmpty(h2c)) {
				// PreencodedMimeBodyPart sends the data as given with base64 transfer encoding, so
				// the client's base64 text is not encoded a second time.
				PreencodedMimeBodyPart pmbp = new PreencodedMimeBodyPart("base64");
				
				String head = "data:image/jpeg;base64,";
				ByteArrayDataSource bads = new ByteArrayDataSource(h2c.substring(head.length()), "image/jpeg");
				pmbp.setDataHandler(new DataHandler(bads));
				
				pmbp.setHeader("Content-type", "image/jpeg");
				pmbp.setDisposition("attachment");
				pmbp.setFileName("screenshot.jpg");
				mmMixed.addBodyPart(pmbp);
			}
			
			WebTopApp.logger.debug("Sending feedback from [{}] to [{}].", from, to);
			msg.setContent(mmMixed);
			msg.setSentDate(new Date());
			Transport.send(msg);
			// An empty JsonResult signals success; any earlier failure, including SMTP errors from
			// Transport.send, goes to the catch below.
			new JsonResult().printTo(out);
			
		} catch(Exception ex) {
			WebTopApp.logger.error("Error sending feedback report.", ex);
			new JsonResult(false, "Unable to send feedback report.").printTo(out);
		}
	}
	
	/**
	 * Records the current what's-new version for the profile in main and in each visible service
	 * that still has pending what's-new content.
	 */
	public void processTurnOffWhatsnew(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		WebTopApp wta = env.getWebTopApp();
		ServicesManager svcsm = wta.getServicesManager();
		
		try {
			// Main
			UserProfile profile = env.getUserProfile();
			if(svcsm.hasToShowWhatsnew("main", profile)) {
				svcsm.updateWhatsnewVersion("main", profile);
			}
			
			// Services
			ArrayList<WebTopService> services = wts.getServices();
			for(WebTopService service : services) {
				// Hidden services are skipped, both here and in processGetWhatsnew.
				if(service.isHidden()) continue;
				if(!svcsm.hasToShowWhatsnew(service.getName(), profile)) continue;
				svcsm.updateWhatsnewVersion(service.getName(), profile);
			}
			
		} catch(Exception ex) {
			WebTopApp.logger.error("Error turning off what's new.", ex);
		} finally {
			// The reply is printed in finally, so the client always receives an empty success
			// result; failures are only logged.
			new JsonResult().printTo(out);
		}
	}
	
	/**
	 * Collects what's-new HTML for main and each visible service. full=true skips the
	 * hasToShowWhatsnew check and asks for the full content.
	 */
	public void processGetWhatsnew(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		WebTopApp wta = env.getWebTopApp();
		ServicesManager svcsm = wta.getServicesManager();
		ArrayList<JsWhatsnewService> items = null;
		
		try {
			boolean full = ServletUtils.getBooleanParameter(request, "full", false);
			
			UserProfile profile = env.getUserProfile();
			Locale locale = profile.getLocale();
			items = new ArrayList<>();
			String html = null;
			
			// Main
			if(full || svcsm.hasToShowWhatsnew("main", profile)) {
				html = svcsm.getWhatsnew("main", profile, full);
				// Empty or null HTML adds no entry, so a service with nothing to show is left out
				// even in full mode.
				if(!StringUtils.isEmpty(html)) items.add(new JsWhatsnewService("main", wta.lookupResource(locale, "service.description"), html));
			}
			
			// Services
			ArrayList<WebTopService> services = wts.getServices();
			for(WebTopService service : services) {
				if(service.isHidden()) continue;
				if(!full && !svcsm.hasToShowWhatsnew(service.getName(), profile)) continue;
				html = svcsm.getWhatsnew(service.getName(), profile, full);
				if(!StringUtils.isEmpty(html)) items.add(new JsWhatsnewService(service.getName(), service.getDescription(locale), html));
			}
			
			new JsonResult(items).printTo(out);
			
		} catch(Exception ex) {
			WebTopApp.logger.error("Error collecting what's new data.", ex);
			new JsonResult(false, "Unable to send feedback report.").printTo(out);
		}
	}
	
	/**
	 * Handles the one-time-password lifecycle according to "crud": generate, enable, disable,
	 * untrustthis and untrustothers; any other value prints nothing at all.
	 */
	public void processManageOTP(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment env = wts.getEnvironment();
		OTPManager otpm = env.getWebTopApp().getOTPManager();
		
		try {
			String crud = ServletUtils.getStringParameter(request, "crud", true);
			
			if(crud.equals("generate")) {
				String deliveryMode = ServletUtils.getStringParameter(request, "delivery", true);
				// Only "email" and "googleauth" start a setup; any other delivery value does
				// nothing but still gets a true reply.
				if(deliveryMode.equals("email")) {
					String email = ServletUtils.getStringParameter(request, "emailAddress", true);
					otpm.initializeEmailOTP(wts, email);
				} else if(deliveryMode.equals("googleauth")) {
					otpm.initializeGoogleAuthOTP(wts);
				}
				new JsonResult(true).printTo(out);
				
			} else if(crud.equals("enable")) {
				String deliveryMode = ServletUtils.getStringParameter(request, "delivery", true);
				Integer code = ServletUtils.getIntParameter(request, "code", true);
				// The reply carries enableOTP's boolean, so a wrong code gives a false result, not
				// an error.
				boolean enabled = otpm.enableOTP(wts, deliveryMode, code);
				new JsonResult(enabled).printTo(out);
				
			} else if(crud.equals("disable")) {
				otpm.disableOTP(wts);
				new JsonResult().printTo(out);
				
			} else if(crud.equals("untrustthis")) {
				TrustedDeviceCookie tdc = otpm.readTrustedDeviceCookie(env.getUserProfile(), request);
				// Without a trusted-device cookie there is nothing to remove; the client sees only
				// the generic OTP error, and this message goes to the log.
				if(tdc == null) throw new Exception("This device is already untrusted");
				otpm.removeTrustedDevice(env.getUserProfile(), tdc.deviceId);
				// The server-side record is removed before the cookie is cleared, and both use the
				// same profile.
				otpm.clearTrustedDeviceCookie(env.getUserProfile(), response);
				new JsonResult().printTo(out);
				
			} else if(crud.equals("untrustothers")) {
				TrustedDeviceCookie thistdc = otpm.readTrustedDeviceCookie(env.getUserProfile(), request);
				ArrayList<JsTrustedDevice> tds = otpm.getTrustedDevices(env.getUserProfile());
				for(JsTrustedDevice td : tds) {
					// The current device, identified by its cookie, is kept; when no cookie is
					// present, every trusted device is removed.
					if((thistdc != null) && td.deviceId.equals(thistdc.deviceId)) continue;
					otpm.removeTrustedDevice(env.getUserProfile(), td.deviceId);
				}
				new JsonResult().printTo(out);
			}
		} catch(Exception ex) {
			WebTopApp.logger.error("Error managing OTP", ex);
			new JsonResult(false, "Error during OTP activation!").printTo(out);
		}
	}
	
	/**
	 * A nowriter action, reached only with nowriter=true, that streams the QR code for Google
	 * Authenticator setup as a PNG.
	 */
	public void processGetGoogleAuthQRCodeImage(HttpServletRequest request, HttpServletResponse response) {
		WebTopSession wts = WebTopSession.getInstance(request);
		OTPManager otpm = wts.getEnvironment().getWebTopApp().getOTPManager();
		ByteArrayOutputStream baos = null;
		
		try {
			// size defaults to 200 when the parameter is absent.
			Integer size = ServletUtils.getIntParameter(request, "size", 200);
			
			baos = otpm.generateGoogleAuthOTPQRCodeImage(wts, size);
			ServletUtils.writeContent(response, baos, "image/png");
			
		} catch(IOException ex) {
			WebTopApp.logger.error("Error generating GoogleAuth QRCode", ex);
		} finally {
			// closeQuietly tolerates null, which covers a failure before the image stream was
			// created.
			IOUtils.closeQuietly(baos);
		}
	}
	
	/** 
	* Lists the services enabled for each security level.
	*/
	public void processListServices(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		// Returns one entry per distinct security level in the profiles table, listing its
		// services joined by commas in orderid order; for example services mail and calendar at
		// level 1 give { idservice: '1', description: 'mail,calendar' }.
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		
		Connection con = null;
		Statement stmt = null;
		Statement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		
		try {
			String sout = "{\n services: [\n";
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			// A second statement is needed because re-executing a JDBC statement closes its open
			// ResultSet, and rs must stay open while the per-level query runs.
			stmt2 = con.createStatement();
		
			rs = stmt.executeQuery("select security_level from profiles group by security_level order by security_level");
			int n = 0;
			while(rs.next()) {
				if(n > 0) sout+=",\n";
				int level = rs.getInt("security_level");
				String services = "";
				// level comes from an int column, so the concatenated value is always numeric.
				rs2 = stmt2.executeQuery("select service from profiles where security_level="+level+" order by orderid");
				boolean first = true;
				while(rs2.next()) {
					if(!first) services+=",";
					services+=rs2.getString("service");
					first = false;
				}
				
				sout+="  { idservice: '" + level + "', description: '" + services + "'}";
				// Each inner result set is closed before the next level's query; the finally block
				// covers the last one on errors.
				rs2.close();
				n++;
			}
			sout+="\n ],\n totalCount: "+n+"\n}";
			out.println(sout);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			// Resources are closed in reverse order of opening, and close errors are ignored.
			if(rs2 != null) try { rs2.close(); } catch(SQLException exc) {}
			if(rs != null) try { rs.close(); } catch(SQLException exc) {}
			if(stmt2 != null) try { stmt2.close(); } catch(SQLException exc) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
			if(con != null) try { con.close(); } catch(SQLException exc) {}
		}
	}
	
	/**
	 * Lists users as login@domain with a "name (login@domain)" description, ordered by domain and
	 * user name.
	 */
	public void processListUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			String sout = "{\n users: [\n";
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			String sqlwhere = "";
			// Sessions with isAdminAll see users of every domain; all others see only their local
			// domain.
			if(!wts.isAdminAll()) sqlwhere = " where iddomain='"+wtd.getLocalIDDomain()+"' ";
			rs = stmt.executeQuery("select iddomain, login, username from users "+sqlwhere+" order by iddomain, username");
			int n = 0;
			while(rs.next()) {
				if(n > 0) sout+=",\n";
				String iddomain = rs.getString("iddomain");
				String iduser = rs.getString("login");
				String description = rs.getString("username");
				// A row with login "u1", domain "dom" and name "User One" gives iduser 'u1@dom'
				// and description 'User One (u1@dom)'.
				sout+="  { iduser: '" + Utils.jsEscape(iduser) + "@" + Utils.jsEscape(iddomain) + "', description: '" + Utils.jsEscape(description) + " ("+Utils.jsEscape(iduser) + "@" + Utils.jsEscape(iddomain)+")'}";
				n++;
			}
			sout+="\n ],\n totalCount: "+n+"\n}";
			out.println(sout);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException exc) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
			if(con != null) try { con.close(); } catch(SQLException exc) {}
		}
	}
	
	
	/**
	 * Switches the session to another user, given as login@domain; for example "u1@dom" gives
	 * domain "dom" and login "u1".
	 */
	public void processChangeUser(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		String login = request.getParameter("login");
		// The split is at the first "@". With no "@", ix is -1 and substring(0, -1) throws outside
		// the try, so the failure reaches processRequest.
		int ix = login.indexOf("@");
		String iddomain = login.substring(ix+1);
		login = login.substring(0, ix);
		
		try {
			_changeUser(wts, iddomain, login);
			out.println("{\nresult: true\n}");
		} catch(Exception exc) {
			exc.printStackTrace();
			// The error reply uses the key "text", while the other actions here use "message".
			out.println("{\nresult: false, text: '"+exc.getMessage()+"'\n}");
		}
	}
	
	
	/**
	 * Only administrator sessions may switch; the target Principal is loaded with its stored
	 * credential and algorithm and then passed to wts.changeUser. Errors are collected into msg
	 * and rethrown only after the JDBC resources are closed.
	 */
	private void _changeUser(WebTopSession wts, String iddomain, String login) throws Exception {
		if(wts.isAdministrator()) {
			boolean done = false;
			String msg = null;
			Environment environment = wts.getEnvironment();
			WebTopApp wta = environment.getWebTopApp();
			Principal principal = wta.getAclManager().getPrincipal(login, iddomain);
			Connection con = null;
			Statement stmt = null;
			ResultSet rs = null;
			try {
				con = wta.getMainConnection();
				stmt = con.createStatement();
				
				CredentialAlgorithm algorithm = null;
				String credential = null;
				
				try {
					// Login and domain are passed through Utils.getSQLString before being
					// concatenated into the query.
					rs = stmt.executeQuery("select credential, algorithm from credentials, principals where credentials.idprincipal=principals.idprincipal and  principals.name='"+Utils.getSQLString(login)+"' and principals.iddomain='"+Utils.getSQLString(iddomain)+"'");
					if(rs.next()) {
						// valueOf throws IllegalArgumentException for an algorithm name the enum
						// lacks, which also leads into the fallback branch below.
						algorithm = CredentialAlgorithm.valueOf(rs.getString("algorithm"));
						credential = rs.getString("credential");
					}
					rs.close();
					
				} catch(Exception exc) {
					// Fall back to the legacy users table
					WebTopDomain cwtd = wta.getWebTopDomain(iddomain);
					// The fallback reads the users table only for WebTop-authenticated domains;
					// the LDAP branch leaves credential and algorithm null.
					if(cwtd.isWebTopAuth()) {
						if(rs != null) try { rs.close(); } catch(SQLException exc2) {}
						rs = stmt.executeQuery("select password, passwordtype from users where iddomain='"+Utils.getSQLString(iddomain)+"' and login='"+Utils.getSQLString(login)+"'");
						if(rs.next()) {
							String ptype = rs.getString("passwordtype");
							// A null passwordtype is treated as PLAIN.
							if(ptype==null) ptype = "PLAIN";
							algorithm = CredentialAlgorithm.valueOf(ptype);
							credential = rs.getString("password");
						}
						rs.close();
						
					} else if(cwtd.isLdap()) {
					}
				}
				
				// rs may already be closed; closing a closed JDBC ResultSet has no effect.
				if(rs != null) try { rs.close(); } catch(SQLException exc2) {}
				// When no credential row was found in either source, the principal gets an empty
				// PLAIN credential, so changeUser still runs.
				if(algorithm == null || credential == null) {
					credential = "";
					algorithm = CredentialAlgorithm.valueOf("PLAIN");
				}
				
				principal.setCredential(credential);
				principal.setCredentialAlgorithm(algorithm);
				
				wts.changeUser(
					principal
				);
				
				done = true;
			} catch(Exception exc) {
				exc.printStackTrace();
				msg = exc.getMessage();
			} finally {
				if(rs != null) try { rs.close(); } catch(SQLException exc) {}
				if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
				if(con != null) try { con.close(); } catch(SQLException exc) {}
			}
			// msg is null when the caught exception had no message.
			if(!done) throw new Exception(msg);
		}
		else throw new Exception("Not an Administration session");
	}
	
	/**
	 * Returns tree children for the sharing panel. Only the node "sharingroot" has children, one
	 * leaf per session service among mail, contacts, calendar and tasks, in session service order;
	 * any other node returns an empty array.
	 */
	public void processGetSharingTree(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		UserProfile profile = environment.getUserProfile();
		String sout = "[\n";
		
		// A missing node parameter makes equals throw, and the error reaches processRequest.
		String nodename = request.getParameter("node");
		
		if(nodename.equals("sharingroot")) {
			boolean first = true;
			for(WebTopService wtser : wts.getServices()) {
				String name = wtser.getName();
				if(!(
					name.equals("mail")
					|| name.equals("contacts")
					|| name.equals("calendar")
					|| name.equals("tasks")
				)) continue;
				
				String desc = wtser.getDescription(profile.getLocale());
				if(!first) sout+=",\n";
				// The icon class follows the service name; "mail" gives "icon-small-mail-service".
				sout+="{ id:'"+name+"', text:'"+desc+"', leaf:true, iconCls:'icon-small-"+name+"-service' }";
				first = false;
			}
		}
		
		sout+="\n]\n";
		out.println(sout);
	}
	
	
	/**
	 * Restricts node names to the four workgroups columns, since the name is concatenated into SQL
	 * as a column; calling equals on the constant means null returns false.
	 */
	private static boolean isSharingColumn(String name) {
		return "contacts".equals(name) || "calendar".equals(name) || "tasks".equals(name) || "mail".equals(name);
	}
	
	/**
	 * Lists the workgroups rows owned by the current user in the local domain whose column for the
	 * given node holds a grant flag Y, A, B or R; F, written by the add and delete actions, marks
	 * a column as not shared.
	 */
	public void processListSharings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();
		
		String nodename = request.getParameter("node");
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// The node is checked before any connection is opened, so an unknown node never
			// reaches the query.
			if(!isSharingColumn(nodename)) throw new Exception("Unknown sharing node");
			String sout = "{\n sharings: [\n";
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(
				"select workgroups.login, users.username, workgroups.description, workgroups."+nodename+", workgroups.resource, workgroups.parameters "+
				" from workgroups, users where workgroups.login=users.login and workgroups.iddomain=users.iddomain and "+
				" workgroups.iddomain='"+wtd.getLocalIDDomain()+"' and groupname='"+profile.getUser()+"'"+
				" and "+nodename+" in ('Y','A','B','R') order by description"
			);
			int n = 0;
			while(rs.next()) {
				if(n > 0) sout+=",\n";
				String toid = Utils.jsEscape(rs.getString("login"));
				String todesc = Utils.jsEscape(rs.getString("username"));
				String desc = Utils.jsEscape(rs.getString("description"));
				String res = Utils.jsEscape(rs.getString("resource"));
				String params = Utils.jsEscape(rs.getString("parameters"));
				String flag = rs.getString(nodename);
				// Flag meaning: A sets alert, R sets read-only, B sets both, Y sets neither; for
				// example 'B' yields alert:true and ro:true.
				boolean alert = flag.equals("A") || flag.equals("B");
				boolean readonly = flag.equals("R") || flag.equals("B");
				sout+="  { toid: '" + toid + "', todesc: '" + todesc + "', desc: '" + desc + "', res: '"+res+"', params: '"+params+"', alert:"+alert+", ro:" + readonly + "}";
				n++;
			}
			sout+="\n ],\n totalCount: "+n+"\n}";
			out.println(sout);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException exc) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
			if(con != null) try { con.close(); } catch(SQLException exc) {}
		}
	}
	
	
	
	/**
	 * Lists local-domain users who can still receive this node's share: those without an active
	 * grant from the current user, minus the user themself.
	 */
	public void processListShareDestinations(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();

		String nodename = request.getParameter("node");
		
		System.out.println("==LIST SHARE DESTIONATIONS: nodename="+nodename);
		
		// A blank or missing node returns with no output at all, so the client receives an empty
		// body.
		if(nodename == null || nodename.trim().length()==0) return;
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			String iddomain = wtd.getLocalIDDomain();
			if(!isSharingColumn(nodename)) throw new Exception("Unknown sharing node");
			String sout = "{\n sharedest: [\n";
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(
				"select login,username from users where iddomain='"+iddomain+"' "+
				"and login not in ("+
				"select login from workgroups where iddomain='"+iddomain+"' and groupname='"+profile.getUser()+"'"+
				" and "+nodename+" in ('Y','A','B','R') "+
				") order by username");
			int n = 0;
			while(rs.next()) {
				// The current user is removed here in Java and does not count toward totalCount.
				if(rs.getString("login").equals(profile.getUser())) continue;
				if(n > 0) sout+=",\n";
				String toid = Utils.jsEscape(rs.getString("login"));
				String todesc = Utils.jsEscape(rs.getString("username"));
				sout+="  { toid: '" + toid + "', todesc: '" + todesc + "' }";
				n++;
			}
			sout+="\n ],\n totalCount: "+n+"\n}";
			out.println(sout);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException exc) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
			if(con != null) try { con.close(); } catch(SQLException exc) {}
		}
	}
	
		
	/**
	 * Grants the node's share to toid, updating the existing workgroups row or inserting a new
	 * one; for mail the change is also passed to the mail service inside the same transaction.
	 */
	public void processAddSharing(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();
		String nodename = request.getParameter("node");
		String toid = request.getParameter("toid");
		String todesc = request.getParameter("todesc");
		String sro = request.getParameter("ro");
		String salert = request.getParameter("alert");
		String resource = ServletUtils.getStringParameter(request, "resource", "");
		String parameters = ServletUtils.getStringParameter(request, "parameters", "");
		
		// ro and alert are required; a missing one makes equals throw before the try block.
		boolean ro = sro.equals("true");
		boolean alert = salert.equals("true");
		// Encoding: ro and alert give B, ro alone R, alert alone A, neither Y; these are the flags
		// processListSharings decodes.
		String value = ro ? (alert ? "B" : "R") : (alert ? "A" : "Y");
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			String iddomain = wtd.getLocalIDDomain();
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			if(!isSharingColumn(nodename)) throw new Exception("Unknown sharing node");
			// The existence check runs before autocommit is turned off, so it is outside the
			// transaction.
			rs = stmt.executeQuery("select * from workgroups where iddomain='"+iddomain+"' and groupname='"+profile.getUser()+"' and login='"+Utils.getSQLString(toid)+"'");
			boolean present = rs.next();
			rs.close();
			
			try {
				con.setAutoCommit(false);
				
				if(present) {
					// An update changes only this node's column plus description, resource and
					// parameters; the grants of the other three columns are kept.
					String sql = "update workgroups set "+nodename+"='"+value+"'"+", description='"+Utils.getSQLString(todesc)+"'"+
						", resource='"+Utils.getSQLString(resource)+"', parameters='"+Utils.getSQLString(parameters)+"'"+
						" where iddomain='"+iddomain+"' and groupname='"+profile.getUser()+"' and login='"+Utils.getSQLString(toid)+"'";

					System.out.println("sql="+sql);

					stmt.executeUpdate(sql);
				} else {
					String sql = "insert into workgroups "+
						"(iddomain,groupname,description,login,contacts,calendar,tasks,mail,resource,parameters) values ("+
						"'"+iddomain+"',"+
						"'"+profile.getUser()+"',"+
						"'"+Utils.getSQLString(todesc)+"',"+
						"'"+Utils.getSQLString(toid)+"',"+
						"'"+(nodename.equals("contacts") ? value : "F")+"',"+
						"'"+(nodename.equals("calendar") ? value : "F")+"',"+
						"'"+(nodename.equals("tasks") ? value : "F")+"',"+
						"'"+(nodename.equals("mail") ? value : "F")+"',"+
						"'"+Utils.getSQLString(resource)+"',"+
						"'"+Utils.getSQLString(parameters)+"'"+
					")";

					System.out.println("sql="+sql);

					stmt.executeUpdate(sql);
				}
				if(nodename.equals("mail")) {
					WebTopService serv = wts.getServiceByName(nodename);
					if(serv != null) {
						OWorkgroup wg = new OWorkgroup(iddomain, profile.getUser(), toid);
						// nodename is always "mail" inside this block, so wg.mail always receives
						// value.
						wg.mail = nodename.equals("mail") ? value : "F";
						wg.resource = resource;
						wg.parameters = parameters;
						serv.addSharing(wg);
					}
				}
				
				// Commit comes after the mail service is notified, so if addSharing throws, the
				// database change is rolled back too.
				con.commit();
			} catch(Exception ex) {
				con.rollback();
				throw new Exception("An error occurred while applying sharing configuration.", ex);
			}
			out.println("{\nresult: true\n}");
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException exc) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
			if(con != null) try { con.close(); } catch(SQLException exc) {}
		}
	}
	
	
	/**
	 * Revokes the node's share for toid: the node's column becomes F, and the row is deleted once
	 * all four columns are F. This runs with autocommit on, unlike the add action.
	 */
	public void processDelSharing(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();
		String nodename = request.getParameter("node");
		String toid = request.getParameter("toid");
		
		System.out.println("***DEL SHARING***");
		System.out.println("nodename="+nodename);
		System.out.println("toid="+toid);
		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			String iddomain = wtd.getLocalIDDomain();
			con = wta.getMainConnection();
			stmt = con.createStatement();
			if(!isSharingColumn(nodename)) throw new Exception("Unknown sharing node");
			rs = stmt.executeQuery("select * from workgroups where iddomain='"+iddomain+"'"+" and groupname='"+profile.getUser()+"'"+" and login='"+Utils.getSQLString(toid)+"'");
			// If no row matches, next() returns false and the getString call below throws, which
			// produces a result:false reply.
			rs.next();
			String contacts = rs.getString("contacts");
			String calendar = rs.getString("calendar");
			String tasks = rs.getString("tasks");
			String mail = rs.getString("mail");
			String resource = rs.getString("resource");
			rs.close();
			
			if(nodename.equals("contacts")) contacts = "F";
			else if(nodename.equals("calendar")) calendar = "F";
			else if(nodename.equals("tasks")) tasks = "F";
			else if(nodename.equals("mail")) mail = "F";
			
			// For example, a row with contacts Y and the rest F, revoked on contacts, has all four
			// columns at F and is deleted.
			if(contacts.equals("F") && calendar.equals("F") && tasks.equals("F") && mail.equals("F")) {
				stmt.executeUpdate("delete from workgroups where iddomain='"+iddomain+"'"+" and groupname='"+profile.getUser()+"'"+" and login='"+Utils.getSQLString(toid)+"'");
			} else {
				stmt.executeUpdate("update workgroups set "+nodename+"='F' where"+" iddomain='"+iddomain+"'"+" and groupname='"+profile.getUser()+"'"+" and login='"+Utils.getSQLString(toid)+"'");
			}
			
			if(nodename.equals("mail")) {
				WebTopService serv = wts.getServiceByName(nodename);
				if(serv != null) {
					OWorkgroup wg = new OWorkgroup(iddomain, profile.getUser(), toid);
					// mail was reset to F above when the node is mail, so the service receives F
					// together with the row's previous resource.
					wg.mail = mail;
					wg.resource = resource;
					serv.removeSharing(wg);
				}
			}
			
			out.println("{\nresult: true\n}");
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if(rs != null) try { rs.close(); } catch(SQLException exc) {}
			if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
			if(con != null) try { con.close(); } catch(SQLException exc) {}
		}
	}
	
	
	/**
	 * Changes only the description of the current user's share row for toid; the update count is
	 * not checked, so a missing row still reports success.
	 */
	public void processUpdateSharing(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		UserProfile profile = environment.getUserProfile();
		String toid = request.getParameter("toid");
		String newdesc = request.getParameter("newdesc");
		Connection con = null;
		Statement stmt = null;
		try {
			String iddomain = wtd.getLocalIDDomain();
			
			con = wta.getMainConnection();
			stmt = con.createStatement();
			stmt.executeUpdate("update workgroups set description='"+Utils.getSQLString(newdesc)+"'"+" where iddomain='"+iddomain+"' and groupname='"+profile.getUser()+"' and login='"+Utils.getSQLString(toid)+"'");
			
			out.println("{\nresult: true\n}");
		} catch(Exception exc) {
			exc.printStackTrace();
			out.println("{\nresult: false, message: '"+exc.getMessage()+"'\n}");
		} finally {
			if(stmt != null) try { stmt.close(); } catch(SQLException exc) {}
			if(con != null) try { con.close(); } catch(SQLException exc) {}
		}
	}
	
	
	/**
	 * Groups request parameters by the prefix before the first "-", so "general-theme" becomes
	 * option "theme" of group "general" and "general-prodata.title" becomes "prodata.title".
	 */
	public void processSaveOptions(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		WebTopSession wts = WebTopSession.getInstance(request);
		Environment environment = wts.getEnvironment();
		
		HashMap <String, Hashtable> smaps = new HashMap <String, Hashtable> ();
		
		// Parameter names are in the form "<service>-<option>"
		Enumeration e = request.getParameterNames();
		while(e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String pvalues[] = request.getParameterValues(name);
			int ix = name.indexOf("-");
			// Names without "-", or starting with it (ix 0), are ignored.
			if(ix > 0) {
				String sname = name.substring(0, ix);
				String pname = name.substring(ix+1);
				Hashtable params = smaps.get(sname);
				if(params == null) {
					params = new Hashtable ();
					smaps.put(sname, params);
				}
				
				// A single value is stored as a String and several as a String[]; saveOptions
				// casts the general values to String, so a repeated general option would throw
				// ClassCastException.
				if(pvalues.length==1) params.put(pname, pvalues[0]);
				else params.put(pname, pvalues);
			}
		}
		
		// HashMap iteration order is unspecified, so groups are saved in no fixed order.
		for(String sname : smaps.keySet()) {
			Hashtable params = smaps.get(sname);
			if(sname.equals("general")) {
				saveOptions(environment, params);
			} else {
				WebTopService wtservice = wts.getServiceByName(sname);
				// A prefix naming no session service gives null here, and the call throws; the
				// error then reaches processRequest and no success reply is printed.
				wtservice.saveOptions(params);
			}	
		}
		
		out.println("{\nresult: true\n}");
	}
	
	
	/**
	 * Applies the "general" options. The display name is written at once; the remaining fields are
	 * gathered into one update for users (sb1) and one for usersettings (sb2); sync changes go to
	 * updateFunambol; in-memory profile fields are then updated, unless a security-level change
	 * requires a full reload through _changeUser.
	 */
	void saveOptions(Environment environment, Hashtable params) {
		boolean doChangeUser = false;
		WebTopSession wts = environment.getWebTopSession();
		UserProfile profile = environment.getUserProfile();
		WebTopApp wta = environment.getWebTopApp();
		WebTopDomain wtd = environment.getWebTopDomain();
		SettingsManager sm = wta.getSettingsManager();
		
		String displayname = (String)params.get("displayname");
		String theme = (String)params.get("theme");
		String color = (String)params.get("color");
		String language = (String)params.get("language");
		String sisadmin = null;
		Boolean prodataEditable = null;
		String sseclevel = null;
		String susertype = null;
		// Admin-only keys are read only for administrator sessions and ignored for others, even
		// when sent.
		if(wts.isAdministrator()) {
			sisadmin = (String)params.get("isadmin");
			sseclevel = (String)params.get("services");
			susertype = (String)params.get("usertype");
			prodataEditable = LangUtils.value((String)params.get("prodata.editable"), false);
			
			System.out.println("isadmin="+sisadmin);
		}
		
    ProfilePersonalInfo ppi = null;
    // Personal info is fetched once, on the first prodata key present; fields without a key keep
    // their current values.
    if(params.containsKey("prodata.title")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.title = (String)params.get("prodata.title");
    }
    if(params.containsKey("prodata.firstName")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.firstName = (String)params.get("prodata.firstName");
    }
    if(params.containsKey("prodata.lastName")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.lastName = (String)params.get("prodata.lastName");
    }
    if(params.containsKey("prodata.company")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.company = (String)params.get("prodata.company");
    }
    if(params.containsKey("prodata.function")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.function = (String)params.get("prodata.function");
    }
    if(params.containsKey("prodata.workEmail")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.workEmail = (String)params.get("prodata.workEmail");
    }
    if(params.containsKey("prodata.workMobile")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.workMobile = (String)params.get("prodata.workMobile");
    }
    if(params.containsKey("prodata.workTelephone")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.workTelephone = (String)params.get("prodata.workTelephone");
    }
    if(params.containsKey("prodata.workFax")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.workFax = (String)params.get("prodata.workFax");
    }
    if(params.containsKey("prodata.custom1")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.custom1 = (String)params.get("prodata.custom1");
    }
    if(params.containsKey("prodata.custom2")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.custom2 = (String)params.get("prodata.custom2");
    }
    if(params.containsKey("prodata.custom3")) {
      if(ppi == null) ppi=profile.getPersonalInfo();
      ppi.custom3 = (String)params.get("prodata.custom3");
    }
		
		String ssyncEnabled = (String)params.get("syncenabled");
		String syncPassword = (String)params.get("syncpassword");
		
		Locale locale = null;
		
		String iddomain = wtd.getLocalIDDomain();
		
		if(displayname != null) {
			String desc = Utils.getSQLString(displayname);
			// The display name goes through getSQLString; the users update must succeed, but a
			// failure of the principals update is ignored.
			String sql1 = "update users set username='"+desc+"' where iddomain='"+iddomain+"' and login='"+profile.getUser()+"'";
			String sql2 = "update principals set description='"+desc+"' where idprincipal='"+profile.getIdPrincipal()+"'";
			
			Connection con = null;
			Statement stmt = null;
			try {
				con = wta.getMainConnection();
				stmt = con.createStatement();
				stmt.executeUpdate(sql1);
				try { stmt.executeUpdate(sql2); } catch(SQLException exc) {}
				// The profile's display name changes only after the users update has succeeded.
				profile.setDisplayName(displayname);
			} catch(SQLException exc) {
				throw new RuntimeException(exc);
			} finally {
				if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
				if(con != null) try { con.close(); } catch(Exception exc) {}
			}
		}
		
		SQLBuffer sb1 = new SQLBuffer(SQLBuffer.Type.UPDATE, "users");
		SQLBuffer sb2 = new SQLBuffer(SQLBuffer.Type.UPDATE, "usersettings");
		if(theme != null) {
			sb1.addStringField("theme", theme);
			sb2.addStringField("theme", theme);
		}
		if(color != null) {
			sb1.addStringField("color", color);
			sb2.addStringField("color", color);
		}
		if(language != null) {
			// The country is the language uppercased: "it" gives Locale("it", "IT") and stores
			// country "IT".
			String country = language.toUpperCase();
			locale = new Locale(language, country);
			sb1.addStringField("language", language);
			sb2.addStringField("language", language);
			sb1.addStringField("country", country);
			sb2.addStringField("country", country);
		}
		if(sseclevel != null) {
			sb1.addStringField("security_level", sseclevel);
			// A security-level change sets doChangeUser, which replaces the in-memory updates
			// below with a full reload of the user.
			doChangeUser = true;
		}
		if(sisadmin != null) {
			// "true" stores Y; any other value stores N.
			sb1.addStringField("isadmin", sisadmin.equals("true") ? "Y" : "N");
		}
		if(prodataEditable != null) {
			// This setting is saved immediately through the SettingsManager, separate from the SQL
			// updates built here.
			sm.setUserSetting(profile, "main", "profiledata.editable", prodataEditable);
		}
		if(susertype != null) {
			sb1.addStringField("user_type", susertype);
		}
		// Personal info is applied only for administrators, so prodata edits from other sessions
		// are read but discarded.
		if(wts.isAdministrator() && ppi!=null) {
			profile.setPersonalInfo(ppi);
		}
		
		if(ssyncEnabled != null) {
			sb1.addStringField("syncenabled", ssyncEnabled.equals("true") ? "Y" : "N");
		}
		if(syncPassword != null) {
			sb1.addStringField("syncpassword", syncPassword);
		}
		
		String sql1 = null;
		String sql2 = null;
		
		if(sb1.hasFields()) {
			// users rows are matched by domain and login, and usersettings rows by principal id
			// below.
			sb1.setWhere("iddomain='"+iddomain+"' and login='"+profile.getUser()+"'");
			sql1 = sb1.getSQL();
		}
		else System.out.println("SB1: Nothing to update");
		
		if(sb2.hasFields()) {
			sb2.setWhere("idprincipal="+profile.getIdPrincipal());
			sql2 = sb2.getSQL();
		}
		else System.out.println("SB2: Nothing to update");
		
		Connection con = null;
		Statement stmt = null;
		try {
			con = wta.getMainConnection();
			stmt = con.createStatement();
			
			// sql1 carries the sync password when one is set
			if(syncPassword == null) System.out.println("sql1="+sql1);
			System.out.println("sql2="+sql2);
			
			if(sql1 != null) stmt.executeUpdate(sql1);
			// Failures of the usersettings update are ignored, while a users update failure aborts
			// through the catch below.
			if(sql2 != null) try { stmt.executeUpdate(sql2); } catch(SQLException exc) {}
			
			// The sync database is touched only when a sync option was sent, and only after the
			// main updates.
			if(ssyncEnabled != null || syncPassword != null) {
				updateFunambol(wtd, profile, ssyncEnabled, syncPassword);
			}
			
			// Without a level change, only the sent fields are copied into the profile; with one,
			// _changeUser rebuilds the session from the database, which already holds the new
			// values.
			if(!doChangeUser) {
				if(theme != null) profile.setTheme(theme);
				if(color != null) profile.setColor(color);
				if(locale != null) profile.setLocale(locale);
				
				if(ssyncEnabled != null) profile.setSyncEnabled(ssyncEnabled.equals("true"));
				if(syncPassword != null) profile.setSyncPassword(syncPassword);
			} else {
				// Security level changed: reload the whole user session
				_changeUser(wts, iddomain, profile.getUser());
			}
		} catch(Exception exc) {
			// Wrapping as RuntimeException lets the error pass through processSaveOptions, which
			// has no catch, up to processRequest.
			throw new RuntimeException(exc);
		} finally {
			if(stmt != null) try { stmt.close(); } catch(Exception exc) {}
			if(con != null) try { con.close(); } catch(Exception exc) {}
		}
	}
	
	/**
	 * Keeps the sync tables fnbl_user and fnbl_user_role, keyed by "login@domain", in step with
	 * the sync options. All errors are printed and swallowed, so saveOptions goes on regardless.
	 */
	private void updateFunambol(WebTopDomain wtd, UserProfile profile, String ssyncEnabled, String syncPassword) {
		Connection scon = null;
		Statement sstmt = null;
		ResultSet srs = null;
		try {
			scon = wtd.getSyncConnection();
			String iddomain = wtd.getLocalIDDomain();
			sstmt = scon.createStatement();
			String login = profile.getUser();
			
			boolean enabled = (ssyncEnabled != null) && ssyncEnabled.equals("true");
			// Sending only a password turns sync on: syncenabled absent with syncpassword "x"
			// gives enabled true.
			if(ssyncEnabled == null && syncPassword != null) enabled = true;
			
			if(enabled) {
				srs = sstmt.executeQuery("select * from fnbl_user where username='"+login+"@"+iddomain+"'");
				// An existing fnbl_user row means only the password may change; otherwise a new
				// user and its sync_user role are inserted.
				boolean active = srs.next();
				srs.close();
				
				if(active) {
					if(syncPassword != null) {
						String encPassword = FunambolEncryptionTool.encrypt(syncPassword);
						sstmt.executeUpdate("update fnbl_user set password='"+encPassword+"' where username='"+login+"@"+iddomain+"'");
					}
				} else {
					// A new sync user with no password sent gets the encrypted empty string.
					if(syncPassword == null) syncPassword = "";
					String encPassword = FunambolEncryptionTool.encrypt(syncPassword);
					String fname = "";
					String lname = "";
					String desc = profile.getDisplayName();
					// The display name is split at the first space: "First Middle Last" gives
					// "First" and "Middle Last"; with no space, both names are the whole display
					// name.
					int ix = desc.indexOf(" ");
					if(ix>0) {
						fname = desc.substring(0, ix).trim();
						lname = desc.substring(ix+1).trim();
					} else {
						fname = desc;
						lname = desc;
					}
					fname = Utils.getSQLString(fname);
					lname = Utils.getSQLString(lname);
					sstmt.executeUpdate("insert into fnbl_user values ('"+login+"@"+iddomain+"','"+encPassword+"','"+profile.getEmailAddress()+"','"+fname+"','"+lname+"')");
					sstmt.executeUpdate("insert into fnbl_user_role values ('"+login+"@"+iddomain+"','sync_user')");
				}
			} else {
				// Disabling deletes both the user row and its role rows.
				sstmt.executeUpdate("delete from fnbl_user where username='"+login+"@"+iddomain+"'");
				sstmt.executeUpdate("delete from fnbl_user_role where username='"+login+"@"+iddomain+"'");
			}
		} catch(Exception sexc) {
			sexc.printStackTrace();
		} finally {
			if(srs != null) try { srs.close(); } catch(SQLException exc) {}
			if(sstmt != null) try { sstmt.close(); } catch(SQLException exc) {}
			if(scon != null) try { scon.close(); } catch(SQLException exc) {}
		}
	}
}
