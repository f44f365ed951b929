// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's EAP exception of the same name (no Maven artifact
 * exists): an EAP conversation that cannot go on.
 */
public class EAPException extends Exception {

	public EAPException(String msg) {
		super(msg);
	}
}
