/*
 * Builds, once per test JVM, the fixtures integration tests share: database() runs the setup
 * script, keys() makes the key stores, and webapp(), restPort() and wAuth() start servers on them,
 * each first calling what it needs. Every once-only method is synchronized on the class and sets
 * its flag only after its work returned, so a failed step is tried again by the next call.
 * directory() adds an LDAPS server and replaces the JVM's default SSLContext. The seeding helpers
 * write rows through execute() and query(), which borrow a pooled connection per statement.
 */
package com.belnovia;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

import com.belnovia.db.PooledConnectionManager;
import com.belnovia.tacacs.TacPlusWriter;
import com.belnovia.util.ApiTrustUpdater;
import com.belnovia.util.wUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.AggregateTrustManager;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

/**
 * What the tests share: the machine prepared as the README's setup step prepares it, and rows
 * seeded in the database.
 */
public class TestEnv
{
	/**
	 * Paths are appended to it directly, which is why it keeps its trailing slash.
	 */
	public static final String BASEPATH = "/opt/WiKID/";
	/** Where the tests reach the web application: the context and port the code names. */
	public static final String WEBAPP = "http://localhost/wikid";
	/** The passphrase of the server key and of the client certificate that keys() makes. */
	public static final String KEY_PASS = "test-passphrase";
	/**
	 * These flags are read and written only inside static synchronized methods, so the class lock
	 * orders them between test threads.
	 */
	private static boolean databaseReady = false;
	/** The embedded Tomcat of webapp(), null before it runs. */
	public static Tomcat tomcat;
	private static boolean keysReady = false;
	private static boolean restPortReady = false;
	private static boolean wAuthStarted = false;
	private static final SecureRandom random = new SecureRandom();
	/** The base DN of the directory of directory(): users under ou=people, cn=admin binds with adminpw. */
	public static final String AD_BASE = "dc=example,dc=test";
	private static InMemoryDirectoryServer directory;
	/**
	 * Cache of tacacsSecret(); null until its rows are seeded.
	 */
	private static String tacacsSecret;

	/**
	 * Runs src/main/scripts/setup.sh --fresh once per test run: folders, settings, a new database
	 * with the shipped schema. Call it before anything opens a database connection.
	 */
	public static synchronized void database() throws Exception
	{
		if (databaseReady)
			return;
		script("setup.sh", "--fresh");
		// script() throws on a nonzero exit, so a failed setup leaves this false.
		databaseReady = true;
	}

