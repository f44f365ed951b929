/*
 * Checked exception carrying a message and optionally a cause; it names Serializable explicitly,
 * which Exception already implements.
 */
package com.belnovia.biz.cert.exception;

import java.io.Serializable;

public class IdentityMatchException extends Exception implements Serializable{

	private static final long serialVersionUID = 5590118591206529361L;

	public IdentityMatchException(String message)
	{
		super(message);
	}
	
	
	public IdentityMatchException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
