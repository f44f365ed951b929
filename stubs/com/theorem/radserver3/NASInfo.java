// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.net.InetAddress;

/**
 * Stand-in for the commercial RADIUS library's unknown-NAS request (no Maven artifact exists): the
 * packet from an address not in the NAS table, handed to the NASCallBack.
 */
public class NASInfo {

	private final RADIUSServer server;
	private final InetAddress source;
	private final AttributeList attributes;

	NASInfo(RADIUSServer server, InetAddress source, AttributeList attributes) {
		this.server = server;
		this.source = source;
		this.attributes = attributes;
	}

	public InetAddress getSourceAddress() {
		return source;
	}

	public AttributeList getRequestAttributeList() {
		return attributes;
	}

	/** Adds the NAS to the server's table, keyed by its address. */
	public void addNAS(NAS nas) {
		server.addNAS(nas);
	}
}