	/**
	 * Deploys src/main/webapp (its WEB-INF/web.xml) at /wikid on port 80 in an embedded Tomcat, once
	 * per test run, with the header limit of src/main/tomcat/server.xml; the classes come from the
	 * test class path.
	 */
	public static synchronized void webapp() throws Exception
	{
		if (tomcat != null)
			return;
		// Runs first so the folders, settings and schema of the setup script exist before the web
		// application starts.
		database();
		tomcat = new Tomcat();
		// This path, src/main/webapp and the scripts are relative to the working directory, so
		// tests must run from the project root.
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(80);
		// getConnector() creates the default HTTP connector on the port just set; the header limit
		// is raised to 32768 bytes.
		tomcat.getConnector().setProperty("maxHttpHeaderSize", "32768");
		Context ctx = tomcat.addWebapp("/wikid", new File("src/main/webapp").getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanManifest(false);
		tomcat.start();
		// start() returns once Tomcat runs on its own threads; the hook stops it at JVM exit,
		// where an error can no longer be acted on and is dropped.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
			} catch (Exception e) {
			}
		}));
	}

	/**
	 * Adds to the web application of webapp() the port where REST clients find it, as
	 * src/main/tomcat/server.xml does: HTTPS on 8343 with the certificate private/localhost.p12 of
	 * keys(), client certificates required and trusted through private/wClientTruststore, which
	 * ApiTrustUpdater fills with the local CA.
	 */
	public static synchronized void restPort() throws Exception
	{
		if (restPortReady)
			return;
		// webapp() comes first because the connector joins its Tomcat, keys() because the
		// connector reads localhost.p12 and the updater needs the local CA.
		webapp();
		keys();
		// The second argument is the same "wikid" that the connector below uses as its trust store
		// password.
		ApiTrustUpdater.main(new String[] { KEY_PASS, "wikid" });
		Connector api = new Connector();
		api.setPort(8343);
		api.setProperty("SSLEnabled", "true");
		SSLHostConfig ssl = new SSLHostConfig();
		ssl.setCertificateVerification("required");
		ssl.setTruststoreFile(BASEPATH + "private/wClientTruststore");
		ssl.setTruststorePassword("wikid");
		SSLHostConfigCertificate cert = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.UNDEFINED);
		cert.setCertificateKeystoreFile(BASEPATH + "private/localhost.p12");
		cert.setCertificateKeystorePassword(KEY_PASS);
		cert.setCertificateKeystoreType("PKCS12");
		ssl.addCertificate(cert);
		api.addSslHostConfig(ssl);
		// A connector added to an already started service is started as well, so the port listens
		// after this call.
		tomcat.getService().addConnector(api);
		restPortReady = true;
	}

	/**
	 * Runs src/main/scripts/make-keys.sh --fresh once per test run: the server key
	 * (private/intCAKeys.p12), the trust store (private/CACertStore, changeit) and a client
	 * certificate (private/localhost.p12), with passphrase KEY_PASS.
	 */
	public static synchronized void keys() throws Exception
	{
		if (keysReady)
			return;
		// The passphrase is handed to the script, so KEY_PASS is what tls() and restPort() open
		// the stores with.
		script("make-keys.sh", "--fresh", KEY_PASS);
		keysReady = true;
	}

	/**
	 * Starts wAuth once per test run as its main() does, with the keys of keys() and their
	 * passphrase in the wAuthKeyStorePW setting. It runs until the test JVM exits.
	 */
	public static synchronized void wAuth() throws Exception
	{
		if (wAuthStarted)
			return;
		database();
		keys();
		// The setting row is written before main() so it is present when wAuth starts; the flag
		// keeps later calls from inserting it again.
		execute("INSERT INTO parms1to1 (key, value) VALUES ('wAuthKeyStorePW', ?)", KEY_PASS);
		com.belnovia.server.wAuth.main(new String[0]);
		// Reached only once main() returns; if it throws, the flag stays false.
		wAuthStarted = true;
	}

	/** A TLS connection to a port of wAuth with the client certificate of keys(). */
	public static SSLSocket tls(int port) throws Exception
	{
		// Client side of mutual TLS: the PKCS12 store holds the client certificate and key of
		// keys(), the JKS store the CA certificates the server must chain to.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		KeyStore trust = KeyStore.getInstance("JKS");
		try (FileInputStream k = new FileInputStream(BASEPATH + "private/localhost.p12");
				FileInputStream t = new FileInputStream(BASEPATH + "private/CACertStore")) {
			ks.load(k, KEY_PASS.toCharArray());
			trust.load(t, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, KEY_PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket("localhost", port);
		// A read without reply fails after 20 seconds with SocketTimeoutException instead of
		// hanging the test; the caller owns the socket and must close it.
		socket.setSoTimeout(20000);
		return socket;
	}

	/**
	 * Starts, once per test run, an LDAPS directory server on localhost standing in for Active
	 * Directory (schema checks off, so the unicodePwd it is sent can be read back), and makes the
	 * JVM trust its certificate besides the usual ones, as it must trust a real AD's. It runs until
	 * the test JVM exits.
	 */
	public static synchronized InMemoryDirectoryServer directory() throws Exception
	{
		if (directory != null)
			return directory;
		File ks = File.createTempFile("adcert", ".p12");
		// Deleting the fresh temp file leaves a free path, so ManageCertificates creates the key
		// store there instead of meeting an empty file that is no PKCS12 store; deleteOnExit
		// removes it when the JVM ends.
		ks.delete();
		ks.deleteOnExit();
		// Tool output is discarded and errors go to stderr; localhost is both subject and DNS name
		// so hostname checks against localhost pass.
		ManageCertificates.main(null, OutputStream.nullOutputStream(), System.err, "generate-self-signed-certificate", "--keystore", ks.getPath(), "--keystore-type", "PKCS12",
				"--keystore-password", "changeit", "--alias", "ad", "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost");
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(AD_BASE);
		cfg.setSchema(null);
		cfg.addAdditionalBindCredentials("cn=admin," + AD_BASE, "adminpw");
		// Port 0 lets the system pick a free port, which useDirectory() reads back with
		// getListenPort().
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("localhost"), 0,
				new SSLUtil(new KeyStoreKeyManager(ks, "changeit".toCharArray(), "PKCS12", null), null).createSSLServerSocketFactory(), null));
		InMemoryDirectoryServer ad = new InMemoryDirectoryServer(cfg);
		// The base and ou=people entries must exist before adUser() adds users below them.
		ad.add("dn: " + AD_BASE, "objectClass: domain", "dc: example");
		ad.add("dn: ou=people," + AD_BASE, "objectClass: organizationalUnit", "ou: people");
		ad.startListening();
		// Replacing the default affects every later SSLContext.getDefault() in this JVM; with
		// false, a certificate passes when either trust manager accepts it.
		SSLContext.setDefault(new SSLUtil(new AggregateTrustManager(false, JVMDefaultTrustManager.getInstance(),
				new TrustStoreTrustManager(ks, "changeit".toCharArray(), "PKCS12", true))).createSSLContext());
		// Assigned only after listening started, so a failed start leaves it null and the next
		// call tries again.
		directory = ad;
		return ad;
	}

	/** Points the domain at the directory of directory(): use_ad and the ad_ columns. */
	public static void useDirectory(String domainCode) throws Exception
	{
		// ad_host is localhost with the listening port, e.g. "localhost:38911", and principal and
		// credentials are the bind pair configured in directory(); a code matching no domain
		// updates no row.
		execute("UPDATE full_domain SET use_ad = 1, ad_host = ?, ad_basedn = ?, ad_principal = ?, ad_credentials = ? WHERE code = ?",
				"localhost:" + directory().getListenPort(), AD_BASE, "cn=admin," + AD_BASE, "adminpw", domainCode);
	}

	/** Adds a user (sAMAccountName userid) to the directory of directory(). */
	public static void adUser(String userid) throws Exception
	{
		// The user gets no password here; adding the same userid twice fails because the entry
		// already exists.
		directory().add("dn: cn=" + userid + ",ou=people," + AD_BASE, "objectClass: person", "cn: " + userid, "sAMAccountName: " + userid);
	}

	/** @return the password the directory of directory() holds for the user, from its unicodePwd */
	public static String adPassword(String userid) throws Exception
	{
		// unicodePwd holds the password in double quotes as UTF-16LE, so the bytes of "\"pw\""
		// decode to "\"pw\"" and stripping the quotes returns pw.
		String quoted = new String(directory().getEntry("cn=" + userid + ",ou=people," + AD_BASE).getAttributeValueBytes("unicodePwd"), StandardCharsets.UTF_16LE);
		if (!quoted.startsWith("\"") || !quoted.endsWith("\""))
			throw new IllegalStateException("unicodePwd not quoted: " + quoted);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Seeds, once per test run, the tac_plus key: the network client of a host of type 3.
	 * TacPlusWriter reads it once per JVM (the web application's too), so its cache is cleared: a
	 * passcode request of an earlier test may have read it before the row existed.
	 * @return the key
	 */
	public static synchronized String tacacsSecret() throws Exception
	{
		if (tacacsSecret != null)
			return tacacsSecret;
		database();
		// The secret is "tac" plus a fresh 12-digit code, e.g. "tac000000004711".
		String secret = "tac" + newDomainCode();
		// query() returns the RETURNING id as text, which is parsed back to long for the map row
		// below.
		String nc = query("INSERT INTO full_network_client (name, secret) VALUES ('tacplus', ?) RETURNING id_nc", secret);
		String host = query("INSERT INTO host (name, type) VALUES ('tacplus', 3) RETURNING id_host");
		execute("INSERT INTO host_nc_map (host, nc) VALUES (?, ?)", Long.parseLong(host), Long.parseLong(nc));
		// Reflection writes the private static field with a null receiver; renaming that field in
		// TacPlusWriter makes getDeclaredField throw NoSuchFieldException.
		Field cached = TacPlusWriter.class.getDeclaredField("tacacsSecret");
		cached.setAccessible(true);
		cached.set(null, "UNSET");
		tacacsSecret = secret;
		return secret;
	}

	private static void script(String name, String... args) throws Exception
	{
		// Builds bash, the script's absolute path, then the arguments: script("make-keys.sh",
		// "--fresh", KEY_PASS) runs bash …/src/main/scripts/make-keys.sh --fresh test-passphrase.
		String[] command = new String[args.length + 2];
		command[0] = "bash";
		command[1] = new File("src/main/scripts/" + name).getAbsolutePath();
		System.arraycopy(args, 0, command, 2, args.length);
		// inheritIO shows the script's output in the test log; waitFor blocks until it ends, and a
		// nonzero exit code becomes an exception.
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException(name + " failed");
	}

	/** @return a 12-digit domain code that no other test uses */
	public static String newDomainCode()
	{
		// The mask clears the sign bit so the remainder lies in 0 to 999999999999, and %012d pads
		// it: 42 gives "000000000042"; being random, codes are only very likely to differ.
		return String.format("%012d", (random.nextLong() & Long.MAX_VALUE) % 1000000000000L);
	}

	/**
	 * A device of the domain with a registration code, as the token servlets leave it before
	 * registration; @return {deviceid, regcode}.
	 */
	public static String[] newDevice(String domain) throws Exception
	{
		// parseLong drops leading zeros, so code "000000000042" gives deviceid 42, regcode "R42"
		// and the returned deviceid "42".
		long deviceid = Long.parseLong(newDomainCode());
		execute("INSERT INTO full_devices (deviceid, init_expire) VALUES (?, now() + interval '1 day')", deviceid);
		// The map row takes the domain's id by its code; a code with no domain inserts no map row
		// and then no registration code either, since that insert selects through the map.
		execute("INSERT INTO full_devicemap (deviceid, domainid, init_expire) "
				+ "SELECT ?, id_domain, now() + interval '1 day' FROM full_domain WHERE code = ?", deviceid, domain);
		execute("INSERT INTO tempregcodes (regcode, id_devicemap, expiration) "
				+ "SELECT ?, id_devicemap, now() + interval '1 hour' FROM full_devicemap WHERE deviceid = ?", "R" + deviceid, deviceid);
		return new String[] { "" + deviceid, "R" + deviceid };
	}

	/**
	 * A device of the domain (newDevice) with what offline verification reads, as the token
	 * servlets leave it: a device key, an offline key, and the PIN sealed with the first 16 bytes
	 * of the domain's public key domainKey; @return {deviceid, regcode}.
	 */
	public static String[] newOfflineDevice(String domain, byte[] domainKey, String pin) throws Exception
	{
		String[] device = newDevice(domain);
		byte[] ckey = new byte[162], offkey = new byte[162];
		random.nextBytes(ckey);
		random.nextBytes(offkey);
		Cipher aes = Cipher.getInstance("AES");
		// Only bytes 0 to 15 of domainKey form the AES-128 key, so it must hold at least 16 bytes
		// or SecretKeySpec throws.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(domainKey, 0, 16, "AES"));
		execute("UPDATE full_devices SET ckey = ?, id_cryptotype = 0 WHERE deviceid = ?", ckey, Long.parseLong(device[0]));
		execute("UPDATE full_devicemap SET pin = ?, offkeypub = ? WHERE deviceid = ?",
				aes.doFinal(Arrays.copyOf(pin.getBytes(), 64)), offkey, Long.parseLong(device[0]));
		return device;
	}

	/** The offline code a token of newOfflineDevice computes from its keys, its PIN and the challenge. */
	public static String offlineCode(String deviceid, String pin, String challenge, String algorithm) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance(algorithm);
		Connection con = PooledConnectionManager.getConnection();
		try {
			ResultSet rs = prepare(con, "SELECT dev.ckey, dm.offkeypub, d.code, d.publickey FROM devices dev JOIN devicemap dm "
					+ "ON dev.deviceid = dm.deviceid JOIN domain d ON dm.domainid = d.id_domain WHERE dev.deviceid = ?", Long.parseLong(deviceid)).executeQuery();
			// An unknown deviceid leaves no row, and getBytes then throws SQLException.
			rs.next();
			// Digest input order is key, PIN, challenge, offline key, domain code and domain
			// public key; changing the order or any part changes the resulting code.
			md.update(rs.getBytes(1));
			md.update(pin.getBytes());
			md.update(challenge.getBytes());
			md.update(rs.getBytes(2));
			md.update(rs.getBytes(3));
			md.update(rs.getBytes(4));
		} finally {
			// The connection returns to the pool even when the query or digest throws; every
			// column was read before this.
			PooledConnectionManager.closeConnection(con);
		}
		// Each signed digest byte lies in -128 to 127 and its sixth power is never negative and at
		// most 2^42, so a 32-byte digest totals at most 32·2^42+1, well inside a long; byte -2
		// adds 64.
		long total = 1;
		for (byte b : md.digest())
			total += (long) Math.pow(b, 6);
		// A total of 65 gives "13" (1·62 + 3).
		return wUtil.b62(total);
	}

	/** Runs one statement with the given parameters on a pooled connection. */
	public static int execute(String sql, Object... params) throws Exception
	{
		Connection con = PooledConnectionManager.getConnection();
		try {
			// Returns the affected row count; the connection goes back to the pool whether or not
			// the statement throws.
			return prepare(con, sql, params).executeUpdate();
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	/** @return the first column of the first row of a query with the given parameters, or null without a row */
	public static String query(String sql, Object... params) throws Exception
	{
		Connection con = PooledConnectionManager.getConnection();
		try {
			ResultSet rs = prepare(con, sql, params).executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws Exception
	{
		PreparedStatement ps = con.prepareStatement(sql);
		// JDBC parameters count from 1, so params[0] fills the first ?; setObject leaves the
		// mapping of each Java type, such as long or byte[], to the driver.
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}
}
