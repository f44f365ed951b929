// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.util.ArrayList;
import java.util.List;

import org.aaa4j.radius.core.attribute.AttributeType;
import org.aaa4j.radius.core.attribute.RawAttribute;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.dictionary.AttributeDefinition;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.PacketDefinition;
import org.aaa4j.radius.core.dictionary.TlvDefinition;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.PacketCodec;
import org.aaa4j.radius.core.util.SecureRandomProvider;

/**
 * Part of the stand-in for the commercial RADIUS library (no Maven artifact exists): the bridge to
 * aaa4j's packet codec, which frames packets, makes and checks the Request and Response
 * Authenticators and fills and checks Message-Authenticator. Attributes cross it raw, so the
 * stand-in's AttributeList sees the octets as they were on the wire.
 */
final class Packets {

	/** A dictionary that knows no attribute: every attribute is decoded and encoded raw. */
	static final Dictionary DICTIONARY = new Dictionary() {
		public PacketDefinition getPacketDefinition(int code) {
			return null;
		}

		public AttributeDefinition<?, ?> getAttributeDefinition(AttributeType type) {
			return null;
		}

		public AttributeDefinition<?, ?> getAttributeDefinition(String name) {
			return null;
		}

		public Integer getNumericAttributeValue(AttributeType type, String value) {
			return null;
		}

		public TlvDefinition getTlvDefinition(AttributeType type) {
			return null;
		}
	};

	static final SecureRandomProvider RANDOM = new SecureRandomProvider();

	static final PacketCodec CODEC = new PacketCodec(DICTIONARY, RANDOM);

	private Packets() {
	}

	static Packet packet(int code, AttributeList list) {
		List<org.aaa4j.radius.core.attribute.Attribute<?>> raw = new ArrayList<>();
		for (Attribute a : list.attrs)
			raw.add(new RawAttribute(a.type, a.value));
		return new Packet(code, raw);
	}

	static AttributeList attributes(Packet p) {
		AttributeList list = new AttributeList();
		for (org.aaa4j.radius.core.attribute.Attribute<?> a : p.getAttributes())
			list.attrs.add(new Attribute(a.getType().head(), ((StringData) a.getData()).getValue()));
		return list;
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
