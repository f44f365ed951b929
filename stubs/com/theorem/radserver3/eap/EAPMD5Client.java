// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3.eap;

import java.io.IOException;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.EAPException;
import com.theorem.radserver3.EAPPacket;
import com.theorem.radserver3.RADIUSClient;

/**
 * Stand-in for the commercial RADIUS library's EAP-MD5 client (no Maven artifact exists): the peer
 * side of EAP MD5-Challenge (RFC 3748 §5.4) over RADIUS (RFC 3579), identity, challenge, response,
 * each request carrying the State of the last answer and a Message-Authenticator.
 */
public class EAPMD5Client {

	private static final int ROUNDS = 5;

	private final RADIUSClient rc;
	private final AttributeList attributes;

	/** The attributes go with every request; their User-Name is the EAP identity. */
	public EAPMD5Client(RADIUSClient rc, AttributeList attributes) {
		this.rc = rc;
		this.attributes = attributes;
	}

	/** True on Access-Accept, false on Access-Reject. */
	public boolean authenticate(byte[] password) throws EAPException {
		String identity = attributes.getStringAttribute(1);
		if (identity == null)
			throw new EAPException("EAP-MD5 needs a User-Name.");
		byte[] eap = EAPPacket.build(EAPPacket.RESPONSE, 0, 1, RADIUSClient.getBytes(identity));
		byte[] state = null;
		try {
			for (int round = 0; round < ROUNDS; round++) {
				AttributeList l = new AttributeList(attributes);
				if (state != null)
					l.addAttribute(24, state);
				l.addAttribute(79, eap);
				if (!l.exists(80))
					l.addAttribute(80);
				int code = rc.authenticate(l);
				if (code == 2)
					return true;
				if (code == 3)
					return false;
				AttributeList answer = rc.getAttributes();
				byte[] in = answer.getBinaryAttribute(79);
				if (code != 11 || in == null)
					throw new EAPException("Unexpected answer " + code + " to an EAP-MD5 request.");
				EAPPacket req = new EAPPacket(in);
				state = answer.getBinaryAttribute(24);
				byte[] data = req.getData();
				if (req.getType() == 1) {
					eap = EAPPacket.build(EAPPacket.RESPONSE, req.getPacketIdentifier(), 1, RADIUSClient.getBytes(identity));
				} else if (req.getType() == 4 && data.length >= 17) {
					byte[] challenge = java.util.Arrays.copyOfRange(data, 1, 1 + (data[0] & 0xff));
					byte[] value = new byte[17];
					value[0] = 16;
					System.arraycopy(EAPMD5Auth.response(req.getPacketIdentifier(), password, challenge), 0, value, 1, 16);
					eap = EAPPacket.build(EAPPacket.RESPONSE, req.getPacketIdentifier(), 4, value);
				} else {
					eap = EAPPacket.build(EAPPacket.RESPONSE, req.getPacketIdentifier(), 3, new byte[] { 4 });
				}
			}
		} catch (IOException e) {
			throw new EAPException("RADIUS exchange failed: " + e.getMessage());
		}
		throw new EAPException("EAP-MD5 did not finish in " + ROUNDS + " rounds.");
	}
}
