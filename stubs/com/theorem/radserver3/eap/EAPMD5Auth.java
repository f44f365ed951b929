// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3.eap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.AuthInfo;
import com.theorem.radserver3.EAPPacket;

/**
 * Stand-in for the commercial RADIUS library's EAP-MD5 authenticator (no Maven artifact exists):
 * the server side of EAP MD5-Challenge, RFC 3748 §5.4, over RADIUS (RFC 3579).
 */
public class EAPMD5Auth {

	private static final int MD5_CHALLENGE = 4, NAK = 3, IDENTITY = 1;
	private static final SecureRandom random = new SecureRandom();

	private final AuthInfo auth;
	private final EAPPacket packet;

	public EAPMD5Auth(AuthInfo auth, EAPPacket packet) {
		this.auth = auth;
		this.packet = packet;
	}

	/**
	 * An Identity response gets an MD5-Challenge in an Access-Challenge; an MD5 response is checked
	 * against MD5(identifier, password, challenge) and gets an EAP-Success in an Access-Accept.
	 * Either way rList becomes the answer's list and true is returned; a wrong response, a null
	 * password, a Nak or a response with no challenge behind it returns false.
	 */
	public boolean MD5(byte[] password, AttributeList rList) {
		if (packet.getCode() != EAPPacket.RESPONSE)
			return false;
		if (packet.getType() == IDENTITY) {
			byte[] challenge = new byte[16];
			random.nextBytes(challenge);
			int id = (packet.getPacketIdentifier() + 1) & 0xff;
			byte[] data = new byte[17];
			data[0] = 16;
			System.arraycopy(challenge, 0, data, 1, 16);
			auth.setStateObject(new EAPMD5State(challenge, id));
			rList.addAttribute(79, EAPPacket.build(EAPPacket.REQUEST, id, MD5_CHALLENGE, data));
			auth.setResponseAttributes(rList);
			auth.setAccessChallenge();
			return true;
		}
		Object st = auth.getStateObject();
		if (packet.getType() != MD5_CHALLENGE || !(st instanceof EAPMD5State) || password == null)
			return false;
		EAPMD5State state = (EAPMD5State) st;
		byte[] data = packet.getData();
		if (packet.getPacketIdentifier() != state.identifier || data.length < 17 || data[0] != 16)
			return false;
		if (!MessageDigest.isEqual(response(state.identifier, password, state.challenge), Arrays.copyOfRange(data, 1, 17)))
			return false;
		rList.addAttribute(79, EAPPacket.build(EAPPacket.SUCCESS, state.identifier, -1, null));
		auth.setResponseAttributes(rList);
		auth.setAccessAccept();
		return true;
	}

	/** The EAP types a Nak asks for, or null when the packet is no Nak. */
	public Object getNAK() {
		return packet.getType() == NAK ? packet.getData() : null;
	}

	/** MD5(identifier, password, challenge): the CHAP response of RFC 1994, which EAP-MD5 reuses. */
	public static byte[] response(int identifier, byte[] password, byte[] challenge) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update((byte) identifier);
			md5.update(password);
			md5.update(challenge);
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
