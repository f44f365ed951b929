/*
 * Runs the socket server as its main() would and drives it through wClient transactions, checking
 * replies against rows read back with TestEnv.query. start() seeds one domain with three allowed
 * attempts and one lacking a device domain name, then opens the single client that every test and
 * helper uses; close() releases it. Devices and passcodes are inserted straight into the database
 * through TestEnv.newDevice and newCode, and each test registers its own user on its own devices
 * so tests do not interfere.
 */
package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.client.wClient;
import com.belnovia.server.transaction.PingTransaction;
import com.belnovia.server.transaction.RegisterUserTransaction;
import com.belnovia.server.transaction.VerifyTransaction;

/**
 * wAuth started as its main() starts it, driven through wClient over the 8388 socket, with a
 * domain, devices and registration codes seeded as the token servlets would leave them.
 */
public class wAuthTest
{
	private static final String DOMAIN = TestEnv.newDomainCode();
	private static wClient client;

	@BeforeAll
	public static void start() throws Exception
	{
		// The server must be listening before the client below connects.
		TestEnv.wAuth();
		TestEnv.execute("INSERT INTO full_domain (code, name, ddname, maxattempts) VALUES (?, ?, ?, 3)",
				DOMAIN, "wAuthTest", "wAuthTest " + DOMAIN);
		// a domain without a device domain name must not spoil the domain list
		TestEnv.execute("INSERT INTO full_domain (code, name) VALUES (?, 'wAuthTest unnamed')", TestEnv.newDomainCode());
		// The client presents the keystore and trusts the given CA store; it is shared by all
		// tests and closed in close().
		client = new wClient("localhost", 8388, TestEnv.BASEPATH + "private/localhost.p12", TestEnv.KEY_PASS,
				TestEnv.BASEPATH + "private/CACertStore", "changeit");
	}

	@AfterAll
	public static void close()
	{
		client.close();
	}

	/** A current passcode of the device, as the passcode servlet stores it. */
	private static void newCode(String deviceid, String code) throws Exception
	{
		// The passcode stays current for one minute and is tied to the device's internal id.
		TestEnv.execute("INSERT INTO curr_codes (code, expire, id_devicemap) "
				+ "SELECT ?, now() + interval '1 minute', id_devicemap FROM full_devicemap WHERE deviceid = ?", code, Long.parseLong(deviceid));
	}

	private static RegisterUserTransaction register(String user, String regcode, String domain) throws Exception
	{
		RegisterUserTransaction t = new RegisterUserTransaction(RegisterUserTransaction.FORMAT_NEW);
		t.setUser_id(user);
		t.setRegistration_code(regcode);
		t.setDomaincode(domain);
		// The reply is parsed in the request's format to read its result and error fields.
		return new RegisterUserTransaction(client.sendTransaction(t), t.getFormat());
	}

	/** A new device with a user registered on it; returns the deviceid. */
	private static String registeredUser(String user) throws Exception
	{
		String[] device = TestEnv.newDevice(DOMAIN);
		assertEquals("0", register(user, device[1], DOMAIN).getError_code());
		return device[0];
	}

	/** A column of the usermap row on the device. */
	private static String user(String column, String deviceid) throws Exception
	{
		// column is concatenated into the SQL, so only the fixed column names used by these tests
		// are passed in.
		return TestEnv.query("SELECT um." + column + " FROM usermap um JOIN devicemap dm ON um.id_devicemap = dm.id_devicemap "
				+ "WHERE dm.deviceid = ?", Long.parseLong(deviceid));
	}

	@Test
	public void registeredUserVerifiesACurrentPasscodeOnce() throws Exception
	{
		assertTrue(client.isConnected());
		// the other form trusts the CA in the client's own certificate chain
		wClient plain = new wClient("localhost", 8388, TestEnv.BASEPATH + "private/localhost.p12", TestEnv.KEY_PASS);
		assertTrue(plain.isConnected());
		plain.close();
		assertEquals("ACK", new PingTransaction(client.sendTransaction(new PingTransaction("hello"))).getValue());
		// getDomains maps the device domain name to the code, so the unnamed domain seeded in
		// start() must not break the lookup.
		assertEquals(DOMAIN, client.getDomains().get("wAuthTest " + DOMAIN));

		String[] device = TestEnv.newDevice(DOMAIN);
		RegisterUserTransaction reply = register("alice", device[1], DOMAIN);
		assertEquals("SUCESS", reply.getResult());
		assertEquals("0", reply.getError_code());
		assertEquals(Long.parseLong(device[0]), reply.getDeviceID());
		// the code is used up, and TimeCop's clean-up of unregistered devices passes the device by
		assertEquals("0", TestEnv.query("SELECT count(*) FROM tempregcodes WHERE regcode = ?", device[1]));
		// Two counts are summed in one query: 2 means both tables hold the device with init_expire
		// more than ten years ahead.
		assertEquals("2", TestEnv.query("SELECT (SELECT count(*) FROM devices WHERE deviceid = ? AND init_expire > now() + interval '10 years')"
				+ " + (SELECT count(*) FROM devicemap WHERE deviceid = ? AND init_expire > now() + interval '10 years')",
				Long.parseLong(device[0]), Long.parseLong(device[0])));

		newCode(device[0], "K7#m2Q");
		// A code differing in its last character fails, the right code passes with the name in
		// another case, and reusing it fails; bads then reads 1.
		assertFalse(client.CheckCredentials("alice", "K7#m2R", DOMAIN));
		assertTrue(client.CheckCredentials("ALICE", "K7#m2Q", DOMAIN));
		assertFalse(client.CheckCredentials("alice", "K7#m2Q", DOMAIN));
		assertEquals("1", user("bads", device[0]));
		assertTrue(user("last_activity", device[0]) != null);
	}

