// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3.eap;

/**
 * Stand-in for the commercial RADIUS library's EAP-MD5 exchange state (no Maven artifact exists):
 * the challenge sent and the identifier of its EAP-Request.
 */
public class EAPMD5State {

	public byte[] challenge;
	public int identifier;

	public EAPMD5State(byte[] challenge, int identifier) {
		this.challenge = challenge;
		this.identifier = identifier;
	}
}
