/*
 * Encodes longs as compact base-62 text.
 */
package com.belnovia.util;

public class wUtil
{
	private static final String B62_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/**
	 * @return the number, read as unsigned, written in base 62 (digits, upper case, lower case),
	 *         most significant digit first
	 */
	public static String b62(long n)
	{
		StringBuilder sb = new StringBuilder();
		// The do-while emits one digit even for 0, giving "0"; e.g. 62 gives "10", and -1 is taken
		// as 2^64-1.
		do {
			sb.insert(0, B62_DIGITS.charAt((int) Long.remainderUnsigned(n, 62)));
			n = Long.divideUnsigned(n, 62);
		} while (n != 0);
		return sb.toString();
	}
}
