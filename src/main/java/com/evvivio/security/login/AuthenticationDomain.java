package com.evvivio.security.login;

import java.io.Serializable;

/**
 * The authentication side of a domain, built from its row of the domains table.
 */
public class AuthenticationDomain implements Serializable {
	private final String iddomain;
	private final String domain;
	private final String authUri;
	private final boolean usersManagement;
	
	public AuthenticationDomain(String iddomain, String domain, String authUri, boolean usersManagement) {
		this.iddomain = iddomain;
		this.domain = domain;
		this.authUri = authUri;
		this.usersManagement = usersManagement;
	}
	
	public String getIDDomain() {
		return iddomain;
	}
	
	/** The internet domain (e.g. example.com). */
	public String getDomain() {
		return domain;
	}
	
	public String getAuthUri() {
		return authUri;
	}
	
	public boolean isUsersManagementEnabled() {
		return usersManagement;
	}
	
	public boolean isLdapAD() {
		return authUri != null && authUri.startsWith("ldapAD");
	}
}
