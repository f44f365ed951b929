/*
 * Base checked exception for access control failures; the not-initialized and
 * initialized-with-errors exceptions extend it, so one catch covers them.
 */
package com.belnovia.biz.licence.acm.exception;

/**
 * ACM exception. 
 */
public class AccessControlManagerException extends Exception {

	private static final long serialVersionUID = -6650455939166258956L;

	public AccessControlManagerException(String string) {
		super(string);
	}

	public AccessControlManagerException(String string, Throwable nested) {
		super(string, nested);
	}
}
