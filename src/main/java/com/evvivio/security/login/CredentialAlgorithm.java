package com.evvivio.security.login;

/**
 * How a stored credential is encoded: PLAIN text, or SHA (Base64 of the SHA-1 digest).
 */
public enum CredentialAlgorithm {
	PLAIN,
	SHA
}
