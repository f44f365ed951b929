package com.belnovia.radius.authserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.aaa4j.radius.core.attribute.RawAttribute;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.PacketCodec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.radius.test.ClientTest;
import com.belnovia.server.ipc.wIPCClient;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.RADIUSClient;
import com.theorem.radserver3.VendorSpecific;
import com.theorem.radserver3.eap.EAPMD5Client;
import com.theorem.radserver3.module.LEAPCLIENT;
import com.theorem.radserver3.radutil.MSCHAP;

/**
 * The RADIUS server started as its main() starts it, with a NAS file naming 127.0.0.1 and a
 * network client ::1 (LEAP) that only the database knows; stopped over IPC at the end.
 */
public class AuthServerTest
{
	private static final String SECRET = "file-secret", DB_SECRET = "db-secret", PIN = "4711";
	/**
	 * Filled with random bytes in setup; stored as the domain's publickey and also passed to
	 * TestEnv.newOfflineDevice, so the device and the domain share the same key bytes.
	 */
	private static final byte[] DOMAIN_KEY = new byte[162];
	private static String domain;
	private static long domainId;

	@BeforeAll
	public static void start() throws Exception
	{
		TestEnv.wAuth();
		domain = TestEnv.newDomainCode();
		new SecureRandom().nextBytes(DOMAIN_KEY);
		// RETURNING makes TestEnv.query yield the new key, which id() parses to a long.
		domainId = id("INSERT INTO full_domain (code, name, publickey) VALUES (?, 'radius', ?) RETURNING id_domain", domain, DOMAIN_KEY);
		long nc = id("INSERT INTO full_network_client (name, ip, secret, id_domain) VALUES ('v6', inet('::1'), ?, ?) RETURNING id_nc",
				DB_SECRET, domainId);
		TestEnv.execute("INSERT INTO network_client_eap_type (id_nc, eap_type) VALUES (?, 1)", nc);
		File props = File.createTempFile("WikidCode", ".properties");
		props.deleteOnExit();
		Files.writeString(props.toPath(), "radius_accessclass=com.belnovia.radius.access.WikidAccess4\nwauth_host=localhost\nwauth_port=8388\n"
				+ "wauth_kfile=" + TestEnv.BASEPATH + "private/localhost.p12\nwauth_pass=" + TestEnv.KEY_PASS + "\n"
				+ "auth_port=1812\nacct_port=1813\nradMaxPack=50\nradMinPack=2\ntotalNas=1\nNAS1=nasName=/127.0.0.1,nasdomain=" + domain + ",nassecret="
				+ SECRET + "\n");
		// main returns while the server keeps listening on 1812 and 1813; the tests rely on this
		// and run right after.
		AuthServer.main(new String[] { props.getPath() });
	}

	@AfterAll
	public static void stopOverIpc() throws Exception
	{
		// After STOP and a short pause, binding 1812 here throws if the server still holds the
		// port, so a successful bind shows the auth port was released.
		wIPCClient.ipcCommand(8390, "STOP", null);
		Thread.sleep(300);
		new DatagramSocket(1812).close();
	}

	private static long id(String sql, Object... params) throws Exception
	{
		return Long.parseLong(TestEnv.query(sql, params));
	}

	/** A user of the test domain with the given current passcode (none for null). */
	private static String user(String userid, String code) throws Exception
	{
		// nanoTime gives every user its own device id. A null code writes no curr_codes row, so
		// that user has no passcode at all.
		long dm = id("INSERT INTO full_devicemap (deviceid, domainid) VALUES (?, ?) RETURNING id_devicemap",
				System.nanoTime(), domainId);
		TestEnv.execute("INSERT INTO full_usermap (id_devicemap, userid) VALUES (?, ?)", dm, userid);
		if (code != null)
			TestEnv.execute("INSERT INTO curr_codes (code, id_devicemap) VALUES (?, ?)", code, dm);
		return userid;
	}

