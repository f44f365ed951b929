// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's log base class (no Maven artifact exists). The
 * logs are opened before they are handed to the server, which closes them when it stops.
 */
public abstract class LogImpl {

	public abstract void write(String line);

	public void open() {
	}

	public void close() {
	}
}
