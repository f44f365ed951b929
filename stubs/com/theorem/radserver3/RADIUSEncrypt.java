// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.util.Arrays;

import org.aaa4j.radius.core.attribute.CodecContext;
import org.aaa4j.radius.core.attribute.TunnelPasswordDataFilter;
import org.aaa4j.radius.core.attribute.UserPasswordDataFilter;

/**
 * Stand-in for the commercial RADIUS library's User-Password helper (no Maven artifact exists).
 * The RFC 2865 §5.2 hiding is done by aaa4j's UserPasswordDataFilter, the salted RFC 2868 §3.5
 * form (used for the LEAP session key) by its TunnelPasswordDataFilter.
 */
public class RADIUSEncrypt {

	/**
	 * Un-hides a User-Password value with the shared secret and the Request Authenticator. A value
	 * that is not a whole number of 16-octet blocks is padded with zeros first, so any input gives
	 * an answer; none (a request without User-Password) gives an empty one.
	 */
	public static byte[] decrypt(byte[] hidden, byte[] secret, byte[] reqAuth) {
		if (hidden == null)
			return new byte[0];
		int len = Math.max(16, (hidden.length + 15) / 16 * 16);
		byte[] padded = Arrays.copyOf(hidden, len);
		CodecContext ctx = new CodecContext(Packets.DICTIONARY, secret, reqAuth, Packets.RANDOM);
		byte[] plain = UserPasswordDataFilter.INSTANCE.decode(ctx, padded);
		return plain == null ? new byte[0] : plain;
	}

	/** Hides a User-Password value for a request with the given Request Authenticator. */
	public static byte[] encrypt(byte[] password, byte[] secret, byte[] reqAuth) {
		CodecContext ctx = new CodecContext(Packets.DICTIONARY, secret, reqAuth, Packets.RANDOM);
		return UserPasswordDataFilter.INSTANCE.encode(ctx, password);
	}

	/** Hides a value in the salted form of RFC 2868 §3.5. */
	public static byte[] saltEncrypt(byte[] value, byte[] secret, byte[] reqAuth) {
		CodecContext ctx = new CodecContext(Packets.DICTIONARY, secret, reqAuth, Packets.RANDOM);
		return TunnelPasswordDataFilter.INSTANCE.encode(ctx, value);
	}

	/** Un-hides a value hidden in the salted form of RFC 2868 §3.5; null when it is malformed. */
	public static byte[] saltDecrypt(byte[] hidden, byte[] secret, byte[] reqAuth) {
		CodecContext ctx = new CodecContext(Packets.DICTIONARY, secret, reqAuth, Packets.RANDOM);
		return TunnelPasswordDataFilter.INSTANCE.decode(ctx, hidden);
	}

	public static boolean cmp(byte[] a, byte[] b) {
		return a != null && b != null && Arrays.equals(a, b);
	}
}
