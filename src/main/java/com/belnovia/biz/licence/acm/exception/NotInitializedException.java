package com.belnovia.biz.licence.acm.exception;

/**
 * Thrown when the access control manager is not initialized with license info.
 */
public class NotInitializedException extends AccessControlManagerException {
	
	private static final long serialVersionUID = -7090203450079320881L;

	/**
	 * Extends AccessControlManagerException, so generic catch blocks also handle it.
	 */
	public NotInitializedException(String string) {
		super(string);
	}


}
