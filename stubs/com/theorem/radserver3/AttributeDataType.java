// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's attribute data-type table (no Maven artifact
 * exists): the data type of each standard attribute of RFC 2865, 2866, 2869 and 3162.
 */
public class AttributeDataType {

	public static final int INTEGER = 1;
	public static final int OCTETS = 2;
	public static final int STRING = 4;
	public static final int DATE = 8;
	public static final int IPADDR = 16;
	public static final int IPV6ADDR = 512;

	public static int getDataType(int attrType) {
		switch (attrType) {
		case 4: case 8: case 9: case 14:
			return IPADDR;
		case 95:
			return IPV6ADDR;
		case 5: case 6: case 7: case 10: case 12: case 13: case 15: case 16: case 27: case 28: case 29:
		case 37: case 38: case 40: case 41: case 42: case 43: case 45: case 46: case 47: case 48:
		case 49: case 51: case 52: case 53: case 61: case 62: case 85:
			return INTEGER;
		case 55:
			return DATE;
		case 2: case 3: case 24: case 25: case 26: case 60: case 79: case 80:
			return OCTETS;
		default:
			return STRING;
		}
	}
}
