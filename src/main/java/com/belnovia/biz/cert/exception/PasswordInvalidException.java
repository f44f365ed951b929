/*
 * Message-only subtype of CertificateManagerException, so handlers of that type also catch it.
 */
package com.belnovia.biz.cert.exception;

/**
 * Thrown when the key store cannot be opened with the passphrase given.
 */
public class PasswordInvalidException extends CertificateManagerException {

	private static final long serialVersionUID = -2283620948713352640L;

	public PasswordInvalidException(String message) {
		super(message);
	}
}
