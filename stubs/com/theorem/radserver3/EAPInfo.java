// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's EAP view of an Access-Request (no Maven artifact
 * exists): the EAP packet joined from the EAP-Message attributes (RFC 3579 §3.1).
 */
public class EAPInfo {

	private final AuthInfo auth;
	private final EAPPacket packet;

	EAPInfo(AuthInfo auth, byte[] eap) {
		this.auth = auth;
		this.packet = new EAPPacket(eap);
	}

	/**
	 * Answers EAP-Start (an empty EAP-Message, RFC 3579 §2.1) and an empty Identity response with
	 * an EAP-Request/Identity in an Access-Challenge, plus the given attributes (may be null), and
	 * returns true; any other packet is left to the caller.
	 */
	public boolean handleStartPacket(AttributeList extra) {
		boolean start = packet.getCode() == 0;
		boolean emptyIdentity = packet.getCode() == EAPPacket.RESPONSE && packet.getType() == 1 && packet.getData().length == 0;
		if (!start && !emptyIdentity)
			return false;
		AttributeList l = new AttributeList();
		if (extra != null)
			l.attrs.addAll(extra.attrs);
		l.addAttribute(79, EAPPacket.build(EAPPacket.REQUEST, start ? 0 : packet.getPacketIdentifier() + 1, 1, new byte[0]));
		auth.setResponseAttributes(l);
		auth.setAccessChallenge();
		return true;
	}

	public EAPPacket getPacket() {
		return packet;
	}
}
