package com.belnovia.biz.cert.exception;

import java.io.Serializable;

public class IdentityMatchException extends Exception implements Serializable{

	private static final long serialVersionUID = 5590118591206529361L;

	public IdentityMatchException(String string)
	{
		super(string);
	}
	
	
	/**
	 * Wraps a lower-level failure as the cause, keeping its stack trace.
	 */
	public IdentityMatchException(String string, Throwable nested)
	{
		super(string, nested);
	}
}