	@Test
	public void anotherDeviceIsAddedToAUserWithItsCurrentPasscode() throws Exception
	{
		String first = registeredUser("frank");
		String[] second = TestEnv.newDevice(DOMAIN);
		newCode(first, "246810");
		// A wrong passcode or an unknown user gives 1; only the first device's current code, with
		// any case of the name, adds the second device, whose own code then verifies.
		assertEquals("1", add("frank", second[1], "135791"));
		assertEquals("1", add("nobody", second[1], "246810"));
		assertEquals("0", add("FRANK", second[1], "246810"));
		newCode(second[0], "112233");
		assertTrue(client.CheckCredentials("frank", "112233", DOMAIN));
	}

	private static String add(String user, String regcode, String passcode) throws Exception
	{
		RegisterUserTransaction t = new RegisterUserTransaction(RegisterUserTransaction.FORMAT_ADD);
		t.setUser_id(user);
		t.setRegistration_code(regcode);
		t.setDomaincode(DOMAIN);
		t.setPasscode(passcode);
		return new RegisterUserTransaction(client.sendTransaction(t), t.getFormat()).getError_code();
	}

	@Test
	public void userIsDisabledAtTheDomainsNumberOfBadAttempts() throws Exception
	{
		String deviceid = registeredUser("bob");
		newCode(deviceid, "123456");
		// With maxattempts 3, two failures leave status 1; the third sets status 0, bads 3 and a
		// disable date, after which even the right code fails.
		assertFalse(client.CheckCredentials("bob", "000001", DOMAIN));
		assertFalse(client.CheckCredentials("bob", "000002", DOMAIN));
		assertEquals("1", user("status", deviceid));
		assertFalse(client.CheckCredentials("bob", "000003", DOMAIN));
		assertEquals("0", user("status", deviceid));
		assertEquals("3", user("bads", deviceid));
		assertTrue(user("disable_date", deviceid) != null);
		assertFalse(client.CheckCredentials("bob", "123456", DOMAIN));
	}

	@Test
	public void chapResponseToTheCurrentPasscodeVerifiesOnce() throws Exception
	{
		String deviceid = registeredUser("carol");
		newCode(deviceid, "654321");
		// A random 16-byte challenge, reused for all three attempts so the last one replays the
		// valid response.
		byte[] challenge = new byte[16];
		new SecureRandom().nextBytes(challenge);
		assertEquals("INVALID", chap("carol", (byte) 7, "111111", challenge));
		assertEquals("VALID", chap("carol", (byte) 7, "654321", challenge));
		assertEquals("INVALID", chap("carol", (byte) 7, "654321", challenge));
	}

	private static String chap(String user, byte id, String secret, byte[] challenge) throws Exception
	{
		// The response is MD5 over the id byte, the secret and the challenge in that order; the
		// password sent is the id followed by the 16 digest bytes, 17 bytes in all.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(id);
		md5.update(secret.getBytes());
		byte[] response = md5.digest(challenge);
		byte[] password = new byte[17];
		password[0] = id;
		System.arraycopy(response, 0, password, 1, 16);
		VerifyTransaction t = new VerifyTransaction(VerifyTransaction.FORMAT_CHAP);
		t.setUser_id(user);
		t.setDomaincode(DOMAIN);
		t.setChap_password(password);
		t.setChap_challenge(challenge);
		return new VerifyTransaction(client.sendTransaction(t), t.getFormat()).getResult();
	}

	@Test
	public void badDomainRegistrationCodeOrTakenUserGiveTheirErrorNumbers() throws Exception
	{
		registeredUser("dave");
		String[] device = TestEnv.newDevice(DOMAIN);
		// Bad domain gives 3, unknown code 1, taken name 4; once the still-unused code is expired,
		// it too gives 1.
		assertEquals("3", register("erin", device[1], "000000000001").getError_code());
		assertEquals("1", register("erin", "no such code", DOMAIN).getError_code());
		RegisterUserTransaction taken = register("DAVE", device[1], DOMAIN);
		assertEquals("4", taken.getError_code());
		assertEquals("FAILED", taken.getResult());
		TestEnv.execute("UPDATE tempregcodes SET expiration = now() - interval '1 minute' WHERE regcode = ?", device[1]);
		assertEquals("1", register("erin", device[1], DOMAIN).getError_code());
	}

	@Test
	public void registrationValuesWithMarkupCharactersTravelAsSent() throws Exception
	{
		RegisterUserTransaction t = new RegisterUserTransaction(RegisterUserTransaction.FORMAT_NEW);
		t.setUser_id("ken");
		t.setRegistration_code(TestEnv.newDevice(DOMAIN)[1]);
		t.setDomaincode(DOMAIN);
		t.setGroupName("R&D <lab>");
		// with the v4 CA file and no licence the registration is refused with the request's values
		Path v4CA = Path.of(TestEnv.BASEPATH + "private/WiKID4CA.cer");
		// An empty file is enough to trigger the refusal; the finally deletes it so later
		// registrations are not blocked.
		Files.writeString(v4CA, "");
		try {
			RegisterUserTransaction reply = new RegisterUserTransaction(client.sendTransaction(t), t.getFormat());
			assertEquals("BLOCKED", reply.getResult());
			assertEquals("R&D <lab>", reply.getGroupName());
		} finally {
			Files.delete(v4CA);
		}
		// The same request then succeeds, showing the refused attempt left the registration code
		// unused.
		assertEquals("0", new RegisterUserTransaction(client.sendTransaction(t), t.getFormat()).getError_code());
	}
}
