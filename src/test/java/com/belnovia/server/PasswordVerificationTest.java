/*
 * Checks PasswordVerification with a minimum length of 7 for length, for letters together with
 * digits, and for reuse of any hash in the history.
 */
package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class PasswordVerificationTest
{
	@Test
	public void lengthLettersAndDigitsAndReuse() throws Exception
	{
		PasswordVerification pv = new PasswordVerification(7, PasswordVerification.HashAlgorithm.SHA256);
		// " abc12 " is 7 characters but fails, so length is judged after trimming: "abc12" has 5,
		// while " abc1234 " below trims to 7 and passes.
		assertFalse(pv.verify(" abc12 ", List.of()));
		assertEquals("Password must be at least 7 characters in length.", pv.getFailureReason());
		assertFalse(pv.verify("abcdefgh", List.of()));
		assertEquals("Password must must contain both alpha and numeric characters.", pv.getFailureReason());
		assertFalse(pv.verify("12345678", List.of()));
		assertTrue(pv.verify(" abc1234 ", List.of()));

		// The history holds a null and the SHA-256 of abc12345; the message counts both entries as
		// previous passwords.
		List<byte[]> history = Arrays.asList(null, MessageDigest.getInstance("SHA-256").digest("abc12345".getBytes()));
		assertFalse(pv.verify("abc12345", history));
		assertEquals("Password cannot match any of the previous 2 passwords.", pv.getFailureReason());
		assertTrue(pv.verify("abc12346", history));
	}
}
