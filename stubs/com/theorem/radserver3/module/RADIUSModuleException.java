// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3.module;

/**
 * Stand-in for the commercial RADIUS library's module exception (no Maven artifact exists): no
 * client module of that name.
 */
public class RADIUSModuleException extends Exception {

	public RADIUSModuleException(String msg) {
		super(msg);
	}
}
