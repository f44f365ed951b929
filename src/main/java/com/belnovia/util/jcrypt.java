/*
 * Computes traditional DES crypt hashes by cutting the salt to two valid characters and handing
 * the work to UnixCrypt of Commons Codec.
 */
package com.belnovia.util;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Classic Unix DES crypt(3), as the tac_plus "login = des" entries need.
 */
public class jcrypt
{
	private static final String SALT_CHARS = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/**
	 * @param salt only its first two characters are used, as crypt(3) does; a missing one, or one
	 *            crypt(3) has no value for, counts as '.'
	 * @param password only its first eight characters are used, as crypt(3) does
	 * @return the 13 character crypt string, the salt first
	 */
	public static String crypt(String salt, String password)
	{
		// Padding with two dots before cutting yields two characters even for a shorter salt: "a"
		// becomes "a." and an empty salt "..".
		StringBuilder s = new StringBuilder((salt + "..").substring(0, 2));
		for (int i = 0; i < 2; i++)
			if (SALT_CHARS.indexOf(s.charAt(i)) < 0)
				s.setCharAt(i, '.');
		return UnixCrypt.crypt(password, s.toString());
	}
}
