/*
 * Drives the token servlets other than registration and passcodes through TestToken against the
 * deployed web application, with one seeded domain shared by all tests. The helpers encode
 * payloads as DataOutputStream writes them (write), register an NTRU token through InitDevice4AES
 * (registered), and fetch a key-exchange value by asking WikidCode3AES for a passcode with KX set
 * (kxValue). exchange sends that value to KeyUtil to move a token to a new key. Passcodes from
 * tokens created this way are checked through wAuth with wClient, and each error case compares the
 * raw error reply.
 */
package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.client.wClient;
import com.belnovia.util.AESBlockCrypt;

/**
 * The token servlets besides registration and passcodes, driven by a test token through the
 * deployed web application: key exchange, pre-registration, domain data and hash; and their errors.
 */
public class TokenServicesTest
{
	/**
	 * One fresh domain serves every test in the class.
	 */
	private static final String DOMAIN = TestEnv.newDomainCode();
	private static final String PIN = "4711";
	private static final String URL = "https://login.example.com/";
	private static wClient client;

	@BeforeAll
	public static void start() throws Exception
	{
		TestEnv.webapp();
		TestEnv.wAuth();
		TestToken.seedDomain(DOMAIN, "Services " + DOMAIN);
		// The registered URL and its stored hash are set so that DomainData and GetDomainHash have
		// values to return.
		TestEnv.execute("UPDATE full_domain SET registered_url = ?, registered_url_hash = 'c2hhMjU2' WHERE code = ?", URL, DOMAIN);
		// Connects to wAuth on 8388 with the server keystore and CA store; it is used only to
		// verify passcodes.
		client = new wClient("localhost", 8388, TestEnv.BASEPATH + "private/localhost.p12", TestEnv.KEY_PASS,
				TestEnv.BASEPATH + "private/CACertStore", "changeit");
	}

	@AfterAll
	public static void close()
	{
		client.close();
	}

