package com.evvivio.webtop;

/**
 * Reversible cipher of the synchronization password, with a key of its own.
 */
public class FunambolEncryptionTool {
	private static final String KEY = "webtop-sync-password";
	
	public static String encrypt(String plain) throws Exception {
		return WebTopApp.cipher(plain, KEY);
	}
}
