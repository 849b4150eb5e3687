/*
 * Reads three on/off switches of the main service for a domain through
 * getServiceSettingByPriority. Each call passes false as the fallback to LangUtils.value, so a
 * feature stays off unless some level sets it.
 */
package com.evvivio.webtop;

import com.evvivio.commons.LangUtils;
import com.evvivio.webtop.setting.SettingsManager;

/**
 * Typed access to the main settings that a domain may override.
 */
public class Settings {
	
	public static boolean getWhatsnewEnabled(SettingsManager sm, String domainId) {
		return LangUtils.value(sm.getServiceSettingByPriority(domainId, "main", "whatsnew.enabled"), false);
	}
	
	public static boolean getOTPDeviceTrustEnabled(SettingsManager sm, String domainId) {
		return LangUtils.value(sm.getServiceSettingByPriority(domainId, "main", "otp.trust.device.enabled"), false);
	}
	
	public static boolean getOTPEnabled(SettingsManager sm, String domainId) {
		return LangUtils.value(sm.getServiceSettingByPriority(domainId, "main", "otp.enabled"), false);
	}
}
