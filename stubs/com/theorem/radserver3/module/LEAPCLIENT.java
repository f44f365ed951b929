// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3.module;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.EAPException;
import com.theorem.radserver3.EAPPacket;
import com.theorem.radserver3.RADIUSClient;
import com.theorem.radserver3.RADIUSEncrypt;
import com.theorem.radserver3.VendorSpecific;
import com.theorem.radserver3.radutil.MSCHAP;

/**
 * Stand-in for the commercial RADIUS library's LEAP client module (no Maven artifact exists): the
 * peer side of the exchange LEAP describes, in three RADIUS round trips: identity, the response
 * to the server's challenge, the own challenge whose answer and session key are checked.
 */
public class LEAPCLIENT {

	private static final int LEAP_TYPE = 17;
	private static final SecureRandom random = new SecureRandom();

	private final RADIUSClient rc;
	private String userName;
	private String identity;
	private byte[] password;
	private AttributeList common = new AttributeList();
	private byte[] sessionKey;

	public LEAPCLIENT(RADIUSClient rc) {
		this.rc = rc;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setLEAPIdentity(String identity) {
		this.identity = identity;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}

	public void setCommonAttributes(AttributeList common) {
		this.common = common;
	}

	/** The session key the server sent, once authenticate() returned true. */
	public byte[] getSessionKey() {
		return sessionKey;
	}

	public boolean authenticate() throws EAPException {
		if (userName == null || identity == null || password == null)
			throw new EAPException("LEAP needs a user name, an identity and a password.");
		try {
			int code = send(null, EAPPacket.build(EAPPacket.RESPONSE, 1, 1, identity.getBytes(StandardCharsets.UTF_8)));
			EAPPacket req = answer(code, 11, EAPPacket.REQUEST);
			if (req == null)
				return false;
			byte[] data = req.getData();
			if (data.length < 11 || data[2] != 8)
				throw new EAPException("Malformed LEAP challenge.");
			byte[] peerChallenge = Arrays.copyOfRange(data, 3, 11);
			byte[] peerResponse = MSCHAP.challengeResponse(peerChallenge, MSCHAP.ntPasswordHash(password));
			byte[] state = rc.getAttributes().getBinaryAttribute(24);

			code = send(state, EAPPacket.build(EAPPacket.RESPONSE, req.getPacketIdentifier(), LEAP_TYPE, LEAP.leapData(peerResponse, identity)));
			byte[] in = rc.getAttributes().getBinaryAttribute(79);
			if (code != 11 || in == null || new EAPPacket(in).getCode() != EAPPacket.SUCCESS)
				return false;
			state = rc.getAttributes().getBinaryAttribute(24);

			byte[] apChallenge = new byte[8];
			random.nextBytes(apChallenge);
			code = send(state, EAPPacket.build(EAPPacket.REQUEST, new EAPPacket(in).getPacketIdentifier() + 1, LEAP_TYPE, LEAP.leapData(apChallenge, identity)));
			EAPPacket resp = answer(code, 2, EAPPacket.RESPONSE);
			if (resp == null)
				return false;
			data = resp.getData();
			byte[] hashHash = MSCHAP.hashNtPasswordHash(MSCHAP.ntPasswordHash(password));
			byte[] apResponse = MSCHAP.challengeResponse(apChallenge, hashHash);
			if (data.length < 27 || !MessageDigest.isEqual(apResponse, Arrays.copyOfRange(data, 3, 27)))
				return false;
			byte[] key = null;
			byte[] name = "leap:session-key=".getBytes(StandardCharsets.US_ASCII);
			for (VendorSpecific vs : rc.getAttributes().getVendorSpecific(9)) {
				byte[] v = vs.getSubAttribute(1);
				if (v != null && v.length > name.length && Arrays.equals(Arrays.copyOf(v, name.length), name))
					key = RADIUSEncrypt.saltDecrypt(Arrays.copyOfRange(v, name.length, v.length), rc.getSecret(), rc.getRequestAuthenticator());
			}
			if (key == null || !MessageDigest.isEqual(key, LEAP.sessionKey(hashHash, apChallenge, apResponse, peerChallenge, peerResponse)))
				return false;
			sessionKey = key;
			return true;
		} catch (IOException e) {
			throw new EAPException("RADIUS exchange failed: " + e.getMessage());
		}
	}

	private int send(byte[] state, byte[] eap) throws IOException {
		AttributeList l = new AttributeList(common);
		l.addAttribute(1, userName);
		if (state != null)
			l.addAttribute(24, state);
		l.addAttribute(79, eap);
		l.addAttribute(80);
		return rc.authenticate(l);
	}

	/** The LEAP packet of the answer when it has the expected RADIUS and EAP codes, else null. */
	private EAPPacket answer(int code, int expectedCode, int eapCode) {
		byte[] in = rc.getAttributes().getBinaryAttribute(79);
		if (code != expectedCode || in == null)
			return null;
		EAPPacket p = new EAPPacket(in);
		return p.getCode() == eapCode && p.getType() == LEAP_TYPE ? p : null;
	}
}
