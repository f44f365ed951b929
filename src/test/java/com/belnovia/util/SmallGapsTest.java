/*
 * Pins the outputs of wUtil.b62, jcrypt.crypt and stringUtils.toHash.
 */
package com.belnovia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

public class SmallGapsTest
{
	@Test
	public void b62WritesBase62Digits()
	{
		// The digits run 0-9, then A-Z for 10 to 35, then a-z for 36 to 61, so 62 is the first
		// two-digit value, "10".
		assertEquals("0", wUtil.b62(0));
		assertEquals("Z", wUtil.b62(35));
		assertEquals("z", wUtil.b62(61));
		assertEquals("10", wUtil.b62(62));
		// The largest long takes 11 digits.
		assertEquals("AzL8n0Y58m7", wUtil.b62(Long.MAX_VALUE));
	}

	@Test
	public void cryptMatchesTheSystemCrypt()
	{
		// values computed with the system's crypt(3)
		assertEquals("jdurrqdiWIqCI", jcrypt.crypt("jdoe", "123456"));
		// The userid is the salt and the second argument the password; each result starts with the
		// first two characters of the salt.
		assertEquals("abJnggxhB/yWI", jcrypt.crypt("ab", "password"));
		assertEquals("alJWJDnqSjgtg", jcrypt.crypt("alice", "12345678901"));
		// a userid that is no crypt(3) salt: its characters count as '.'
		assertEquals("a.39wdwxRm7Wg", jcrypt.crypt("a_b", "123456"));
		// An empty userid gives the salt "..", the same as characters that are not valid salt.
		assertEquals("..i7W.Ia4DgGQ", jcrypt.crypt("", "123456"));
	}

	@Test
	public void toHashParsesPairs()
	{
		// Pairs are split on commas with spaces allowed; "broken" has no '=' and is dropped, and a
		// value keeps its '/'.
		Hashtable<String, String> h = stringUtils.toHash("nasName=/127.0.0.1, nasdomain=123456789012,broken");
		assertEquals("/127.0.0.1", h.get("nasName"));
		assertEquals("123456789012", h.get("nasdomain"));
		assertEquals(2, h.size());
		// null gives an empty table rather than an exception.
		assertTrue(stringUtils.toHash(null).isEmpty());
	}
}
