package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's log base class (no Maven artifact exists). The
 * server opens its logs before the first packet and closes them when it stops.
 */
public abstract class LogImpl {

	public abstract void write(String line);

	public void write(String idString, String line) {
		write(idString + ": " + line);
	}

	public void open() {
	}

	public void close() {
	}
}
