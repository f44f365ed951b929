// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's exception of the same name (no Maven artifact
 * exists): thrown by an access plug-in, the server then drops the request without an answer.
 */
public class AccessDropException extends Exception {

	public AccessDropException(String msg) {
		super(msg);
	}
}
