// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3.radutil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Part of the stand-in for the commercial RADIUS library (no Maven artifact exists): the MS-CHAP
 * functions of RFC 2433 (version 1) and RFC 2759 (version 2), shared by the server checks, the
 * MS-CHAP v2 client and LEAP. MD4, SHA-1 and DES come from BouncyCastle.
 */
public final class MSCHAP {

	private static final byte[] MAGIC1 = "Magic server to client signing constant".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] MAGIC2 = "Pad to make it do more than one iteration".getBytes(StandardCharsets.US_ASCII);

	private MSCHAP() {
	}

	/** MD4 of the password in UTF-16LE (RFC 2759 §8.3); the password octets are read as UTF-8. */
	public static byte[] ntPasswordHash(byte[] password) {
		return digest(new MD4Digest(), new String(password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE));
	}

	/** MD4 of the NT password hash (RFC 2759 §8.4). */
	public static byte[] hashNtPasswordHash(byte[] passwordHash) {
		return digest(new MD4Digest(), passwordHash);
	}

	/** The first 8 octets of SHA-1(peer challenge, authenticator challenge, user name) (RFC 2759 §8.2). */
	public static byte[] challengeHash(byte[] peerChallenge, byte[] authChallenge, byte[] userName) {
		return Arrays.copyOf(digest(new SHA1Digest(), peerChallenge, authChallenge, userName), 8);
	}

	/** The 24-octet DES response to an 8-octet challenge under a 16-octet hash (RFC 2759 §8.5). */
	public static byte[] challengeResponse(byte[] challenge, byte[] passwordHash) {
		byte[] z = Arrays.copyOf(passwordHash, 21);
		byte[] out = new byte[24];
		for (int i = 0; i < 3; i++) {
			DESEngine des = new DESEngine();
			des.init(true, new KeyParameter(desKey(z, i * 7)));
			des.processBlock(challenge, 0, out, i * 8);
		}
		return out;
	}

	/** The MS-CHAP v1 NT-Response (RFC 2433 §A.5). */
	public static byte[] ntChallengeResponse(byte[] challenge, byte[] password) {
		return challengeResponse(challenge, ntPasswordHash(password));
	}

	/** The MS-CHAP v2 NT-Response (RFC 2759 §8.1). */
	public static byte[] generateNTResponse(byte[] authChallenge, byte[] peerChallenge, byte[] userName, byte[] password) {
		return challengeResponse(challengeHash(peerChallenge, authChallenge, userName), ntPasswordHash(password));
	}

	/** The MS-CHAP v2 authenticator response "S=" and 40 hex digits (RFC 2759 §8.7). */
	public static String authenticatorResponse(byte[] password, byte[] ntResponse, byte[] peerChallenge, byte[] authChallenge, byte[] userName) {
		byte[] d = digest(new SHA1Digest(), hashNtPasswordHash(ntPasswordHash(password)), ntResponse, MAGIC1);
		d = digest(new SHA1Digest(), d, challengeHash(peerChallenge, authChallenge, userName), MAGIC2);
		return "S=" + Util.toHexString(d).toUpperCase();
	}

	private static byte[] desKey(byte[] k, int off) {
		byte[] key = new byte[8];
		key[0] = k[off];
		for (int i = 1; i < 7; i++)
			key[i] = (byte) (((k[off + i - 1] & 0xff) << (8 - i)) | ((k[off + i] & 0xff) >>> i));
		key[7] = (byte) (k[off + 6] << 1);
		for (int i = 0; i < 8; i++)
			key[i] = (byte) (key[i] & 0xfe);
		return key;
	}

	private static byte[] digest(Digest d, byte[]... parts) {
		for (byte[] p : parts)
			d.update(p, 0, p.length);
		byte[] out = new byte[d.getDigestSize()];
		d.doFinal(out, 0);
		return out;
	}
}
