/*
 * Checked exception thrown when certificate loading fails; the factory catches it and records a
 * licence error instead of failing.
 */
package com.belnovia.biz.cert.exception;

/**
 * Certificate Manager Exception
 */

public class CertificateManagerException extends Exception {

	private static final long serialVersionUID = 4974408730336709708L;

	public CertificateManagerException(String message) {
		super(message);
	}
	
	public CertificateManagerException(String message, Throwable cause){
		super(message, cause);
	}

}
