package com.belnovia.radius.test;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.RADIUSClient;
import com.theorem.radserver3.RADIUSException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Same console flow as ClientTest, but the first request carries MS-CHAPv2 data built by
 * createMSCHAP2.
 */
public class ClientTestMSCHAP2 {
	private static String radiusServer = "10.0.0.129";
	private static String clientAddress = "10.0.0.200";
	private static String radiusSecret = "secret";
	private String password = "";
	private String name = "";
	private static final int auport = 1812;
	private static final int accport = 1813;
	RADIUSClient rauth = null; // Our RADIUS client;

	public static void main(String[] args) {
		// At least three arguments are required. Extra arguments are ignored.
		if ( args.length < 3 ) {
			System.err.println ("Usage: ClientTestMSCHAP2 " +
				"radius-server-ip radius-client-ip radius-secret");
			System.exit (1);
		}

			radiusServer = args[0];
			clientAddress = args[1];
			radiusSecret = args[2];
		// 10000 fits in a char and widens to int as the client timeout.
		char timeout = 10000;
		ClientTestMSCHAP2 client = new ClientTestMSCHAP2();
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
		// User-Name is added here. createMSCHAP2 receives the name only as bytes for its own use.
		attributes.addAttribute (1, RADIUSClient.getBytes (name)); // User-Name
		authenticate(radiusClient, name, password,
				attributes);
		attributes = radiusClient.getAttributes();
		System.out.println(attributes);
		radiusClient = null;
	}

	/**
	 * Get a reference to the authentication engine.
	 * 
	 * @param timeout
	 *            A value in milliseconds to wait for the return of an
	 *            authorization response packet.
	 */

	public RADIUSClient getAuthClient(int timeout) {
		try {
			// The client is created once. Later calls reset it, so their timeout has no effect.
			if (this.rauth == null) {
				rauth = new RADIUSClient(this.radiusServer, auport,
						this.radiusSecret, timeout);
			} else {
				rauth.reset();
			}

			return rauth;
		} catch (SocketException Se) {
			System.err.println("Radius failed: " + Se);
			System.exit(1);
		} catch (UnknownHostException Uhe) {
			System.err.println("Radius failed: " + Uhe);
			System.exit(1);
		}
		return null;
	} // getAuthClient

	/**
	 * Call the radius authentication method.
	 * 
	 * @param radiusClient
	 *            The radius client to be used in this authentication.
	 * @param useru
	 *            The username to authenticate.
	 * @param pass
	 *            The unencrypted password to validate.
	 * @return The packet type code returned by the RADIUS client.
	 */
	public int authenticate(RADIUSClient radiusClient, String useru,
			String pass, AttributeList attributes) {
		
		int result = 0;

		try {
			// This must run before authenticate(attributes), which sends the list it fills.
			radiusClient.createMSCHAP2(RADIUSClient.getBytes(useru),
					RADIUSClient.getBytes(pass), attributes);
			result = radiusClient.authenticate(attributes);
			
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

				// The reply goes with State, NAS-Port and, as the first request, User-Name,
				// NAS-IP-Address and Message-Authenticator.
				attributes.clearAttributes();
				attributes.addAttribute(24, statebytes);
				attributes.addAttribute(5, 1); // NAS-Port
				attributes.addAttribute(1, RADIUSClient.getBytes(useru)); // User-Name
				attributes.addAttribute(4, InetAddress.getByName(clientAddress)); // NAS-IP-Address
				attributes.addAttribute(80); // Message-Authenticator
				radiusClient = getAuthClient(1000);
				System.out.println("sending " + useru + " :: " + response);
				// The recursive call runs createMSCHAP2 again with the typed reply as the
				// password. That new MS-CHAPv2 data goes with the attributes above. A further
				// challenge clears rauth when its call returns, so this level keeps its client.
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
			System.err.println("Radius authentication failed: " + ioe);
		} catch (RADIUSException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Generate a random alphanumeric string.
	 */
	private String randstring() {
		StringBuffer sb = new StringBuffer(256);
		Random r = new Random();

		int len = r.nextInt();

		len &= 0xff;

		for (int i = 0; i < len; i++) {
			int randnum = r.nextInt();
			// Masking keeps the value non-negative, so the index falls in 0..35. For example, 1000
			// gives '2'.
			randnum &= 0xfffff;
			randnum %= 36;
			sb
					.append("abcdefghijklmnopqrstuvwxyz01234567890"
							.charAt(randnum));
		}

		return sb.toString();
	}
}
