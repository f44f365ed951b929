// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.net.InetAddress;

/**
 * Stand-in for the commercial RADIUS library's NAS entry (no Maven artifact exists): a RADIUS
 * client known by its address, with the shared secret its packets are checked with.
 */
public class NAS {

	private final InetAddress address;
	private final String secret;

	public NAS(InetAddress addr, String id, String secret) {
		this.address = addr;
		this.secret = secret;
	}

	public InetAddress getAddress() {
		return address;
	}

	public String getSecret() {
		return secret;
	}
}
