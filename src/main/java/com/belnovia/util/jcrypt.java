package com.belnovia.util;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Classic Unix DES crypt(3), as the tac_plus "login = des" entries need.
 */
public class jcrypt
{
	/**
	 * @param salt only its first two characters are used, as crypt(3) does
	 * @param password only its first eight characters are used, as crypt(3) does
	 * @return the 13 character crypt string, the salt first
	 */
	public static String crypt(String salt, String password)
	{
		return UnixCrypt.crypt(password, salt.length() > 2 ? salt.substring(0, 2) : salt);
	}
}
