/*
 * Wraps a cause; without a message, the message comes from the cause's toString, as
 * Exception(Throwable) does.
 */
package com.belnovia.server;

/**
 * Checked exception for failures of the server's own jobs (key stores, sockets, certificate requests).
 */
public class WikidException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WikidException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public WikidException(Throwable cause)
	{
		super(cause);
	}
}
