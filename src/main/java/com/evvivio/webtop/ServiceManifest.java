/*
 * Holds the version, build date, company and support address read once from a service's manifest
 * properties. A key that is absent leaves its value null, and the getters return the strings
 * captured at construction.
 */
package com.evvivio.webtop;

import java.util.Properties;

/**
 * What a service declares of itself in the manifest.properties of its package.
 */
public class ServiceManifest {
	private final String version;
	private final String buildDate;
	private final String company;
	public String supportEmail;
	
	public ServiceManifest(Properties props) {
		version = props.getProperty("version");
		buildDate = props.getProperty("build.date");
		company = props.getProperty("company");
		supportEmail = props.getProperty("support.email");
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getBuildDate() {
		return buildDate;
	}
	
	public String getCompany() {
		return company;
	}
}
