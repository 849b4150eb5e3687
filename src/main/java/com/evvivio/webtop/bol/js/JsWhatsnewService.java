package com.evvivio.webtop.bol.js;

/**
 * The what's-new page of a service, as the client shows it.
 */
public class JsWhatsnewService {
	public String serviceId;
	public String description;
	public String html;
	
	public JsWhatsnewService(String serviceId, String description, String html) {
		this.serviceId = serviceId;
		this.description = description;
		this.html = html;
	}
}
