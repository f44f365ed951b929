package com.belnovia.ldap;

import com.belnovia.client.wClient;
import com.belnovia.util.Config;
import com.belnovia.util.keyList;
import com.belnovia.util.u;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A sample class showing how to access the WiKID server for LDAP authentication directly from Java.
 * 
 * This class uses the LDAP_* settings for wClient: LDAP_wauth_host LDAP_wauth_port LDAP_wauth_kfile LDAP_wauth_pass LDAP_wauth_server.
 * The username is taken from the DN in the login credentials, and PIN + tokencode are passed as the password.
 */

public class WiKIDLdapAccess {

	private wClient wc;
	private Properties p = null;
	private keyList keys;
	public final static String PROPERTIES_FILE = Config.getValue("BASEPATH")
			+ "conf/WikidCode.properties";
	private String propertiesPath = PROPERTIES_FILE;
	/**
	 * Static, so all instances share one server code; each readConfig overwrites it and
	 * authenticate uses the latest value.
	 */
	private static String serverCode = "";

	/**
	 * Constructor
	 * 
	 * @param propertiesPath
	 *            String containing fully-qualified path to WiKID properties file.
	 */
	public WiKIDLdapAccess(String propertiesPath) {
		// A database or driver failure here ends the process with status 1.
		try {
			keys = new keyList<>("wikidadmin", "");
		} catch (SQLException ex) {
			System.out.println("Problem getting settings from database!");
			System.exit(1);
		} catch (ClassNotFoundException ex) {
			System.out.println("Problem loading JDBC database driver!");
			System.exit(1);
		}
		// The path is stored, but the settings in p come from keys, not from this file. A null
		// path falls back to PROPERTIES_FILE.
		this.propertiesPath = propertiesPath;
		if (this.propertiesPath == null)
			this.propertiesPath = PROPERTIES_FILE;

		p = keys.getKeyListAsProperties();

	}

	/**
	 * Host, port and server code are required, and the first missing one throws. kfile and pass
	 * are not checked here.
	 */
	private void readConfig() throws Exception {

		String wsh = "";
		if ((wsh = p.getProperty("LDAP_wauth_host")) != null)
			System.out.println("Using " + wsh + " for LDAP_wauth_host.");
		else
			throw new Exception("LDAP_wauth_host is missing.");

		String wsp = "";
		if ((wsp = p.getProperty("LDAP_wauth_port")) != null)
			System.out.println("Using " + wsp + " for LDAP_wauth_port.");
		else
			throw new Exception("LDAP_wauth_port is missing.");

		if ((serverCode = p.getProperty("LDAP_wauth_server")) == null)
			throw new Exception("LDAP_wauth_server is missing.");

	}

	public void createWcAccess() {

		wc = createAccess();

	}

	/**
	 * Create wClient object.
	 * 
	 * @return wClient instance.
	 */
	public wClient createAccess() {

		// A missing setting is only printed, and the method carries on with whatever p holds.
		try {
			readConfig();
		} catch (Exception e) {
			System.out.println("Error: " + e);
			e.printStackTrace();
		}

		String wport = p.getProperty("LDAP_wauth_port");
		int wikidPort = 0;
		// A missing port reaches parseInt as null, which also throws NumberFormatException, so
		// both a bad port and a missing port exit with status 0.
		try {
			wikidPort = Integer.parseInt(wport);
		} catch (NumberFormatException wnfe) {
			System.out.println("Bad port number for WAUTH access");
			System.exit(0);
		}

		String whost = p.getProperty("LDAP_wauth_host");
		String wkfile = p.getProperty("LDAP_wauth_kfile");
		String wpass = p.getProperty("LDAP_wauth_pass");

		try {
			// On failure wc keeps its earlier value, which is null on the first call, and that
			// value is returned.
			wc = new wClient(whost, wikidPort, wkfile, wpass);
		} catch (Exception wce) {
			System.out.println("Problem constructing wClient " + wce);
		}

		return wc;
	}

	/**
	 * <p>
	 * Authenticate a user, and PIN + tokencode pair through WiKID Server. The username is derived from the uid in the DN that is passed as the
	 * principal, while the PIN + tokencode pair should be passed in together with a space separator. For example, if the password consists of a
	 * PIN of 12345678 and a tokencode of 87654321, the password should be in the format:
	 * <code>password  "12345678 87654321"</code>
	 * </p>
	 * 
	 * @param name
	 *            String containing the user's DN
	 * @param passcode
	 *            String containing user's PIN and tokencode, separated by a space.
	 * 
	 * @return int <code>0</code> if login unsuccessful <code>1</code> if login successful
	 */

	public int authenticate(String name, String passcode) {
		boolean check = false;

		// name must contain "uid=" and a later comma, so "uid=jdoe,ou=people" yields "jdoe". These
		// lines are outside the try, so a name without them throws instead of returning 0.
		int i = (name.indexOf("uid="));
		i = i + 4;
		int j = name.indexOf(',', i);
		String uid = name.substring(i, j);

		try {
			// With one element, the whole passcode goes to the three-argument check. Otherwise the
			// first two elements are sent separately and any further ones are dropped.
			String[] parts = u.split_A(passcode, " ");
			if (parts.length == 1) {
				System.out.println("Checking " + uid + ":" + serverCode);
				check = wc.CheckCredentials(uid,passcode,serverCode);
			} else {
				System.out.println("Checking " + uid + ":" + serverCode);
				check = wc.CheckCredentials(uid, parts[0], parts[1], serverCode);
			}

			System.out.println("Check returned " + check);

		} catch (Exception wce) {

			// Any failure counts as a failed login, including a null wc when createWcAccess was
			// never called.
			System.out.println("Check Credentials bombed with " + wce);

		}
		return check ? 1 : 0;
	}
}
