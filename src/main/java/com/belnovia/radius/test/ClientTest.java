/*
 * Command-line RADIUS test client that reads a user name and passcode from standard input and
 * sends an Access-Request with NAS-IP-Address and Message-Authenticator. It then prints the
 * outcome and the last reply's attributes. authenticate answers each Access-Challenge by prompting
 * for a reply and calling itself. getAuthClient hands out the one RADIUSClient held in rauth.
 */
package com.belnovia.radius.test;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.RADIUSClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

public class ClientTest {
	private static String radiusServer = "192.168.85.41";
	private static String clientAddress = "192.168.85.41";
	private static String radiusSecret = "secret";
	private String password = "";
	private String name = "";
	private static final int auport = 1812;
	private static final int accport = 1813;
	RADIUSClient rauth = null; // Our RADIUS client;

	public static void main(String[] args) {
		// Three arguments replace the server, client address and secret. No arguments keeps the
		// built-in values. Any other count prints the usage text and exits with status 0.
		if (args.length == 3) {
			radiusServer = args[0];
			clientAddress = args[1];
			radiusSecret = args[2].trim();
		} else if (args.length != 0) {
			System.out.println("USAGE: ClientTest radius_server_ip " +
					"client_ip radius_secret");
			System.exit(0);
		}
		// A char holds 10000, which widens to an int of milliseconds for runTest.
		char timeout = 10000;
		ClientTest client = new ClientTest();
		client.runTest(radiusServer, timeout);
	}

	public void runTest(String server, int timeout) {
		RADIUSClient radiusClient = null;
		String response = null;
		InetAddress address = null;
		AttributeList attributes = new AttributeList();

		try {
			address = InetAddress.getByName(clientAddress);
		} catch (UnknownHostException e) {
			System.err
					.println("Failed to find our own IP address: " + e);
			System.exit(1);
		}
		// The NAS-IP-Address attribute is important.
		attributes.clearAttributes();
		attributes.addAttribute(4, address); // NAS-IP-Address
		attributes.addAttribute(80); // Message-Authenticator

		System.out.print("User: ");
		password = "";
		name = "";

		try {
			int b;
			// Reads bytes up to a newline (byte 10), one char per byte. A carriage return before
			// the newline stays in the string and is removed by trim later, so "alice\r\n" becomes
			// "alice".
			while ((b = System.in.read()) != 10) {
				char ch = (char) b;
				name += ch;
			}

			System.out.print("Passcode: ");
			while ((b = System.in.read()) != 10) {
				char ch = (char) b;
				this.password += ch;
			}
		}
		 catch (Exception s) {
		 System.out.println ("Exception "+s);
		 }
		radiusClient = getAuthClient(timeout);
		authenticate(radiusClient, name.trim(), password.trim(),
				attributes);
		// These are the attributes of the last reply the client received, after any challenge
		// rounds.
		attributes = radiusClient.getAttributes();
		System.out.println(attributes);
		radiusClient = null;
	}

	public RADIUSClient getAuthClient(int timeout) {
		try {
			// The timeout applies only when a new client is built. A reused client is reset and
			// keeps its first timeout, so the 1000 passed for challenges has no effect while rauth
			// is set.
			if (this.rauth == null) {
				rauth = new RADIUSClient(this.radiusServer, auport,
						this.radiusSecret, timeout);
			} else {
				rauth.reset();
			}

			return rauth;
		} catch (SocketException Se) {
			// A socket or host-lookup failure ends the process with status 1.
			System.err.println("Radius failed: " + Se);
			System.exit(1);
		} catch (UnknownHostException Uhe) {
			System.err.println("Radius failed: " + Uhe);
			System.exit(1);
		}
		return null;
	}

	public int authenticate(RADIUSClient radiusClient, String useru,
			String pass, AttributeList attributes) {
		int result = 0;
		try {
			// The returned packet type picks the branch below. attributes is replaced with the
			// reply so the challenge branch can read State (24) and Reply-Message (18).
			result = radiusClient.authenticate(useru, pass, attributes);
			attributes = radiusClient.getAttributes();

			switch (result) {
			case 0:
				System.out.println("Received bad packet");
				break;
			case 2: // Access-Accept
				System.out.println("Access Granted");
				break;
			case 3: // Access-Reject
				 System.out.println("Access Denied");
				break;
			case 11: { // Access-Challenge
				byte statebytes[] = attributes
						.getBinaryAttribute(24); // State

				String response = "";

				System.out.print(attributes
						.getStringAttribute(18)); // Reply-Message

				int b;
				while ((b = System.in.read()) != 10) {
					char ch = (char) b;
					response += ch;
				}

				// State, NAS-Port and, as in the first request, NAS-IP-Address and
				// Message-Authenticator go with the reply.
				attributes.clearAttributes();
				// The State bytes from the challenge are sent back so the server can tie this
				// reply to that exchange.
				attributes.addAttribute(24, statebytes);
				attributes.addAttribute(5, 1); // NAS-Port
				attributes.addAttribute(4, InetAddress.getByName(clientAddress)); // NAS-IP-Address
				attributes.addAttribute(80); // Message-Authenticator
				radiusClient = getAuthClient(1000);
				System.out.println("sending " + useru + " :: " + response);
				// The call is recursive, so further challenges are answered the same way. The
				// returned code is the final one. A further challenge clears rauth when its call
				// returns, so this level keeps its client.
				result = authenticate(radiusClient, useru, response, attributes);
				attributes = radiusClient.getAttributes();
				rauth = null;

			}
				break;
			default:
				System.out.println("Unexpected packet type returned: " + result);
				break;
			}
		} catch (IOException ioe) {
			// An IOException leaves result at its last value. If the first send fails, that value
			// is 0; if reading the challenge reply or resolving clientAddress fails, it is 11.
			System.err.println("Radius authentication failed: " + ioe);
		}
		return result;
	}

	private String randstring() {
		StringBuffer sb = new StringBuffer(256);
		Random r = new Random();

		int len = r.nextInt();

		len &= 0xff;

		for (int i = 0; i < len; i++) {
			int randnum = r.nextInt();
			randnum &= 0xfffff;
			randnum %= 36;
			sb
					.append("abcdefghijklmnopqrstuvwxyz01234567890"
							.charAt(randnum));
		}

		return sb.toString();
	}
}
