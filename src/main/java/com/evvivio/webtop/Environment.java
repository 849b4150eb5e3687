/*
 * Bundles the application, session, user profile, domain and parsed browser agent of a signed-in
 * session. All of these fields are final and are set once by the constructor.
 */
package com.evvivio.webtop;

import net.sf.uadetector.ReadableUserAgent;

/**
 * What a signed-in session works with: application, session, user, domain and browser.
 */
public class Environment {
	private final WebTopApp webTopApp;
	private final WebTopSession webTopSession;
	private final UserProfile userProfile;
	private final WebTopDomain webTopDomain;
	private final ReadableUserAgent readableUserAgent;
	
	/**
	 * Package-private, so only classes in com.evvivio.webtop can build an Environment.
	 */
	Environment(WebTopApp webTopApp, WebTopSession webTopSession, UserProfile userProfile, WebTopDomain webTopDomain, ReadableUserAgent readableUserAgent) {
		this.webTopApp = webTopApp;
		this.webTopSession = webTopSession;
		this.userProfile = userProfile;
		this.webTopDomain = webTopDomain;
		this.readableUserAgent = readableUserAgent;
	}
	
	public WebTopApp getWebTopApp() {
		return webTopApp;
	}
	
	public WebTopSession getWebTopSession() {
		return webTopSession;
	}
	
	public UserProfile getUserProfile() {
		return userProfile;
	}
	
	public WebTopDomain getWebTopDomain() {
		return webTopDomain;
	}
	
	public ReadableUserAgent getReadableUserAgent() {
		return readableUserAgent;
	}
	
	@Override
	public String toString() {
		// Reads both the user profile and the agent's name, so neither may be null when this is
		// printed or logged.
		return "Environment[user=" + userProfile.getUser() + "@" + userProfile.getIDDomain() + ", agent=" + readableUserAgent.getName() + "]";
	}
}
