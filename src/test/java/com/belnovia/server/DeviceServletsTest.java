/*
 * Exercises the token servlets of the deployed web application with TestToken against a shared
 * domain whose maxbads is 1. registered runs both registration phases for a protocol generation,
 * and registerUser then binds the token to a user through a wAuth transaction. Passcodes fetched
 * from the passcode servlet are verified with wClient.CheckCredentials. The remaining tests check
 * the error bytes and HTTP statuses for wrong PINs, unknown devices, malformed or missing payloads
 * and unreadable settings, plus AD and tac_plus side effects and directory connection cleanup.
 */
package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.digest.UnixCrypt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.belnovia.TestEnv;
import com.belnovia.client.wClient;
import com.belnovia.server.transaction.RegisterUserTransaction;

/**
 * The token servlets of the deployed web application, driven by a test token: registration,
 * the user's registration through wAuth, passcodes that wAuth verifies; and the errors.
 */
public class DeviceServletsTest
{
	/**
	 * Created once when the class loads and shared by all tests; setup seeds it and sets maxbads
	 * to 1.
	 */
	private static final String DOMAIN = TestEnv.newDomainCode();
	private static final String PIN = "4711";
	private static wClient client;

	/** The protocol generations: registration and passcode servlet, RSA or NTRU, AES layer, transport. */
	enum Gen
	{
		/**
		 * Arguments in constructor order: registration servlet, passcode servlet, rsa, aes, gcm,
		 * header. The NTRU constants use the same servlets as G5AES and G6AES and differ only in
		 * rsa being false.
		 */
		G4("InitDevice4S", "WikidCode3S", false, false, false, false),
		G4AES("InitDevice4AES", "WikidCode3AES", false, true, false, false),
		G42AES("InitDevice42AES", "WikidCode32AES", true, true, true, false),
		G5AES("InitDevice5AES", "WikidCode5AES", true, true, false, true),
		G6AES("InitDevice6AES", "WikidCode6AES", true, true, true, true),
		G5AES_NTRU("InitDevice5AES", "WikidCode5AES", false, true, false, true),
		G6AES_NTRU("InitDevice6AES", "WikidCode6AES", false, true, true, true);

		final String init, code;
		/**
		 * rsa and gcm go to the TestToken constructor; aes goes to sendKey, sealPin and open; gcm
		 * also goes to open; header goes to sendKey and post.
		 */
		final boolean rsa, aes, gcm, header;

		Gen(String init, String code, boolean rsa, boolean aes, boolean gcm, boolean header)
		{
			this.init = init;
			this.code = code;
			this.rsa = rsa;
			this.aes = aes;
			this.gcm = gcm;
			this.header = header;
		}
	}

	@BeforeAll
	public static void start() throws Exception
	{
		TestEnv.webapp();
		TestEnv.wAuth();
		TestToken.seedDomain(DOMAIN, "Devices " + DOMAIN);
		TestEnv.execute("UPDATE full_domain SET maxbads = 1 WHERE code = ?", DOMAIN);
		// Connects to wAuth on 8388 with the client keystore and CA store; closed in close() after
		// all tests.
		client = new wClient("localhost", 8388, TestEnv.BASEPATH + "private/localhost.p12", TestEnv.KEY_PASS,
				TestEnv.BASEPATH + "private/CACertStore", "changeit");
	}

	@AfterAll
	public static void close()
	{
		client.close();
	}

	/** A token of the generation through both registration phases; returns the number phase 2 sent. */
	private static String registered(TestToken t, Gen g) throws Exception
	{
		// Phase 1 sends the public key and reads back the configuration, whose first entry must be
		// the domain name. Phase 2 posts a=1 with the sealed PIN, and the opened reply's first UTF
		// string is the number returned.
		String[] conf = t.readConfig(t.sendKey(g.init, g.aes, g.header));
		assertEquals("Devices " + t.domain, conf[0]);
		return t.open(t.post(g.init, "a=1", t.sealPin(PIN, g.aes), g.header), g.aes, g.gcm).readUTF();
	}

