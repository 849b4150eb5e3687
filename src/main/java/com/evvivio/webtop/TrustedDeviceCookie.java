package com.evvivio.webtop;

import com.evvivio.webtop.bol.js.JsTrustedDevice;

/**
 * Content of the cookie that marks a browser as a trusted device of an account (login@iddomain).
 */
public class TrustedDeviceCookie {
	public String account;
	public String deviceId;
	
	public TrustedDeviceCookie(JsTrustedDevice td) {
		this.deviceId = td.deviceId;
	}
}
