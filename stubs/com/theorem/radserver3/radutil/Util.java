// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3.radutil;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the commercial RADIUS library's byte helpers (no Maven artifact exists).
 */
public class Util {

	/** Null for null. */
	public static byte[] toUTF8(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	/** True when len octets of a from aOff equal those of b from bOff. */
	public static boolean cmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		if (a == null || b == null || aOff + len > a.length || bOff + len > b.length)
			return false;
		for (int i = 0; i < len; i++) {
			if (a[aOff + i] != b[bOff + i])
				return false;
		}
		return true;
	}
}