	/** A token of the generation through both registration phases, and its user registered through wAuth. */
	private static void registerUser(TestToken t, Gen g, String userid) throws Exception
	{
		RegisterUserTransaction r = new RegisterUserTransaction(RegisterUserTransaction.FORMAT_NEW);
		r.setUser_id(userid);
		// regCode turns the number from phase 2 into the registration code; error code "0" means
		// wAuth accepted the registration.
		r.setRegistration_code(t.regCode(registered(t, g)));
		r.setDomaincode(t.domain);
		assertEquals("0", new RegisterUserTransaction(client.sendTransaction(r), r.getFormat()).getError_code());
	}

	private static byte[] passcode(TestToken t, Gen g, String pin) throws Exception
	{
		return t.post(g.code, "", t.sealPin(pin, g.aes), g.header);
	}

	@ParameterizedTest
	@EnumSource(Gen.class)
	public void tokenRegistersItsUserAndGetsAPasscodeThatVerifiesOnce(Gen g) throws Exception
	{
		TestToken t = new TestToken(DOMAIN, g.rsa, g.gcm);
		registerUser(t, g, "user" + g);

		// The opened reply is a six-digit passcode. It verifies once and fails the second time, so
		// each code is single use.
		String code = t.open(passcode(t, g, PIN), g.aes, g.gcm).readUTF();
		assertTrue(code.matches("\\d{6}"), code);
		assertTrue(client.CheckCredentials("user" + g, code, DOMAIN));
		assertFalse(client.CheckCredentials("user" + g, code, DOMAIN));
	}

	/** In a domain with AD and tac_plus on, the passcode becomes the user's AD password and tac_plus login. */
	@Test
	public void passcodeOfAnAdAndTacacsDomainSetsTheAdPasswordAndWritesTacacs() throws Exception
	{
		String domain = TestEnv.newDomainCode(), userid = "ad" + domain;
		TestToken.seedDomain(domain, "Devices " + domain);
		TestEnv.useDirectory(domain);
		// With otp_complexity 1 the passcode is not all digits, as the next assertion shows. It
		// must equal the AD password, and tacacs.conf must hold the shared key and the user's
		// login as a DES crypt salted with the first two characters of the user id.
		TestEnv.execute("UPDATE full_domain SET tacacs = 1, otp_complexity = 1 WHERE code = ?", domain);
		TestEnv.adUser(userid);
		String secret = TestEnv.tacacsSecret();
		TestToken t = new TestToken(domain, false, false);
		registerUser(t, Gen.G4AES, userid);

		String code = t.open(passcode(t, Gen.G4AES, PIN), true, false).readUTF();
		assertFalse(code.matches("\\d*"), code);
		assertEquals(code, TestEnv.adPassword(userid));
		String conf = Files.readString(Path.of(TestEnv.BASEPATH + "private/tacacs.conf"));
		assertTrue(conf.contains("key = \"" + secret + "\""), conf);
		assertTrue(conf.contains("user = " + userid + " { \n") && conf.contains("\tlogin = des " + UnixCrypt.crypt(code, userid.substring(0, 2)) + "\n"), conf);
	}

	@Test
	public void wrongPinsAreCountedAndDisableTheDeviceAtTheDomainsLimit() throws Exception
	{
		TestToken t = new TestToken(DOMAIN, false, false);
		registered(t, Gen.G4AES);
		// With maxbads 1, the first wrong PIN returns 104 and leaves status 1. The second returns
		// 104 again and leaves status 0 with bads 2 and disable_cause 0. The right PIN then gets
		// only the byte 111 instead of a sealed passcode.
		assertArrayEquals(new byte[] { 104 }, passcode(t, Gen.G4AES, "0000"));
		assertEquals("1", TestEnv.query("SELECT status FROM devicemap WHERE deviceid = ?", t.deviceID));
		assertArrayEquals(new byte[] { 104 }, passcode(t, Gen.G4AES, "0000"));
		assertEquals("0 2 0", TestEnv.query("SELECT status || ' ' || bads || ' ' || disable_cause FROM devicemap WHERE deviceid = ?", t.deviceID));
		assertArrayEquals(new byte[] { 111 }, passcode(t, Gen.G4AES, PIN));
	}

