package com.evvivio.webtop.bol.js;

import java.time.Instant;

/**
 * A device that a user trusts to skip the one-time password check.
 */
public class JsTrustedDevice {
	public String deviceId;
	public String userAgent;
	public long timestamp;
	
	public JsTrustedDevice(String deviceId, String userAgent, long timestamp) {
		this.deviceId = deviceId;
		this.userAgent = userAgent;
		this.timestamp = timestamp;
	}
	
	/** The time the device was trusted, in ISO-8601 (UTC). */
	public String getISOTimestamp() {
		return Instant.ofEpochMilli(timestamp).toString();
	}
}
