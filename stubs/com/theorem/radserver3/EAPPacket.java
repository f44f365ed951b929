// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.util.Arrays;

/**
 * Stand-in for the commercial RADIUS library's EAP packet (no Maven artifact exists): an EAP
 * packet of RFC 3748 §4, code, identifier, length, type and type-data, as carried in EAP-Message
 * attributes (RFC 3579).
 */
public class EAPPacket {

	public static final int REQUEST = 1, RESPONSE = 2, SUCCESS = 3, FAILURE = 4;

	private final byte[] raw;

	public EAPPacket() {
		this(new byte[0]);
	}

	public EAPPacket(byte[] raw) {
		this.raw = raw;
	}

	/** An EAP packet; type -1 makes a Success or Failure without type. */
	public static byte[] build(int code, int identifier, int type, byte[] data) {
		int len = type < 0 ? 4 : 5 + data.length;
		byte[] p = new byte[len];
		p[0] = (byte) code;
		p[1] = (byte) identifier;
		p[2] = (byte) (len >>> 8);
		p[3] = (byte) len;
		if (type >= 0) {
			p[4] = (byte) type;
			System.arraycopy(data, 0, p, 5, data.length);
		}
		return p;
	}

	public int getCode() {
		return raw.length > 0 ? raw[0] & 0xff : 0;
	}

	public int getPacketIdentifier() {
		return raw.length > 1 ? raw[1] & 0xff : 0;
	}

	public int getType() {
		return raw.length > 4 ? raw[4] & 0xff : 0;
	}

	/** The type-data, after the type octet. */
	public byte[] getData() {
		return raw.length > 5 ? Arrays.copyOfRange(raw, 5, raw.length) : new byte[0];
	}

	public String getTypeName() {
		return getTypeName(getType());
	}

	public String getTypeName(int type) {
		switch (type) {
		case 1: return "Identity";
		case 2: return "Notification";
		case 3: return "Nak";
		case 4: return "MD5-Challenge";
		case 5: return "One-Time Password";
		case 6: return "Generic Token Card";
		case 13: return "EAP-TLS";
		case 17: return "LEAP";
		case 21: return "EAP-TTLS";
		case 25: return "PEAP";
		case 26: return "EAP-MSCHAP-V2";
		default: return "Unknown EAP type " + type;
		}
	}

	/** An EAP-Failure in an EAP-Message, with a Message-Authenticator (RFC 3579 §3.2). */
	public AttributeList createFailure(int identifier) {
		AttributeList l = new AttributeList();
		l.addAttribute(79, build(FAILURE, identifier, -1, null));
		l.addAttribute(80);
		return l;
	}
}
