// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the commercial RADIUS library's Vendor-Specific attribute builder (no Maven
 * artifact exists): a Vendor-Specific attribute (26) of one vendor, RFC 2865 §5.26, with its
 * sub-attributes in the vendor-type / vendor-length / value form.
 */
public class VendorSpecific {

	private final int vendorId;
	private final ByteArrayOutputStream subs = new ByteArrayOutputStream();

	public VendorSpecific(int vendorId) {
		this.vendorId = vendorId;
	}

	VendorSpecific(Attribute a) {
		this.vendorId = vendorIdOf(a.value);
		subs.write(a.value, 4, a.value.length - 4);
	}

	public void addAttribute(int type, String value) {
		addAttribute(type, value.getBytes(StandardCharsets.UTF_8));
	}

	public void addAttribute(int type, byte[] value) {
		subs.write(type);
		subs.write(value.length + 2);
		subs.write(value, 0, value.length);
	}

	/** The first sub-attribute of the type, or null. */
	public byte[] getSubAttribute(int type) {
		byte[] b = subs.toByteArray();
		for (int i = 0; i + 2 <= b.length && b[i + 1] >= 2; i += b[i + 1] & 0xff) {
			if ((b[i] & 0xff) == type) {
				byte[] v = new byte[(b[i + 1] & 0xff) - 2];
				System.arraycopy(b, i + 2, v, 0, v.length);
				return v;
			}
		}
		return null;
	}

	public Attribute getAttribute() {
		byte[] s = subs.toByteArray();
		byte[] v = new byte[4 + s.length];
		v[0] = (byte) (vendorId >>> 24);
		v[1] = (byte) (vendorId >>> 16);
		v[2] = (byte) (vendorId >>> 8);
		v[3] = (byte) vendorId;
		System.arraycopy(s, 0, v, 4, s.length);
		return new Attribute(26, v);
	}

	static int vendorIdOf(byte[] v) {
		if (v == null || v.length < 4)
			return -1;
		return ((v[0] & 0xff) << 24) | ((v[1] & 0xff) << 16) | ((v[2] & 0xff) << 8) | (v[3] & 0xff);
	}
}