	private static String console(String input, String... args)
	{
		// Swaps System.in and System.out so that ClientTest.main reads the scripted lines and its
		// output is captured; both are put back in finally even if main throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(buf, true));
		try {
			ClientTest.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString();
	}

	private static RADIUSClient client(String host, String secret) throws Exception
	{
		return new RADIUSClient(host, 1812, secret, 3000);
	}

	private static AttributeList named(String user)
	{
		AttributeList l = new AttributeList();
		// Attribute 1 is User-Name; attribute 80 is added with no value.
		l.addAttribute(1, user);
		l.addAttribute(80);
		return l;
	}

	@Test
	public void consoleClientLogsInOnceWithTheCurrentPasscodeAndGetsTheOfflineChallengeForNone() throws Exception
	{
		String u = user("pap-user", "123456");
		String[] args = { "127.0.0.1", "127.0.0.1", SECRET };
		// The console script is the user name, then the passcode. The wrong code is denied, the
		// right one granted once, and the same code a second time is denied.
		assertTrue(console(u + "\n654321\n", args).contains("Access Denied"));
		String granted = console(u + "\n123456\n", args);
		assertTrue(granted.contains("Access Granted") && granted.contains("Reply-Message = \"Access Granted\""), granted);
		assertTrue(console(u + "\n123456\n", args).contains("Access Denied"), "a used passcode is refused");

		// An empty passcode draws the offline challenge, and 42 is given as the answer; it does
		// not match, so access is denied after the challenge.
		String challenged = console(u + "\n\n42\n", args);
		assertTrue(challenged.matches("(?s).*Offline Challenge \\d+: .*Access Denied.*"), challenged);
	}

	@Test
	public void chapChecksThePasscodeOnceAndChallengesAnEmptyOne() throws Exception
	{
		String u = user("chap-user", "234567");
		RADIUSClient rc = client("127.0.0.1", SECRET);
		// Wrong code gives 3, the right code 2 with Reply-Message (18) "Access Granted", the
		// reused code 3, and an empty one 11 with an offline challenge message.
		assertEquals(3, rc.authenticate(chap(u, "234568")));
		assertEquals(2, rc.authenticate(chap(u, "234567")));
		assertEquals("Access Granted", rc.getAttributes().getStringAttribute(18));
		assertEquals(3, rc.authenticate(chap(u, "234567")));
		assertEquals(11, rc.authenticate(chap(u, "")));
		assertTrue(rc.getAttributes().getStringAttribute(18).startsWith("Offline Challenge "));
	}

	/** The answer to the offline challenge is checked by wAuth, in the PAP and in the CHAP form. */
	@Test
	public void offlineChallengeAcceptsTheTokensResponseThroughWAuth() throws Exception
	{
		String deviceid = TestEnv.newOfflineDevice(domain, DOMAIN_KEY, PIN)[0];
		String u = "offline-user";
		TestEnv.execute("INSERT INTO full_usermap (id_devicemap, userid) SELECT id_devicemap, ? FROM full_devicemap WHERE deviceid = ?",
				u, Long.parseLong(deviceid));
		RADIUSClient rc = client("127.0.0.1", SECRET);
		// Four rounds: PAP and CHAP, each with a wrong and a right answer. Each round first sends
		// an empty password to obtain the challenge from State (24), then returns that State with
		// the response. The wrong response is computed for the challenge with "0" appended.
		for (boolean chap : new boolean[] { false, true }) {
			for (boolean right : new boolean[] { false, true }) {
				assertEquals(11, chap ? rc.authenticate(chap(u, "")) : rc.authenticate(u, "", new AttributeList()));
				String challenge = rc.getAttributes().getStringAttribute(24);
				String response = TestEnv.offlineCode(deviceid, PIN, right ? challenge : challenge + "0", "SHA1");
				AttributeList l = chap ? chap(u, response) : new AttributeList();
				l.addAttribute(24, challenge);
				assertEquals(right ? 2 : 3, chap ? rc.authenticate(l) : rc.authenticate(u, response, l), "chap " + chap + ", right " + right);
			}
		}
	}

	/**
	 * Builds CHAP attributes as RFC 2865 and RFC 1994 define them. CHAP-Password (3) is 17 bytes:
	 * the identifier 9, then MD5 over 9, the password bytes and the challenge. CHAP-Challenge (60)
	 * is 16 bytes of 7. For "234567" the digest input is 1 + 6 + 16 = 23 bytes.
	 */
	private static AttributeList chap(String user, String password) throws Exception
	{
		byte[] challenge = new byte[16];
		Arrays.fill(challenge, (byte) 7);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update((byte) 9);
		md5.update(password.getBytes());
		// digest(challenge) appends the challenge before finishing, which puts it last in the hash
		// input, after the id and the password.
		byte[] hash = md5.digest(challenge);
		byte[] chapPassword = new byte[17];
		chapPassword[0] = 9;
		System.arraycopy(hash, 0, chapPassword, 1, 16);
		AttributeList l = named(user);
		l.addAttribute(3, chapPassword);
		l.addAttribute(60, challenge);
		return l;
	}

	@Test
	public void passcodesAreComparedAsTextAndAMissingOneMatchesNothing() throws Exception
	{
		RADIUSClient rc = client("127.0.0.1", SECRET);
		String u = user("ad-user", "Xk7#pQ2m");
		// A passcode with letters and symbols is accepted, so codes are compared as text. The user
		// without a curr_codes row is refused even for "-1".
		assertEquals(2, rc.authenticate(u, "Xk7#pQ2m", new AttributeList()));
		assertEquals(3, rc.authenticate(user("no-code-user", null), "-1", new AttributeList()));
	}

	@Test
	public void aNasKnownOnlyToTheDatabaseIsLookedUpWithItsSecretAndDomain() throws Exception
	{
		String u = user("v6-user", "345678");
		// The same user and code from ::1: the file's secret gets code 0 back from the client, and
		// only the database secret gets 2.
		assertEquals(0, client("::1", SECRET).authenticate(u, "345678", new AttributeList()), "the file's secret is not this NAS's");
		assertEquals(2, client("::1", DB_SECRET).authenticate(u, "345678", new AttributeList()));
	}

	/** The same user id in another domain, in a group read later, adds none of its group's attributes. */
	@Test
	public void groupAttributesComeFromTheGroupsOfTheUserInTheNasDomain() throws Exception
	{
		// twin-user exists both in the test domain and in a second domain. Each domain gets a
		// group with Filter-Id (11) set to its own code, and the other domain's group has the
		// lower precedence 0.
		String u = user("twin-user", "890123"), other = TestEnv.newDomainCode();
		long dm = id("INSERT INTO full_devicemap (deviceid, domainid) VALUES (?, ?) RETURNING id_devicemap", System.nanoTime(),
				id("INSERT INTO full_domain (code, name) VALUES (?, 'other') RETURNING id_domain", other));
		TestEnv.execute("INSERT INTO full_usermap (id_devicemap, userid) VALUES (?, ?)", dm, u);
		for (String code : new String[] { domain, other }) {
			long g = id("INSERT INTO wikid_group (name, precedence) VALUES (?, ?) RETURNING id_wikid_group", "radius " + code, code.equals(domain) ? 1 : 0);
			TestEnv.execute("INSERT INTO group_radius_attrib (id_wikid_group, akey, avalue) VALUES (?, '11', ?)", g, code);
			// The join on domain code attaches each group only to the usermap of twin-user in that
			// group's domain.
			TestEnv.execute("INSERT INTO user_group_map (id_usermap, id_wikid_group) SELECT id_usermap, ? FROM usermap JOIN devicemap USING (id_devicemap) "
					+ "JOIN domain ON domainid = id_domain WHERE userid = ? AND code = ?", g, u, code);
		}
		RADIUSClient rc = client("127.0.0.1", SECRET);
		assertEquals(2, rc.authenticate(u, "890123", new AttributeList()));
		// Only the NAS domain's code comes back in Filter-Id, so the other domain's group
		// contributed nothing.
		assertEquals(domain, rc.getAttributes().getStringAttribute(11));
	}

	/** A NAS lookup that fails (here: the view is away) drops that packet; the server goes on. */
	@Test
	public void aFailedLookupOfAnUnknownNasDropsThePacketOnly() throws Exception
	{
		// An Access-Request for "nobody" with an all-zero authenticator, sent from 127.0.0.2. That
		// address is not in the NAS file, so the server must query radius_nc_view, which is
		// renamed away first.
		byte[] req = new PacketCodec(new StandardDictionary()).encodeRequest(new Packet(1, List.of(new RawAttribute(1, "nobody".getBytes()))),
				SECRET.getBytes(), new byte[16]);
		TestEnv.execute("ALTER VIEW radius_nc_view RENAME TO radius_nc_view_away");
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			s.send(new DatagramPacket(req, req.length, InetAddress.getByName("127.0.0.1"), 1812));
			// Gives the server time to handle the packet while the view is still missing; finally
			// restores the view even if sending fails.
			Thread.sleep(1000);
		} finally {
			TestEnv.execute("ALTER VIEW radius_nc_view_away RENAME TO radius_nc_view");
		}
		// A normal request afterwards is still accepted, so the failed lookup cost only the one
		// packet.
		assertEquals(2, client("127.0.0.1", SECRET).authenticate(user("after-lookup-user", "901234"), "901234", new AttributeList()));
	}