	/** @return the values as DataOutputStream writes them; a byte array after its length */
	private static byte[] write(Object... values) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (Object v : values) {
			// A String goes through writeUTF, a Long through writeLong and an Integer through
			// writeInt. Anything else is cast to byte[], so another type throws
			// ClassCastException.
			if (v instanceof String s)
				out.writeUTF(s);
			else if (v instanceof Long l)
				out.writeLong(l);
			else if (v instanceof Integer i)
				out.writeInt(i);
			else {
				// A byte array goes out length-first: new byte[] {7, 8} becomes the int 2 followed
				// by 7 and 8.
				out.writeInt(((byte[]) v).length);
				out.write((byte[]) v);
			}
		}
		return b.toByteArray();
	}

	/** @return the key material of a pre-registration lookup: the token's public key and 16 more bytes */
	private static byte[] keyMaterial(TestToken t)
	{
		// copyOf pads with zeros, so the 16 extra bytes are all zero.
		return Arrays.copyOf(t.keys.exportPubKey(), t.keys.exportPubKey().length + 16);
	}

	/** An NTRU token registered through InitDevice4AES. */
	private static TestToken registered() throws Exception
	{
		TestToken t = new TestToken(DOMAIN, false, false);
		// Phase 1 is sent in the body with AES. Phase 2 then sends the PIN and the seed sealed for
		// the domain.
		t.readConfig(t.sendKey("InitDevice4AES", true, false));
		t.post("InitDevice4AES", "a=1", t.sealPin(PIN, true), false);
		return t;
	}

	/** A passcode request with KX set: returns the key-exchange value appended to the passcode. */
	private static long kxValue(TestToken t) throws Exception
	{
		// The passcode reply is opened with the seed in ECB mode.
		String code = t.open(t.post("WikidCode3AES", "KX=1", t.sealPin(PIN, true), false), true, false).readUTF();
		assertTrue(code.matches("\\d{6}/-?\\d+"), code);
		// The code has the form "123456/-42"; substring(7) skips the six digits and the slash.
		return Long.parseLong(code.substring(7));
	}

	/** Asks KeyUtil (with the NTRU token's CT=0) to move the token t to the key and crypto type of next. */
	private static byte[] exchange(TestToken t, long kx, String pin, TestToken next) throws Exception
	{
		// The payload holds the domain code, the kx value, the PIN, the target crypto type (0 for
		// NTRU, 1 for RSA), and the new public key and new seed, both length-prefixed. It is
		// sealed under the old domain key and sent in the Payload header. The NTRU token has no CT
		// of its own, so CT=0 is the only one in the query.
		return t.post("KeyUtil", "CT=0", t.toDomain(write(DOMAIN, kx, pin, next.ct == null ? 0 : 1, next.keys.exportPubKey(), next.seed)), true);
	}

	@Test
	public void keyExchangeMovesTheTokenToItsNewKeyAndCryptoType() throws Exception
	{
		TestToken t = registered();
		TestToken rsa = new TestToken(DOMAIN, true, false);
		// The reply, opened with the new token's seed in GCM mode, is the domain public key for
		// the new crypto type.
		rsa.domPub = AESBlockCrypt.AES6Decrypt(rsa.seed, exchange(t, kxValue(t), PIN, rsa));
		// "1 true true" requires a single devices row with crypto type 1, the new public key, and
		// activity within the last minute.
		assertEquals("1 true true", TestEnv.query("SELECT string_agg(id_cryptotype || ' ' || (ckey = ?) || ' ' "
				+ "|| (last_activity > now() - interval '1 minute'), ',') FROM devices WHERE deviceid = ?", rsa.keys.exportPubKey(), t.deviceID));

		// The PIN, now under the domain's RSA key, opens a passcode for the new key.
		rsa.deviceID = t.deviceID;
		String code = rsa.open(rsa.post("WikidCode5AES", "", rsa.sealPin(PIN, true), true), true, false).readUTF();
		assertTrue(code.matches("\\d{6}"), code);
	}

	/** An NTRU token whose row has no crypto type, as NTRU registration leaves it, moved to a new NTRU key. */
	@Test
	public void keyExchangeToANewNtruKeyGivesPasscodesForTheNewKey() throws Exception
	{
		TestToken t = registered();
		TestToken ntru = new TestToken(DOMAIN, false, false);
		// Moving to another NTRU key returns the same domain key the old token already had.
		assertArrayEquals(t.domPub, AESBlockCrypt.AES6Decrypt(ntru.seed, exchange(t, kxValue(t), PIN, ntru)));

		ntru.deviceID = t.deviceID;
		// The new token never ran phase 1, so it takes the old token's domain key.
		ntru.domPub = t.domPub;
		String code = ntru.open(ntru.post("WikidCode3AES", "", ntru.sealPin(PIN, true), false), true, false).readUTF();
		assertTrue(code.matches("\\d{6}"), code);
	}

	@Test
	public void preRegisteredUserGetsATokenWhosePasscodesVerify() throws Exception
	{
		String user = "prereg" + DOMAIN, code = "P" + DOMAIN;
		TestEnv.execute("INSERT INTO pre_registration (id_domain, pre_registration_code, temp_name) "
				+ "SELECT id_domain, ?, ? FROM full_domain WHERE code = ?", code, user, DOMAIN);
		TestToken t = new TestToken(DOMAIN, true, true);
		// Phase a=0 answers with the raw domain public key.
		byte[] domPub = t.post("PreRegisterLookup", "a=0&cv=2", t.keys.exportPubKey(), true);
		t.domPub = domPub;
		// Phase a=1 sends the code and key material sealed. The reply has the phase 1 layout, so
		// readConfig sets deviceID and overwrites domPub.
		t.readConfig(t.post("PreRegisterLookup", "a=1&cv=2", t.toDomain(write(code, keyMaterial(t))), true));
		assertArrayEquals(domPub, t.domPub);

		// PreRegister takes the code, PIN and seed; its reply is opened with the seed in GCM mode.
		DataInputStream r = t.open(t.post("PreRegister", "a=0&cv=2", t.toDomain(write(code, PIN, t.seed)), true), true, true);
		assertEquals(0, r.readInt());
		assertEquals("Registration Succeeded", r.readUTF());
		// A pre-registration without a group leaves the user in no group.
		assertNull(TestEnv.query("SELECT id_wikid_group FROM user_group_map JOIN usermap USING (id_usermap) WHERE userid = ?", user));

		String passcode = t.open(t.post("WikidCode6AES", "", t.sealPin(PIN, true), true), true, true).readUTF();
		assertTrue(client.CheckCredentials(user, passcode, DOMAIN));
	}

	@Test
	public void domainDataAndHashGiveTheDomainsRegisteredUrl() throws Exception
	{
		TestToken t = registered();
		// DomainData answers unsealed: UTF name, two ints and the UTF registered URL.
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(t.post("DomainData", "", new byte[1], true)));
		assertEquals("Services " + DOMAIN + " 4 60 " + URL, d.readUTF() + " " + d.readInt() + " " + d.readInt() + " " + d.readUTF());

		String h = "H=" + URLEncoder.encode(URL, StandardCharsets.UTF_8);
		// Only the seed is sent, sealed. The URL travels URL-encoded in H, and the reply is opened
		// in ECB mode.
		DataInputStream r = t.open(t.post("GetDomainHash", h, t.toDomain(write(t.seed)), false), true, false);
		assertEquals(URL + " c2hhMjU2", r.readUTF() + " " + r.readUTF());
	}

	/** A device unknown to the server, or known but in no domain, gets GetDomainHash's device error. */
	@Test
	public void domainHashForAnUnknownOrUnmappedDeviceGetsItsError() throws Exception
	{
		TestToken t = registered();
		String h = "H=" + URLEncoder.encode(URL, StandardCharsets.UTF_8);
		// Marking the devicemap deleted leaves the device known but in no domain.
		TestEnv.execute("UPDATE full_devicemap SET deleted = true WHERE deviceid = ?", t.deviceID);
		assertArrayEquals(new byte[] { 101 }, t.post("GetDomainHash", h, t.toDomain(write(t.seed)), false));
		// An id the server never issued.
		t.deviceID = 1234567;
		assertArrayEquals(new byte[] { 101 }, t.post("GetDomainHash", h, t.toDomain(write(t.seed)), false));
	}

	@Test
	public void badPreRegistrationCodeWrongPinExpiredKeyExchangeAndLicenceGetTheirErrors() throws Exception
	{
		TestToken t = new TestToken(DOMAIN, true, true);
		t.domPub = t.post("PreRegisterLookup", "a=0&cv=2", t.keys.exportPubKey(), true);
		// An unknown code gets the ASCII reply "4".
		assertArrayEquals("4".getBytes(), t.post("PreRegisterLookup", "a=1&cv=2", t.toDomain(write("nocode", keyMaterial(t))), true));
		// Registers through InitDevice6AES so that PreRegister has a known device.
		t.readConfig(t.sendKey("InitDevice6AES", true, true));
		DataInputStream r = t.open(t.post("PreRegister", "a=0&cv=2", t.toDomain(write("nocode", PIN, t.seed)), true), true, true);
		assertEquals(-301, r.readInt());

		// With the v4 CA file and no licence, a valid code is refused.
		TestEnv.execute("INSERT INTO pre_registration (id_domain, pre_registration_code, temp_name) "
				+ "SELECT id_domain, 'L' || code, 'licence' || code FROM full_domain WHERE code = ?", DOMAIN);
		Path v4CA = Path.of(TestEnv.BASEPATH + "private/WiKID4CA.cer");
		// An empty WiKID4CA.cer file is enough for the check. It is deleted in finally so other
		// tests run without it.
		Files.writeString(v4CA, "");
		try {
			// With deviceID reset to 0, post leaves D out of the query.
			t.deviceID = 0;
			assertArrayEquals("SYSTEM_ERROR".getBytes(), t.post("PreRegisterLookup", "a=1&cv=2", t.toDomain(write("L" + DOMAIN, keyMaterial(t))), true));
		} finally {
			Files.delete(v4CA);
		}

		TestToken ntru = registered();
		long kx = kxValue(ntru);
		// A wrong PIN with a valid kx value.
		assertArrayEquals(new byte[] { 104 }, exchange(ntru, kx, "0000", t));
		// TimeCop deletes key-exchange values older than a minute.
		TestEnv.execute("DELETE FROM key_exchange WHERE deviceid = ?", ntru.deviceID);
		assertArrayEquals(new byte[] { 121 }, exchange(ntru, kx, PIN, t));
	}

	/** A used pre-registration keeps its user; its placeholder code is no code to register with. */
	@Test
	public void usedPreRegistrationIsNotFoundAgain() throws Exception
	{
		String used = "-- Registered --";
		// An id_usermap of 0 and the placeholder code mark the pre-registration as used.
		TestEnv.execute("INSERT INTO pre_registration (id_domain, pre_registration_code, temp_name, id_usermap) "
				+ "SELECT id_domain, ?, 'used' || code, 0 FROM full_domain WHERE code = ?", used, DOMAIN);
		TestToken t = new TestToken(DOMAIN, true, true);
		t.domPub = t.post("PreRegisterLookup", "a=0&cv=2", t.keys.exportPubKey(), true);
		assertArrayEquals("4".getBytes(), t.post("PreRegisterLookup", "a=1&cv=2", t.toDomain(write(used, keyMaterial(t))), true));
		t.readConfig(t.sendKey("InitDevice6AES", true, true));
		DataInputStream r = t.open(t.post("PreRegister", "a=0&cv=2", t.toDomain(write(used, PIN, t.seed)), true), true, true);
		assertEquals(-301, r.readInt());
	}

	@Test
	public void malformedParametersOfPreRegistrationGetAnError() throws Exception
	{
		TestToken t = new TestToken(DOMAIN, false, false);
		// This NTRU token has no CT of its own, so the non-numeric CT=x is the only one. Likewise
		// deviceID is 0, so D=x is the only D.
		assertArrayEquals(new byte[] { 5 }, t.post("PreRegisterLookup", "a=0&CT=x", t.keys.exportPubKey(), true));
		assertArrayEquals(new byte[] { 5 }, t.post("PreRegister", "a=0&D=x", new byte[1], true));
	}

	/** A token whose key was deleted after its passcode request changes no key and is told so. */
	@Test
	public void keyExchangeOfADeletedDeviceFails() throws Exception
	{
		TestToken t = registered();
		long kx = kxValue(t);
		// The device row is deleted after the kx value was issued and before the exchange.
		TestEnv.execute("UPDATE full_devices SET deleted = true WHERE deviceid = ?", t.deviceID);
		assertArrayEquals(new byte[] { (byte) 255 }, exchange(t, kx, PIN, new TestToken(DOMAIN, true, false)));
	}

	@Test
	public void domainDataOfADomainWithoutUrlGivesAnEmptyUrl() throws Exception
	{
		String domain = TestEnv.newDomainCode();
		TestToken.seedDomain(domain, "Services " + domain);
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(new TestToken(domain, false, false).post("DomainData", "", new byte[1], true)));
		// A domain with no registered URL returns an empty UTF string in its place.
		assertEquals("Services " + domain + " 4 60 ", d.readUTF() + " " + d.readInt() + " " + d.readInt() + " " + d.readUTF());
	}
}
