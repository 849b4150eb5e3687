package com.evvivio.webtop.servlet;

import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.util.TextTemplate;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Helpers shared by the page servlets.
 */
public class ServletsHelper {
	
	/** Variables of every page: appname. */
	public static void fillPageVars(TextTemplate tt, WebTopApp wta) {
		tt.setVar("appname", wta.getAppName());
	}
	
	/** Variables that describe the server: systeminfo. */
	public static void fillSystemInfoVars(TextTemplate tt, WebTopApp wta) {
		tt.setVar("systeminfo", System.getProperty("os.name") + ", Java " + System.getProperty("java.version"));
	}
	
	/** Ends the HTTP session, and with it the principal and the WebTopSession it holds. */
	public static void logout(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) session.invalidate();
	}
}