	@Test
	public void accountingIsAnswered() throws Exception
	{
		PacketCodec codec = new PacketCodec(new StandardDictionary());
		// Attribute 1 is User-Name, 40 Acct-Status-Type with the value 1, and 44 Acct-Session-Id.
		List<org.aaa4j.radius.core.attribute.Attribute<?>> attrs = List.of(new RawAttribute(1, "acct-user".getBytes()),
				new RawAttribute(40, new byte[] { 0, 0, 0, 1 }), new RawAttribute(44, "session-1".getBytes()));
		byte[] req = codec.encodeRequest(new Packet(4, attrs), SECRET.getBytes(), new byte[16]);
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			s.send(new DatagramPacket(req, req.length, InetAddress.getByName("127.0.0.1"), 1813));
			DatagramPacket dp = new DatagramPacket(new byte[4096], 4096);
			s.receive(dp);
			// The response authenticator is checked against the request's, which sits at bytes 4
			// to 19 of the encoded request, after code, identifier and the two length bytes.
			Packet resp = codec.decodeResponse(Arrays.copyOf(dp.getData(), dp.getLength()), SECRET.getBytes(),
					Arrays.copyOfRange(req, 4, 20));
			assertEquals(5, resp.getCode());
			assertEquals("Accounting Packet Received and Logged", ((TextData) resp.getAttributes().get(0).getData()).getValue());
		}
	}

	@Test
	public void msChapV2AnswersWithTheAuthenticatorResponseAndV1IsChecked() throws Exception
	{
		String u = user("mschap-user", "456789");
		RADIUSClient rc = client("127.0.0.1", SECRET);
		AttributeList wrong = named(u);
		// createMSCHAP2 adds the vendor 311 challenge and response sub-attributes to the list; a
		// wrong password gets 3.
		rc.createMSCHAP2(u.getBytes(), "456780".getBytes(), wrong);
		assertEquals(3, rc.authenticate(wrong));

		AttributeList l = named(u);
		rc.createMSCHAP2(u.getBytes(), "456789".getBytes(), l);
		assertEquals(2, rc.authenticate(l));
		assertEquals("Access Granted", rc.getAttributes().getStringAttribute(18));
		VendorSpecific ms = l.getVendorSpecific(311)[0];
		// The MS-CHAP2-Response (25) layout is ident 1, flags 1, peer challenge 16, reserved 8,
		// NT-Response 24, which is 50 bytes: peer challenge at 2 to 17 and NT-Response at 26 to
		// 49.
		byte[] resp = l.getVendorSpecific(311)[1].getSubAttribute(25);
		String s = MSCHAP.authenticatorResponse("456789".getBytes(), Arrays.copyOfRange(resp, 26, 50),
				Arrays.copyOfRange(resp, 2, 18), ms.getSubAttribute(11), u.getBytes());
		// MS-CHAP2-Success (26) starts with an ident byte followed by the authenticator response
		// text, hence the comparison from offset 1.
		byte[] success = rc.getAttributes().getVendorSpecific(311)[0].getSubAttribute(26);
		assertEquals(s, new String(success, 1, success.length - 1, StandardCharsets.US_ASCII));
		assertEquals(3, rc.authenticate(l), "a used passcode is refused");

		String v1 = user("mschap1-user", "567890");
		// MS-CHAP v1: an 8-byte challenge of 3s and a 50-byte MS-CHAP-Response with ident 0, flags
		// 1 at index 1 and the NT response at 26 to 49, leaving the LM part zero. Sub-attribute 11
		// is the challenge and 1 the response.
		byte[] challenge = new byte[8];
		Arrays.fill(challenge, (byte) 3);
		byte[] response = new byte[50];
		response[1] = 1;
		System.arraycopy(MSCHAP.ntChallengeResponse(challenge, "567890".getBytes()), 0, response, 26, 24);
		VendorSpecific c = new VendorSpecific(311);
		c.addAttribute(11, challenge);
		c.addAttribute(1, response);
		AttributeList l1 = named(v1);
		l1.addAttribute(c.getAttribute());
		assertEquals(2, rc.authenticate(l1));
		assertEquals("Access Granted", rc.getAttributes().getStringAttribute(18));
	}

	@Test
	public void eapMd5AcceptsTheCurrentPasscodeOnce() throws Exception
	{
		String u = user("eap-user", "678901");
		RADIUSClient rc = client("127.0.0.1", SECRET);
		// A new EAPMD5Client for each attempt; wrong code refused, right code accepted once, then
		// refused on reuse.
		assertFalse(new EAPMD5Client(rc, named(u)).authenticate("678900".getBytes()));
		assertTrue(new EAPMD5Client(rc, named(u)).authenticate("678901".getBytes()));
		assertEquals("Access Granted", rc.getAttributes().getStringAttribute(18));
		assertFalse(new EAPMD5Client(rc, named(u)).authenticate("678901".getBytes()));
	}

	@Test
	public void leapRunsItsThreeRoundsForTheCurrentPasscode() throws Exception
	{
		String u = user("leap-user", "789012");
		// LEAP is run against ::1 with the database secret, the client that carries the EAP type
		// row.
		RADIUSClient rc = client("::1", DB_SECRET);
		assertFalse(leap(rc, u, "789010").authenticate());
		assertFalse(leap(rc, "nobody", "-1").authenticate(), "an unknown user is refused");
		LEAPCLIENT ok = leap(rc, u, "789012");
		assertTrue(ok.authenticate());
		assertEquals(16, ok.getSessionKey().length);
		assertEquals("Access Granted", rc.getAttributes().getStringAttribute(18));
		assertFalse(leap(rc, u, "789012").authenticate(), "a used passcode is refused");
	}

	private static LEAPCLIENT leap(RADIUSClient rc, String user, String password) throws Exception
	{
		// The module is looked up by name on the client and cast; each call returns a fresh
		// configured LEAP exchange for one attempt.
		LEAPCLIENT leap = (LEAPCLIENT) rc.getModuleInstance("LEAPCLIENT", rc);
		leap.setUserName(user);
		leap.setLEAPIdentity(user);
		leap.setPassword(password.getBytes());
		leap.setCommonAttributes(new AttributeList());
		return leap;
	}
}
