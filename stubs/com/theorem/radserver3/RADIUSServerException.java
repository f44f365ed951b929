// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS server library's exception of the same name (no Maven
 * artifact exists): thrown when the server cannot be created, started or stopped.
 */
public class RADIUSServerException extends Exception {

	public RADIUSServerException(String msg) {
		super(msg);
	}
}
