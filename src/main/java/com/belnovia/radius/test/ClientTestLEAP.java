/*
 * Command-line LEAP test. main loads the server, port, secret and debug flag from leap.properties
 * and builds a RADIUSClient with the default dictionary. runLEAP then drives the library's
 * LEAPCLIENT module with the user name and password from the arguments. readProperties must run
 * before the client is built, because it fills the static fields the constructor reads.
 */
package com.belnovia.radius.test;

import com.theorem.radserver3.A;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.Cisco;
import com.theorem.radserver3.EAPException;
import com.theorem.radserver3.RADIUSClient;
import com.theorem.radserver3.dictionary.DefaultDictionary;
import com.theorem.radserver3.module.LEAPCLIENT;
import com.theorem.radserver3.module.RADIUSModuleException;
import com.theorem.radserver3.radutil.Util;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;

public class ClientTestLEAP {
	private static final String RADIUSPROPS = "leap.properties";
	
	private static String radiusServer;
	
	private static int auport = 1812;

	private static String radiusSecret;
	
	private static String name;
	
	private static String password;
	
	private static boolean debug;
	
	
	/**
	 * This simple test program attempts to perform LEAP authentication
	 * against the configured IP address and port with the configured
	 * shared secret.
	 * 
	 * name: the RADIUS User-Name to be supplied for the LEAP Identity
	 * 
	 * @param args the user name and the password
	 */
	public static void main (String args[]) {
		try {
		// With fewer than two arguments the program exits with status 255 before reading
		// properties. Extra arguments are ignored.
		if (args.length < 2) {
			System.out.println("Usage: ClientTestLEAP username password\n\n" +
			"Server information is loaded from leap.properties");
			System.exit(255);
		}
		
		readProperties();
		
		name = args[0];
		password = args[1];
		
		RADIUSClient rc = new RADIUSClient (radiusServer, auport, radiusSecret);
		// Instantiate the attribute classes before use
		A a = new A();
		Cisco cisco = new Cisco();

		rc.setDebug(debug);
		rc.addDictionary (new DefaultDictionary());
		
		AttributeList reqlist = new AttributeList();
		// NAS-IP-Address is the local host's address. It is passed to the module as the attribute
		// set common to its requests.
		reqlist.addAttribute (4, InetAddress.getLocalHost()); // NAS-IP-Address
		
		// Test LEAP authentication
		ClientTestLEAP test = new ClientTestLEAP ();
		test.runLEAP (rc, reqlist);
		
		
		} catch (Exception e) {e.printStackTrace();}
	}// main
	
	
	private void runLEAP(RADIUSClient rc, AttributeList common) throws Exception {
		try {
			// The module is looked up by name from the client and cast. The same name is used as
			// both the RADIUS User-Name and the LEAP identity, and the password goes in as UTF-8
			// bytes.
			LEAPCLIENT leap = (LEAPCLIENT)rc.getModuleInstance("LEAPCLIENT",rc);
			leap.setUserName (name);
			leap.setLEAPIdentity (name);
			leap.setPassword (Util.toUTF8(password));
			
			leap.setCommonAttributes (common);
			
			if (leap.authenticate()) {
				System.out.println("LEAP worked.");
				// The session key is printed in hex, and only after a successful exchange.
				byte[] sessionKey = leap.getSessionKey ();
				System.out.println("Session key: " + Util.toHexString (sessionKey));
				
			} else
				System.out.println("LEAP failed.");
		} catch (RADIUSModuleException rme) {
			rme.printStackTrace();
		} catch (EAPException eape) {
			eape.printStackTrace();
		}
	}
	
	
	/**
	 * Load the server settings from leap.properties.
	 */
	static void readProperties() throws Exception {

		Properties prop = new Properties();
		
		File propFile = new File (RADIUSPROPS);
		
		System.out.println("Loading " + RADIUSPROPS + " from " + propFile.getAbsolutePath());
		
		// The file is resolved against the working directory. A missing file throws to main, which
		// prints the stack trace.
		FileInputStream fis = new FileInputStream (propFile);
		prop.load(fis);
		fis.close();
		
		radiusServer = prop.getProperty("radiusserver", "127.0.0.1");
		radiusSecret = prop.getProperty("radiussecret", "changeme");
		
		String val = prop.getProperty("radiusauth", "1812");
		
		try {
			// A non-numeric value such as "abc" falls back to port 1812.
			auport = Integer.parseInt (val);
		} catch (NumberFormatException nfe) {
			auport = 1812;
		}
		
		val = prop.getProperty("debug", "no");
		// "yes" in any letter case turns debug on. Anything else, including "true", leaves it off.
		debug = val.equalsIgnoreCase("yes");
		
		System.out.println("Properties:");
		prop.list(System.out);
		System.out.println();
	}
}
