/*
 * Helpers for one-time codes and stored settings, all static and stateless apart from the shared
 * SecureRandom.
 */
package com.belnovia.util;

import java.security.SecureRandom;
import java.util.Hashtable;

public class stringUtils
{
	/** Characters a reader can take for one another, and what each is written as instead. */
	private static final String AMBIGUOUS = "0O1lI";
	/**
	 * PLAIN holds the replacement for the character at the same index of AMBIGUOUS, so both
	 * strings must keep equal length; e.g. "O1l" becomes "P7L".
	 */
	private static final String PLAIN = "8P7LJ";
	private static final String SPECIAL_CHARS = "!@#$%*+=?";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Undoes the HTML encoding that values get when the administration pages store them; plain
	 * values come back unchanged.
	 */
	public static String decode(String s)
	{
		return Sanitizer.decode(s);
	}

	/**
	 * Replaces the characters that read alike (0 and O, 1, l and I) by others, so that a one-time
	 * code can be typed from the screen.
	 */
	public static String disambiguate(String s)
	{
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < sb.length(); i++) {
			int k = AMBIGUOUS.indexOf(sb.charAt(i));
			if (k >= 0)
				sb.setCharAt(i, PLAIN.charAt(k));
		}
		return sb.toString();
	}

	/**
	 * Puts one special character at a random place in the code, as password complexity rules ask.
	 */
	public static String injectSpecialChar(String s)
	{
		StringBuilder sb = new StringBuilder(s);
		// The position ranges over 0 to length inclusive, so the character may land before the
		// first or after the last; an empty code yields just the one character.
		sb.insert(random.nextInt(s.length() + 1), SPECIAL_CHARS.charAt(random.nextInt(SPECIAL_CHARS.length())));
		return sb.toString();
	}

	/**
	 * Parses "key=value,key=value" into a table; a pair without '=' is left out.
	 */
	public static Hashtable<String, String> toHash(String s)
	{
		Hashtable<String, String> h = new Hashtable<String, String>();
		if (s == null)
			return h;
		for (String pair : s.split(",")) {
			int eq = pair.indexOf('=');
			// eq > 0 also skips pairs starting with '=', so no empty key is stored; a repeated key
			// keeps its last value, e.g. "a=1, b = 2,a=3,c" gives {a=3, b=2}.
			if (eq > 0)
				h.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		return h;
	}
}
