// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.theorem.radserver3.eap.EAPMD5Auth;
import com.theorem.radserver3.module.LEAP;
import com.theorem.radserver3.radutil.MSCHAP;

/**
 * Stand-in for the commercial RADIUS library's Access-Request (no Maven artifact exists): the
 * request as the access plug-in sees it, the password checks of PAP (RFC 2865 §5.2), CHAP (RFC
 * 1994, RFC 2865 §5.3), MS-CHAP v1 (RFC 2433, RFC 2548) and MS-CHAP v2 (RFC 2759, RFC 2548), and
 * the answer the plug-in builds. The server sends the answer after authenticate() returns, so
 * attributes added to a list already set still go out.
 */
public class AuthInfo {

	private static final int MICROSOFT = 311;

	private final RADIUSServer server;
	private final NAS nas;
	private final InetAddress source;
	private final byte[] authenticator;
	private final AttributeList in;
	private final byte[] state;
	private Conversation conversation;

	private int responseCode = 3;
	private AttributeList response;
	private final List<AttributeList> appended = new ArrayList<>();

	AuthInfo(RADIUSServer server, NAS nas, InetAddress source, byte[] authenticator, AttributeList in) {
		this.server = server;
		this.nas = nas;
		this.source = source;
		this.authenticator = authenticator;
		this.in = in;
		this.state = in.getBinaryAttribute(24);
		this.conversation = state == null ? null : server.conversation(state);
	}

	public AttributeList getRequestAttributeList() {
		return in;
	}

	public String getUserName() {
		return in.getStringAttribute(1);
	}

