/*
 * Holds a domain user's login, display name and stored credential. AclManager builds it from a
 * users row and then sets the credential and its algorithm, which are the only mutable fields.
 */
package com.evvivio.security.acl;

import com.evvivio.security.login.AuthenticationDomain;
import com.evvivio.security.login.CredentialAlgorithm;
import java.io.Serializable;

/**
 * A user of a domain; its name is login@iddomain.
 */
public class Principal implements java.security.Principal, Serializable {
	private final String login;
	private final AuthenticationDomain authenticationDomain;
	private final String displayName;
	private String credential;
	private CredentialAlgorithm credentialAlgorithm;
	
	public Principal(String login, AuthenticationDomain authenticationDomain, String displayName) {
		this.login = login;
		this.authenticationDomain = authenticationDomain;
		this.displayName = displayName;
	}
	
	@Override
	public String getName() {
		// Example: login "jdoe" in domain "d1" gives "jdoe@d1". authenticationDomain is read on
		// every call, so it must not be null.
		return login + "@" + authenticationDomain.getIDDomain();
	}
	
	public String getLogin() {
		return login;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public AuthenticationDomain getAuthenticationDomain() {
		return authenticationDomain;
	}
	
	public String getCredential() {
		return credential;
	}
	
	public void setCredential(String credential) {
		this.credential = credential;
	}
	
	public CredentialAlgorithm getCredentialAlgorithm() {
		return credentialAlgorithm;
	}
	
	public void setCredentialAlgorithm(CredentialAlgorithm credentialAlgorithm) {
		this.credentialAlgorithm = credentialAlgorithm;
	}
	
	/** The stored credential, handed to services that sign the user in elsewhere. */
	public String getPassword() {
		// Returns the same value as getCredential, in the form given by credentialAlgorithm (PLAIN
		// or SHA). AdminService passes this value to getNodes.
		return credential;
	}
}