	@Test
	public void unknownDomainDeviceOrClientTypeGetTheirErrors() throws Exception
	{
		TestToken stranger = new TestToken(TestEnv.newDomainCode(), false, false);
		// The new domain code is never seeded, so phase 1 for it gets the reply "4".
		assertArrayEquals("4".getBytes(), stranger.sendKey("InitDevice4AES", true, false));

		TestToken t = new TestToken(DOMAIN, true, false);
		registered(t, Gen.G5AES);
		// After a real registration the device id is replaced by one that does not exist: phase 2
		// answers 10 and the passcode servlet 109.
		t.deviceID = 1234567;
		assertArrayEquals(new byte[] { 10 }, t.post("InitDevice5AES", "a=1", t.sealPin(PIN, true), true));
		assertArrayEquals(new byte[] { 109 }, passcode(t, Gen.G5AES, PIN));

		TestToken desktop = new TestToken(DOMAIN, false, false);
		// A Java/17 user agent is refused by the AES servlet with 117, yet the same token still
		// registers through InitDevice4S; readConfig would throw otherwise.
		desktop.userAgent = "Java/17";
		assertArrayEquals(new byte[] { 117 }, desktop.sendKey("InitDevice4AES", true, false));
		desktop.readConfig(desktop.sendKey("InitDevice4S", false, false));
	}