	public byte[] getSecret() {
		return nas.getSecret().getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getAuthenticator() {
		return authenticator;
	}

	public InetAddress getSourceAddress() {
		return source;
	}

	/** A first request: it carries no State. */
	public boolean isAccessRequest() {
		return state == null;
	}

	/** An answer to a challenge: it carries a State this server handed out. */
	public boolean isAccessChallengeResponse() {
		return state != null && conversation != null;
	}

	/** 1 for MS-CHAP v1, 2 for MS-CHAP v2, 3 for neither (Microsoft attributes of RFC 2548). */
	public int testForMSCHAP() {
		if (in.getVendorSpecific(MICROSOFT, 11).length > 0) {
			if (in.getVendorSpecific(MICROSOFT, 1).length > 0)
				return 1;
			if (in.getVendorSpecific(MICROSOFT, 25).length > 0)
				return 2;
		}
		return 3;
	}

	/**
	 * CHAP-Password against MD5(ident, password, challenge); the challenge is CHAP-Challenge or the
	 * Request Authenticator. A null password matches nothing.
	 */
	public boolean cmpCHAP(byte[] password) {
		byte[] chap = in.getBinaryAttribute(3);
		if (password == null || chap == null || chap.length != 17)
			return false;
		byte[] challenge = in.getBinaryAttribute(60);
		if (challenge == null)
			challenge = authenticator;
		return MessageDigest.isEqual(EAPMD5Auth.response(chap[0], password, challenge), Arrays.copyOfRange(chap, 1, 17));
	}

	/** The User-Password attribute as sent (hidden). */
	public byte[] getUserPassword() {
		return in.getBinaryAttribute(2);
	}

	public byte[] getDecodedUserPassword() {
		byte[] pw = getUserPassword();
		return pw == null ? null : RADIUSEncrypt.decrypt(pw, getSecret(), authenticator);
	}

	/** The octets up to the first NUL. */
	public byte[] trim(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] == 0)
				return Arrays.copyOf(b, i);
		}
		return b;
	}

	public boolean cmp(byte[] a, byte[] b) {
		return RADIUSEncrypt.cmp(a, b);
	}

	public boolean cmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		return com.theorem.radserver3.radutil.Util.cmp(a, aOff, b, bOff, len);
	}

	/**
	 * MS-CHAP v1: MS-CHAP-Response (311/1) against MS-CHAP-Challenge (311/11), RFC 2433. A null
	 * password matches nothing.
	 */
	public void cmpMSCHAP(byte[] password) throws AccessRejectException, AccessDropException {
		byte[] challenge = vendorValue(11);
		byte[] resp = vendorValue(1);
		if (challenge == null || challenge.length != 8 || resp == null || resp.length != 50)
			throw new AccessDropException("Malformed MS-CHAP attributes.");
		if (password == null)
			throw new AccessRejectException("No password to check the MS-CHAP response with.");
		if (resp[1] != 1)
			throw new AccessRejectException("MS-CHAP LAN Manager responses are not supported.");
		if (!MessageDigest.isEqual(MSCHAP.ntChallengeResponse(challenge, password), Arrays.copyOfRange(resp, 26, 50)))
			throw new AccessRejectException("MS-CHAP response does not match.");
	}

	/**
	 * MS-CHAP v2: MS-CHAP2-Response (311/25) against MS-CHAP-Challenge (311/11), RFC 2759. The
	 * ChallengeHash takes the User-Name as sent, or with alt set, without its DOMAIN\ or @realm
	 * part. On a match MS-CHAP2-Success (311/26) is added to the request list for the plug-in to
	 * copy into its answer. A null password matches nothing.
	 */
	public void cmpMSCHAP(byte[] password, boolean alt) throws AccessRejectException, AccessDropException {
		byte[] challenge = vendorValue(11);
		byte[] resp = vendorValue(25);
		String user = getUserName();
		if (challenge == null || challenge.length != 16 || resp == null || resp.length != 50 || user == null)
			throw new AccessDropException("Malformed MS-CHAP2 attributes.");
		if (password == null)
			throw new AccessRejectException("No password to check the MS-CHAP2 response with.");
		if (alt) {
			user = user.substring(user.lastIndexOf('\\') + 1);
			if (user.indexOf('@') > 0)
				user = user.substring(0, user.indexOf('@'));
		}
		byte[] name = user.getBytes(StandardCharsets.UTF_8);
		byte[] peer = Arrays.copyOfRange(resp, 2, 18);
		byte[] nt = Arrays.copyOfRange(resp, 26, 50);
		if (!MessageDigest.isEqual(MSCHAP.generateNTResponse(challenge, peer, name, password), nt))
			throw new AccessRejectException("MS-CHAP2 response does not match.");
		byte[] s = MSCHAP.authenticatorResponse(password, nt, peer, challenge, name).getBytes(StandardCharsets.US_ASCII);
		byte[] success = new byte[s.length + 1];
		success[0] = resp[0];
		System.arraycopy(s, 0, success, 1, s.length);
		VendorSpecific vs = new VendorSpecific(MICROSOFT);
		vs.addAttribute(26, success);
		in.addAttribute(vs.getAttribute());
	}

	private byte[] vendorValue(int type) {
		for (VendorSpecific vs : in.getVendorSpecific(MICROSOFT)) {
			byte[] v = vs.getSubAttribute(type);
			if (v != null)
				return v;
		}
		return null;
	}

	/** The answer's attributes; the list is kept, so later additions to it go out too. */
	public void setResponseAttributes(AttributeList list) {
		response = list;
	}

	public void appendResponseAttributes(AttributeList list) {
		appended.add(list);
	}

	public void setAccessAccept() {
		responseCode = 2;
	}

	/** The server adds a State (unless the answer has one) and a Message-Authenticator. */
	public void setAccessChallenge() {
		responseCode = 11;
	}

	/** The EAP packet of the request's EAP-Message attributes, or null. */
	public EAPInfo getEAP() {
		byte[] eap = in.joined(79);
		return eap == null ? null : new EAPInfo(this, eap);
	}

	/** What the exchange stored in an earlier round, or null. */
	public Object getStateObject() {
		return conversation().stateObject;
	}

	public void setStateObject(Object o) {
		conversation().stateObject = o;
	}

	/** The exchange's instance of the named module ("LEAP"), created on its first round. */
	public Object getModule(String name, AuthInfo auth) throws RADIUSServerException {
		if (!"LEAP".equals(name))
			throw new RADIUSServerException("No RADIUS module " + name);
		LEAP leap = (LEAP) conversation().modules.computeIfAbsent(name, n -> new LEAP());
		leap.attach(auth);
		return leap;
	}

	private Conversation conversation() {
		if (conversation == null)
			conversation = new Conversation();
		return conversation;
	}

	int getResponseCode() {
		return responseCode;
	}

	/** The answer's attributes; a challenge keeps the exchange under its State, any other answer ends it. */
	AttributeList finish() {
		AttributeList out = new AttributeList();
		if (response != null)
			out.attrs.addAll(response.attrs);
		for (AttributeList l : appended)
			out.attrs.addAll(l.attrs);
		if (responseCode == 11) {
			byte[] st = out.getBinaryAttribute(24);
			if (st == null) {
				st = state != null && conversation != null ? state : Packets.random(16);
				out.addAttribute(24, st);
			}
			server.keep(st, conversation());
			if (state != null && !Arrays.equals(st, state))
				server.end(state);
		} else if (state != null) {
			server.end(state);
		}
		return out;
	}

	void ended() {
		if (state != null)
			server.end(state);
	}
}
