// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3.module;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.AuthInfo;
import com.theorem.radserver3.EAPException;
import com.theorem.radserver3.EAPInfo;
import com.theorem.radserver3.EAPPacket;
import com.theorem.radserver3.RADIUSEncrypt;
import com.theorem.radserver3.VendorSpecific;
import com.theorem.radserver3.radutil.MSCHAP;

/**
 * Stand-in for the commercial RADIUS library's LEAP module (no Maven artifact exists): the server
 * side of Cisco LEAP (EAP type 17) over RADIUS, one instance per exchange. State 1: the identity
 * gets an 8-octet peer challenge. State 2: the peer's 24-octet response (the MS-CHAP challenge
 * response under the NT password hash, RFC 2433) gets an EAP-Success in an Access-Challenge; then
 * the peer's 8-octet challenge gets the response under the hash of that hash in an Access-Accept
 * with the session key in a Cisco-AVPair "leap:session-key=" (hidden as in RFC 2868 §3.5).
 * State 3: done.
 */
public class LEAP {

	private static final int LEAP_TYPE = 17, VERSION = 1;
	private static final SecureRandom random = new SecureRandom();

	private int state = 1;
	private AuthInfo auth;
	private String user;
	private byte[] password;
	private byte[] peerChallenge;
	private byte[] peerResponse;

	/** The request now being answered. */
	public void attach(AuthInfo auth) {
		this.auth = auth;
	}

	public int getState() {
		return state;
	}

	/** Answers the request in the list with an EAP-Failure (an unknown identity); the answer stays a reject. */
	public void createIdentityFailure(AttributeList request, String user) throws EAPException {
		byte[] eap = request.getBinaryAttribute(79);
		if (eap == null)
			throw new EAPException("No EAP-Message for LEAP user " + user);
		auth.setResponseAttributes(new EAPPacket().createFailure(new EAPPacket(eap).getPacketIdentifier()));
	}

	public void setParameters(String user, String domain, byte[] password) throws EAPException {
		if (user == null || password == null)
			throw new EAPException("LEAP needs a user and a password.");
		this.user = user;
		this.password = password;
	}

	public void process(AuthInfo auth) throws EAPException {
		EAPInfo eapi = auth.getEAP();
		if (eapi == null)
			throw new EAPException("No EAP-Message in a LEAP exchange.");
		EAPPacket p = eapi.getPacket();
		byte[] data = p.getData();
		AttributeList out = new AttributeList();
		if (state == 1) {
			if (p.getCode() != EAPPacket.RESPONSE || p.getType() != 1 || password == null)
				throw new EAPException("LEAP expects an identity first.");
			peerChallenge = new byte[8];
			random.nextBytes(peerChallenge);
			out.addAttribute(79, EAPPacket.build(EAPPacket.REQUEST, p.getPacketIdentifier() + 1, LEAP_TYPE, leapData(peerChallenge, user)));
			auth.setResponseAttributes(out);
			auth.setAccessChallenge();
			state = 2;
		} else if (state == 2 && peerResponse == null) {
			if (p.getCode() != EAPPacket.RESPONSE || p.getType() != LEAP_TYPE || data.length < 27 || data[2] != 24)
				throw new EAPException("LEAP expects the peer response.");
			byte[] response = Arrays.copyOfRange(data, 3, 27);
			if (!MessageDigest.isEqual(MSCHAP.challengeResponse(peerChallenge, MSCHAP.ntPasswordHash(password)), response))
				throw new EAPException("LEAP peer response does not match.");
			peerResponse = response;
			out.addAttribute(79, EAPPacket.build(EAPPacket.SUCCESS, p.getPacketIdentifier(), -1, null));
			auth.setResponseAttributes(out);
			auth.setAccessChallenge();
		} else if (state == 2) {
			if (p.getCode() != EAPPacket.REQUEST || p.getType() != LEAP_TYPE || data.length < 11 || data[2] != 8)
				throw new EAPException("LEAP expects the access point challenge.");
			byte[] apChallenge = Arrays.copyOfRange(data, 3, 11);
			byte[] hashHash = MSCHAP.hashNtPasswordHash(MSCHAP.ntPasswordHash(password));
			byte[] apResponse = MSCHAP.challengeResponse(apChallenge, hashHash);
			out.addAttribute(79, EAPPacket.build(EAPPacket.RESPONSE, p.getPacketIdentifier(), LEAP_TYPE, leapData(apResponse, user)));
			byte[] key = sessionKey(hashHash, apChallenge, apResponse, peerChallenge, peerResponse);
			byte[] name = "leap:session-key=".getBytes(StandardCharsets.US_ASCII);
			byte[] hidden = RADIUSEncrypt.saltEncrypt(key, auth.getSecret(), auth.getAuthenticator());
			byte[] avpair = Arrays.copyOf(name, name.length + hidden.length);
			System.arraycopy(hidden, 0, avpair, name.length, hidden.length);
			VendorSpecific cisco = new VendorSpecific(9);
			cisco.addAttribute(1, avpair);
			out.addAttribute(cisco.getAttribute());
			auth.setResponseAttributes(out);
			auth.setAccessAccept();
			state = 3;
		} else {
			throw new EAPException("LEAP exchange already finished.");
		}
	}

	/** LEAP type-data: version, unused, count, the challenge or response, the user name. */
	static byte[] leapData(byte[] value, String user) {
		byte[] name = user.getBytes(StandardCharsets.UTF_8);
		byte[] d = new byte[3 + value.length + name.length];
		d[0] = VERSION;
		d[2] = (byte) value.length;
		System.arraycopy(value, 0, d, 3, value.length);
		System.arraycopy(name, 0, d, 3 + value.length, name.length);
		return d;
	}

	/** MD5 of the hash of the NT password hash and the four challenges and responses. */
	static byte[] sessionKey(byte[] hashHash, byte[] apChallenge, byte[] apResponse, byte[] peerChallenge, byte[] peerResponse) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (byte[] b : new byte[][] { hashHash, apChallenge, apResponse, peerChallenge, peerResponse })
				md5.update(b);
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
