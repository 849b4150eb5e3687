package com.evvivio.webtop;

/**
 * Keys of the main resource bundle (com/evvivio/webtop/locale.properties).
 */
public class MainLocaleKey {
	public static final String LOGIN_ERROR_FAILURE = "login.error.failure";
}
