/*
 * Sets up a domain, a device with a PIN and an offline key, a user and a live passcode directly in
 * the database. It points the LDAP_* settings at a local wAuth and then authenticates the uid
 * taken from a DN. A passcode authenticates only once. The offline response is computed with
 * wAuthImpl for one chosen challenge.
 */
package com.belnovia.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.server.wAuthImpl;

/**
 * The LDAP helper reads the LDAP_* settings and checks the password of a DN through a running
 * wAuth: one word as a passcode, two as an offline challenge and response.
 */
public class WiKIDLdapAccessTest
{
	@Test
	public void passcodeOrOfflinePairOfTheUidInTheDnAuthenticates() throws Exception
	{
		TestEnv.wAuth();
		String domain = TestEnv.newDomainCode();
		long deviceid = Long.parseLong(TestEnv.newDomainCode());
		byte[] domainKey = new byte[162], deviceKey = new byte[162], offlineKey = new byte[162];
		new SecureRandom().nextBytes(domainKey);
		new SecureRandom().nextBytes(deviceKey);
		new SecureRandom().nextBytes(offlineKey);
		Cipher aes = Cipher.getInstance("AES");
		// The PIN is stored encrypted with an AES key taken from the first 16 bytes of the domain
		// key. Arrays.copyOf pads the PIN with zero bytes to 64 before encryption.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(domainKey, 0, 16, "AES"));
		TestEnv.execute("INSERT INTO full_domain (code, name, publickey) VALUES (?, 'ldap', ?)", domain, domainKey);
		TestEnv.execute("INSERT INTO full_devices (deviceid, ckey) VALUES (?, ?)", deviceid, deviceKey);
		TestEnv.execute("INSERT INTO full_devicemap (deviceid, domainid, pin, offkeypub) SELECT ?, id_domain, ?, ? FROM full_domain WHERE code = ?",
				deviceid, aes.doFinal(Arrays.copyOf("2468".getBytes(), 64)), offlineKey, domain);
		TestEnv.execute("INSERT INTO full_usermap (id_devicemap, userid) SELECT id_devicemap, 'olga' FROM full_devicemap WHERE deviceid = ?", deviceid);
		// The passcode expires one minute after the insert, so the authentication below must run
		// within that minute.
		TestEnv.execute("INSERT INTO curr_codes (code, expire, id_devicemap) "
				+ "SELECT '314159', now() + interval '1 minute', id_devicemap FROM full_devicemap WHERE deviceid = ?", deviceid);
		String[][] settings = { { "LDAP_wauth_host", "localhost" }, { "LDAP_wauth_port", "8388" },
				{ "LDAP_wauth_kfile", TestEnv.BASEPATH + "private/localhost.p12" }, { "LDAP_wauth_pass", TestEnv.KEY_PASS },
				{ "LDAP_wauth_server", domain } };
		for (String[] s : settings)
			TestEnv.execute("INSERT INTO parms1to1 (key, value) VALUES (?, ?) ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value", s[0], s[1]);

		WiKIDLdapAccess ldap = new WiKIDLdapAccess(null);
		ldap.createWcAccess();
		String dn = "uid=olga,ou=people,dc=example,dc=com";
		assertEquals(1, ldap.authenticate(dn, "314159"));
		// The same passcode fails the second time. A return of 1 means success and 0 means
		// failure.
		assertEquals(0, ldap.authenticate(dn, "314159"));
		String response = new wAuthImpl(null).computeHashValue(MessageDigest.getInstance("SHA1"), deviceKey, "2468", "777", offlineKey, domain, domainKey);
		// The response was computed for challenge 777, so pairing it with 778 fails and only the
		// matching challenge authenticates.
		assertEquals(0, ldap.authenticate(dn, "778 " + response));
		assertEquals(1, ldap.authenticate(dn, "777 " + response));
	}
}
