// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's exception of the same name (no Maven artifact
 * exists): thrown by an access plug-in, the server then answers Access-Reject with the attributes
 * set here.
 */
public class AccessRejectException extends Exception {

	private AttributeList attributes = new AttributeList();

	public AccessRejectException(String msg) {
		super(msg);
	}

	public void setAttributes(AttributeList attributes) {
		this.attributes = attributes;
	}

	public AttributeList getAttributes() {
		return attributes;
	}
}
