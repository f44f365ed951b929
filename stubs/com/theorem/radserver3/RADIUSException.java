// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's client-side exception of the same name (no Maven
 * artifact exists): thrown when a request cannot be built.
 */
public class RADIUSException extends Exception {

	public RADIUSException(String msg) {
		super(msg);
	}
}