	/** Registration phase 1 by PUT, with a chunked body and so without Content-Length. */
	@Test
	public void chunkedPutRegisters() throws Exception
	{
		for (Gen g : new Gen[] { Gen.G4AES, Gen.G42AES }) {
			TestToken t = new TestToken(DOMAIN, g.rsa, g.gcm);
			// The body is the exported public key followed by 16 zero bytes.
			byte[] key = new byte[t.keys.exportPubKey().length + 16];
			System.arraycopy(t.keys.exportPubKey(), 0, key, 0, key.length - 16);
			// a=0 is phase 1, and CT=1 is added only for the RSA generation.
			HttpRequest put = HttpRequest.newBuilder(URI.create(TestEnv.WEBAPP + "/" + g.init + "?S=" + DOMAIN + (g.rsa ? "&CT=1" : "") + "&a=0"))
					.version(HttpClient.Version.HTTP_1_1).header("User-Agent", TestToken.HANDSET)
					.PUT(HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofByteArray(key))).build();
			byte[] reply = HttpClient.newHttpClient().send(put, HttpResponse.BodyHandlers.ofByteArray()).body();
			assertEquals("Devices " + DOMAIN, t.readConfig(reply)[0], g.init);
		}
	}

	@Test
	public void malformedParametersGetAnErrorAndNoEmptyReply() throws Exception
	{
		TestToken t = new TestToken(DOMAIN, false, false);
		// D=x gives the error byte 5 on both servlets, while CT=x on InitDevice42AES is answered
		// with HTTP 400 rather than with an error byte.
		assertArrayEquals(new byte[] { 5 }, t.post("InitDevice4AES", "a=1&D=x", new byte[1], false));
		assertArrayEquals(new byte[] { 5 }, t.post("InitDevice5AES", "a=1&D=x", new byte[1], true));
		t.post("InitDevice42AES", "a=0&CT=x", new byte[1], false);
		assertEquals(400, t.status);
	}

	/** @return the open TCP connections to the local port, from /proc/net/tcp and tcp6 */
	private static long connectionsTo(int port) throws Exception
	{
		// In /proc/net/tcp and tcp6, column 2 is the remote address as hex IP:PORT and column 3
		// the state, where 01 is ESTABLISHED. The port is padded to four uppercase hex digits, so
		// 389 becomes ":0185". Only this host's connections to the directory port are counted.
		String remote = String.format(":%04X", port);
		long n = 0;
		for (String f : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			n += Files.readAllLines(Path.of(f)).stream().map(l -> l.trim().split("\\s+")).filter(c -> c[2].endsWith(remote) && c[3].equals("01")).count();
		return n;
	}

	/** An AD domain's passcode closes its directory connection also when the user is not in the directory. */
	@Test
	public void passcodeOfAUserMissingFromTheDirectoryLeavesNoConnectionOpen() throws Exception
	{
		String domain = TestEnv.newDomainCode();
		TestToken.seedDomain(domain, "Devices " + domain);
		TestEnv.useDirectory(domain);
		TestToken t = new TestToken(domain, false, false);
		registerUser(t, Gen.G4AES, "absent" + domain);
		int port = TestEnv.directory().getListenPort();
		long open = connectionsTo(port);
		assertTrue(t.open(passcode(t, Gen.G4AES, PIN), true, false).readUTF().matches("\\d{6}"));
		// The count after the passcode may not exceed the count before, even though the user is
		// absent from the directory.
		assertTrue(connectionsTo(port) <= open, "connections before: " + open);
	}

	@Test
	public void missingPayloadGetsItsError() throws Exception
	{
		TestToken t = new TestToken(DOMAIN, false, false);
		// An empty body gives the error byte 5 on these three servlets. The others get a null body
		// and answer HTTP 406, and only the 6AES ones are sent with the header flag.
		assertArrayEquals(new byte[] { 5 }, t.post("InitDevice4S", "a=0", new byte[0], false));
		assertArrayEquals(new byte[] { 5 }, t.post("InitDevice4AES", "a=0", new byte[0], false));
		assertArrayEquals(new byte[] { 5 }, t.post("InitDevice5AES", "a=0", new byte[0], true));
		for (String servlet : new String[] { "InitDevice42AES", "WikidCode3AES", "InitDevice6AES", "WikidCode6AES" }) {
			t.post(servlet, "a=0", null, servlet.endsWith("6AES"));
			assertEquals(406, t.status, servlet);
		}
	}

	/** Phase 2 finds the domain's RSA key in the cache that phase 1 filled, with the domain's offline key size. */
	@Test
	public void rsaRegistrationMakesAnOfflineKeyOfTheDomainsSize() throws Exception
	{
		String domain = TestEnv.newDomainCode();
		TestToken.seedDomain(domain, "Devices " + domain);
		TestEnv.execute("UPDATE domain_keys SET offlinekeysize = 2048 FROM full_domain d WHERE domain_keys.id_domain = d.id_domain AND d.code = ?", domain);
		TestToken t = new TestToken(domain, true, false);
		registered(t, Gen.G5AES);
		// 294 bytes: the X.509 encoding of a 2048-bit RSA public key (162 for 1024 bits).
		assertEquals("294", TestEnv.query("SELECT length(offkeypub) FROM devicemap WHERE deviceid = ?", t.deviceID));
	}

	/** A token servlet whose settings could not be read at its start reads them at the next request. */
	@Test
	public void servletsStartOnceTheirSettingsCanBeRead() throws Exception
	{
		// Each servlet class is registered again as "new" + name and first initialised by its
		// first request, so its start happens while parms1to1 is renamed away.
		Context ctx = (Context) TestEnv.tomcat.getHost().findChild("/wikid");
		String[] servlets = { "InitDevice4AES", "InitDevice42AES", "InitDevice5AES", "InitDevice6AES", "PreRegister", "PreRegisterLookup",
				"DomainData", "WikidCode32AES", "WikidCode5AES", "WikidCode6AES" };
		for (String s : servlets) {
			Tomcat.addServlet(ctx, "new" + s, "com.belnovia.server." + s);
			ctx.addServletMappingDecoded("/new" + s, "new" + s);
		}
		TestToken t = new TestToken(DOMAIN, false, false);
		TestEnv.execute("ALTER TABLE parms1to1 RENAME TO parms1to1_away");
		try {
			for (String s : servlets) {
				// The header flag is false only for the InitDevice4 servlets and WikidCode32AES.
				// Every servlet must answer 500 while the settings table is missing.
				t.post("new" + s, "a=2", new byte[1], !s.matches("InitDevice4.*|WikidCode32AES"));
				assertEquals(500, t.status, s);
			}
		} finally {
			TestEnv.execute("ALTER TABLE parms1to1_away RENAME TO parms1to1");
		}
		for (String s : servlets) {
			// With the table back, the same servlet instances must answer 200, so their start is
			// retried on a later request.
			t.post("new" + s, "a=2", new byte[1], !s.matches("InitDevice4.*|WikidCode32AES"));
			assertEquals(200, t.status, s);
		}
	}
}
