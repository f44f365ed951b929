/*
 * Wraps only a cause, so the message and stack trace come from the underlying library exception.
 */
package com.belnovia.crypto;

/**
 * Checked exception for failures of the key classes: key generation, key decoding, encryption and
 * decryption. The cause is the library's own exception.
 */
public class wCryptoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public wCryptoException(Throwable cause)
	{
		super(cause);
	}
}
