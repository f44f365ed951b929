package com.belnovia.radius.test;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.EAPException;
import com.theorem.radserver3.RADIUSClient;
import com.theorem.radserver3.eap.EAPMD5Client;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Same console flow as ClientTest, but it authenticates with EAP-MD5 through EAPMD5Client.
 */
public class ClientTestEAPMD5 {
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
			System.err.println ("Usage: ClientTestEAPMD5 " +
				"radius-server-ip radius-client-ip radius-secret");
			System.exit (1);
		}

			// These are stored in the static fields that getAuthClient reads.
			radiusServer = args[0];
			clientAddress = args[1];
			radiusSecret = args[2];
		char timeout = 10000;
		ClientTestEAPMD5 client = new ClientTestEAPMD5();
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
		// authenticate() does not use useru, so User-Name must already be in the list it passes
		// on.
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
			// The client is created once. Later calls reset it and ignore their timeout.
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
	 * @return 2 if the user was authorized, 3 if denied, 0 on an EAP error.
	 */
	public int authenticate(RADIUSClient radiusClient, String useru,
			String pass, AttributeList attributes) {
		
		int result = 0;
		try {
			EAPMD5Client eapmd5Auth = new EAPMD5Client(radiusClient, attributes);
			// getBytes() uses the platform default charset, so a non-ASCII passcode is encoded
			// differently on different systems.
			if( !eapmd5Auth.authenticate(pass.getBytes()) ) {
				return 3; // Access-Reject
			}
			return 2; // Access-Accept
		} catch (EAPException e) {
			e.printStackTrace();
			return result;
		}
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
			// The value stays non-negative before % 36, so the index falls in 0..35.
			randnum &= 0xfffff;
			randnum %= 36;
			sb
					.append("abcdefghijklmnopqrstuvwxyz01234567890"
							.charAt(randnum));
		}

		return sb.toString();
	}
}
