// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.theorem.radserver3.radutil.Util;

/**
 * Stand-in for the commercial RADIUS library's attribute list (no Maven artifact exists): the
 * attributes of a request or an answer, in order, with the typed adders and getters the callers
 * use (RFC 2865 §5 data types). Getters return the first attribute of the type, or null.
 */
public class AttributeList {

	private static final int MAX_VALUE = 253;

	final List<Attribute> attrs = new ArrayList<>();

	public AttributeList() {
	}

	/** A copy of another list. */
	public AttributeList(AttributeList other) {
		attrs.addAll(other.attrs);
	}

	public void clearAttributes() {
		attrs.clear();
	}

	/** An attribute whose value is filled in later: Message-Authenticator (80) gets its 16 octets. */
	public void addAttribute(int type) {
		attrs.add(new Attribute(type, new byte[type == 80 ? 16 : 0]));
	}

	public void addAttribute(int type, InetAddress address) {
		attrs.add(new Attribute(type, address.getAddress()));
	}

	/** EAP-Message (79) values longer than one attribute are split, RFC 3579 §3.1. */
	public void addAttribute(int type, byte[] value) {
		if (type == 79 && value.length > MAX_VALUE) {
			for (int i = 0; i < value.length; i += MAX_VALUE)
				attrs.add(new Attribute(type, Arrays.copyOfRange(value, i, Math.min(value.length, i + MAX_VALUE))));
		} else {
			attrs.add(new Attribute(type, value));
		}
	}

	public void addAttribute(int type, int value) {
		attrs.add(new Attribute(type, new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value }));
	}

	public void addAttribute(int type, String value) {
		attrs.add(new Attribute(type, value.getBytes(StandardCharsets.UTF_8)));
	}

	public void addAttribute(int type, Date value) {
		addAttribute(type, (int) (value.getTime() / 1000));
	}

	public void addAttribute(Attribute a) {
		attrs.add(a);
	}

	public byte[] getBinaryAttribute(int type) {
		for (Attribute a : attrs) {
			if (a.type == type)
				return a.value;
		}
		return null;
	}

	public String getStringAttribute(int type) {
		byte[] v = getBinaryAttribute(type);
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	public InetAddress getIPAttribute(int type) {
		byte[] v = getBinaryAttribute(type);
		try {
			return v == null ? null : InetAddress.getByAddress(v);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public boolean exists(int type) {
		return getBinaryAttribute(type) != null;
	}

	/** Every Vendor-Specific attribute of the vendor. */
	public VendorSpecific[] getVendorSpecific(int vendorId) {
		List<VendorSpecific> l = new ArrayList<>();
		for (Attribute a : attrs) {
			if (a.type == 26 && VendorSpecific.vendorIdOf(a.value) == vendorId)
				l.add(new VendorSpecific(a));
		}
		return l.toArray(new VendorSpecific[0]);
	}

	/** Each sub-attribute of the vendor and type, as a Vendor-Specific attribute of its own. */
	public Attribute[] getVendorSpecific(int vendorId, int vendorType) {
		List<Attribute> l = new ArrayList<>();
		for (VendorSpecific vs : getVendorSpecific(vendorId)) {
			byte[] v = vs.getSubAttribute(vendorType);
			if (v != null) {
				VendorSpecific one = new VendorSpecific(vendorId);
				one.addAttribute(vendorType, v);
				l.add(one.getAttribute());
			}
		}
		return l.toArray(new Attribute[0]);
	}

	public void mergeAttributes(Attribute[] list) {
		attrs.addAll(Arrays.asList(list));
	}

	/** The values of all attributes of the type joined, as EAP-Message is carried; null if none. */
	byte[] joined(int type) {
		byte[] out = null;
		for (Attribute a : attrs) {
			if (a.type == type) {
				byte[] b = out == null ? new byte[0] : out;
				out = Arrays.copyOf(b, b.length + a.value.length);
				System.arraycopy(a.value, 0, out, b.length, a.value.length);
			}
		}
		return out;
	}

	/** Raw attributes of a packet, read without any secret (framing only). */
	static AttributeList parse(byte[] packet, int length) {
		AttributeList l = new AttributeList();
		for (int i = 20; i + 2 <= length && (packet[i + 1] & 0xff) >= 2 && i + (packet[i + 1] & 0xff) <= length; i += packet[i + 1] & 0xff)
			l.attrs.add(new Attribute(packet[i] & 0xff, Arrays.copyOfRange(packet, i + 2, i + (packet[i + 1] & 0xff))));
		return l;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Attribute a : attrs) {
			sb.append(name(a.type)).append(" = ");
			switch (AttributeDataType.getDataType(a.type)) {
			case AttributeDataType.IPADDR:
			case AttributeDataType.IPV6ADDR:
				try {
					sb.append(InetAddress.getByAddress(a.value).getHostAddress());
				} catch (UnknownHostException e) {
					sb.append("0x").append(Util.toHexString(a.value));
				}
				break;
			case AttributeDataType.INTEGER:
			case AttributeDataType.DATE:
				sb.append(a.value.length == 4 ? Integer.toUnsignedString(((a.value[0] & 0xff) << 24) | ((a.value[1] & 0xff) << 16)
						| ((a.value[2] & 0xff) << 8) | (a.value[3] & 0xff)) : "0x" + Util.toHexString(a.value));
				break;
			case AttributeDataType.STRING:
				sb.append('"').append(new String(a.value, StandardCharsets.UTF_8)).append('"');
				break;
			default:
				sb.append("0x").append(Util.toHexString(a.value));
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static String name(int type) {
		switch (type) {
		case 1: return "User-Name";
		case 2: return "User-Password";
		case 3: return "CHAP-Password";
		case 4: return "NAS-IP-Address";
		case 5: return "NAS-Port";
		case 18: return "Reply-Message";
		case 24: return "State";
		case 25: return "Class";
		case 26: return "Vendor-Specific";
		case 32: return "NAS-Identifier";
		case 60: return "CHAP-Challenge";
		case 79: return "EAP-Message";
		case 80: return "Message-Authenticator";
		default: return "Attribute-" + type;
		}
	}
}
