// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.net.InetAddress;

/**
 * Stand-in for the commercial RADIUS library's Accounting-Request (no Maven artifact exists). The
 * server has checked the request's Accounting Request Authenticator (RFC 2866 §3) before the
 * plug-in sees it; setResponseAttributes makes the server answer with an Accounting-Response
 * carrying those attributes.
 */
public class AccountingInfo {

	private final InetAddress source;
	private final AttributeList attributes;
	private AttributeList response;

	AccountingInfo(InetAddress source, AttributeList attributes) {
		this.source = source;
		this.attributes = attributes;
	}

	public AttributeList getRequestAttributes() {
		return attributes;
	}

	public String getUserName() {
		return attributes.getStringAttribute(1);
	}

	public InetAddress getSourceAddress() {
		return source;
	}

	public void setResponseAttributes(AttributeList list) {
		response = list;
	}

	AttributeList getResponse() {
		return response;
	}
}
