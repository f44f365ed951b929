// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.PacketCodecException;

import com.theorem.radserver3.dictionary.DefaultDictionary;
import com.theorem.radserver3.module.LEAPCLIENT;
import com.theorem.radserver3.module.RADIUSModuleException;
import com.theorem.radserver3.radutil.MSCHAP;

/**
 * Stand-in for the commercial RADIUS library's client (no Maven artifact exists): sends
 * Access-Requests to one server with one shared secret and waits for the answer (RFC 2865).
 * Framing, the Request and Response Authenticators and Message-Authenticator are aaa4j's
 * PacketCodec; User-Password hiding its UserPasswordDataFilter.
 */
public class RADIUSClient {

	private final InetAddress server;
	private final int port;
	private final byte[] secret;
	private final DatagramSocket socket;
	private int identifier = Packets.random(1)[0] & 0xff;
	private byte[] requestAuthenticator;
	private AttributeList reply = new AttributeList();
	private boolean debug = false;

	public RADIUSClient(String host, int port, String secret, int timeout) throws SocketException, UnknownHostException {
		this.server = InetAddress.getByName(host);
		this.port = port;
		this.secret = secret.getBytes(StandardCharsets.UTF_8);
		this.socket = new DatagramSocket();
		socket.setSoTimeout(timeout);
	}

	public RADIUSClient(String host, int port, String secret) throws SocketException, UnknownHostException {
		this(host, port, secret, 5000);
	}

	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Forgets the last answer. */
	public void reset() {
		reply = new AttributeList();
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** Attributes are handled by number, so a dictionary adds nothing here. */
	public void addDictionary(DefaultDictionary dictionary) {
	}

	public Object getModuleInstance(String name, RADIUSClient rc) throws RADIUSModuleException {
		if ("LEAPCLIENT".equals(name))
			return new LEAPCLIENT(rc);
		throw new RADIUSModuleException("No RADIUS client module " + name);
	}

	/**
	 * An Access-Request with User-Name, the hidden User-Password and the extra attributes (a
	 * Message-Authenticator among them is filled in). Returns the answer's code, 0 for an answer
	 * whose authenticators do not check.
	 */
	public int authenticate(String user, String password, AttributeList extra) throws IOException {
		AttributeList l = new AttributeList();
		l.addAttribute(1, user);
		l.attrs.addAll(extra.attrs);
		return send(l, getBytes(password));
	}

	/** An Access-Request with the given attributes only. */
	public int authenticate(AttributeList list) throws IOException {
		return send(list, null);
	}

	/** The attributes of the last answer. */
	public AttributeList getAttributes() {
		return reply;
	}

	/** The Request Authenticator of the last request (the key for values hidden in its answer). */
	public byte[] getRequestAuthenticator() {
		return requestAuthenticator;
	}

	public byte[] getSecret() {
		return secret;
	}

	/**
	 * Adds an MS-CHAP v2 exchange (RFC 2759, RFC 2548): MS-CHAP-Challenge (311/11) with a fresh
	 * authenticator challenge and MS-CHAP2-Response (311/25) with a fresh peer challenge and the
	 * NT-Response for the user and password.
	 */
	public void createMSCHAP2(byte[] user, byte[] password, AttributeList list) throws RADIUSException {
		if (user == null || password == null)
			throw new RADIUSException("MS-CHAP2 needs a user name and a password.");
		byte[] authChallenge = Packets.random(16);
		byte[] peerChallenge = Packets.random(16);
		byte[] response = new byte[50];
		response[0] = (byte) identifier;
		System.arraycopy(peerChallenge, 0, response, 2, 16);
		System.arraycopy(MSCHAP.generateNTResponse(authChallenge, peerChallenge, user, password), 0, response, 26, 24);
		VendorSpecific challenge = new VendorSpecific(311);
		challenge.addAttribute(11, authChallenge);
		VendorSpecific resp = new VendorSpecific(311);
		resp.addAttribute(25, response);
		list.addAttribute(challenge.getAttribute());
		list.addAttribute(resp.getAttribute());
	}

	private synchronized int send(AttributeList list, byte[] password) throws IOException {
		requestAuthenticator = Packets.random(16);
		AttributeList l = new AttributeList();
		l.attrs.addAll(list.attrs);
		if (password != null)
			l.attrs.add(1, new Attribute(2, RADIUSEncrypt.encrypt(password, secret, requestAuthenticator)));
		byte[] out;
		try {
			out = Packets.CODEC.encodeRequest(Packets.packet(1, l), secret, requestAuthenticator);
		} catch (PacketCodecException e) {
			throw new IOException("Can't encode the request: " + e.getMessage());
		}
		identifier = out[1] & 0xff;
		if (debug)
			System.out.println("Sending Access-Request " + identifier + " to " + server.getHostAddress() + ":" + port + "\n" + l);
		socket.send(new DatagramPacket(out, out.length, server, port));
		while (true) {
			DatagramPacket dp = new DatagramPacket(new byte[4096], 4096);
			socket.receive(dp);
			byte[] in = Arrays.copyOf(dp.getData(), dp.getLength());
			if (in.length < 20 || (in[1] & 0xff) != identifier)
				continue;
			try {
				Packet p = Packets.CODEC.decodeResponse(in, secret, requestAuthenticator);
				reply = Packets.attributes(p);
				if (debug)
					System.out.println("Received code " + p.getCode() + "\n" + reply);
				return p.getCode();
			} catch (PacketCodecException e) {
				reply = new AttributeList();
				if (debug)
					System.out.println("Bad answer: " + e.getMessage());
				return 0;
			}
		}
	}
}
