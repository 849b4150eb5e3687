package com.evvivio.webtop;

import com.evvivio.commons.LangUtils;
import com.evvivio.webtop.bol.OWorkgroup;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service of a user's session, made from its serviceclasses row. Its texts are in the resource bundle
 * "locale" of its package; its actions are the public process&lt;Action&gt; methods that ServiceRequest calls.
 */
public abstract class WebTopService {
	private String name;
	private WebTopApp wta;
	
	void setup(String name, WebTopApp wta) {
		this.name = name;
		this.wta = wta;
	}
	
	public static Logger getLogger(Class clazz) {
		return LoggerFactory.getLogger(clazz);
	}
	
	public String getName() {
		return name;
	}
	
	WebTopApp getWebTopApp() {
		return wta;
	}
	
	public String getDescription(Locale locale) {
		return lookupResource(locale, "service.description");
	}
	
	/** Hidden services (setting &lt;name&gt;.hidden = true) are not shown on the desktop. */
	public boolean isHidden() {
		return LangUtils.value(wta.getSettingsManager().getServiceSetting(name, "hidden"), false);
	}
	
	public String getJSClassName() {
		return getClass().getSimpleName();
	}
	
	public String getJSPackage() {
		return getClass().getPackage().getName();
	}
	
	private String lookupResource(Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(getClass().getPackage().getName() + ".locale", locale).getString(key);
		} catch (MissingResourceException ex) {
			return null;
		}
	}
	
	public String lookupResource(UserProfile profile, String key) {
		return lookupResource(profile.getLocale(), key);
	}
	
	public abstract void initialize(Environment env);
	
	public abstract void cleanup();
	
	public abstract void updateServerEvents();
	
	/** Called when the user shares this service's resources; services that keep sharings override it. */
	public void addSharing(OWorkgroup wg) throws Exception {
	}
	
	public void removeSharing(OWorkgroup wg) throws Exception {
	}
	
	/** Stores the service's options; services that have options override it. */
	public void saveOptions(Hashtable params) {
	}
}
