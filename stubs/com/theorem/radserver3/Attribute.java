// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's attribute (no Maven artifact exists): one RADIUS
 * attribute as it goes on the wire, a type and its value octets.
 */
public class Attribute {

	final int type;
	final byte[] value;

	Attribute(int type, byte[] value) {
		this.type = type;
		this.value = value;
	}
}
