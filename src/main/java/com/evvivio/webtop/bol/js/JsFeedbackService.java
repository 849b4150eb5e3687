package com.evvivio.webtop.bol.js;

/**
 * A service that can receive feedback, as the client lists it.
 */
public class JsFeedbackService {
	public String serviceId;
	public String serviceDescription;
	
	public JsFeedbackService() {
	}
	
	public JsFeedbackService(String serviceId, String serviceDescription) {
		this.serviceId = serviceId;
		this.serviceDescription = serviceDescription;
	}
}
