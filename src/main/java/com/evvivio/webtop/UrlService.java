package com.evvivio.webtop;

/**
 * A service that is a link to another web application: settings &lt;name&gt;.url and &lt;name&gt;.auth.
 */
public class UrlService extends WebTopService {
	
	public String getUrl() {
		return getWebTopApp().getSettingsManager().getServiceSetting(getName(), "url");
	}
	
	public boolean isAuth() {
		return "true".equals(getWebTopApp().getSettingsManager().getServiceSetting(getName(), "auth"));
	}
	
	@Override
	public void initialize(Environment env) {
	}
	
	@Override
	public void cleanup() {
	}
	
	@Override
	public void updateServerEvents() {
	}
}
