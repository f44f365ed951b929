/*
 * Drives the access control manager through the licence states it must tell apart: no licence on a
 * server with its own CA, an expired licence, and a licence whose user limit is met or exceeded.
 * The v4 CA file is written empty, because only its presence matters, and it is deleted after each
 * test. The CA store is snapshotted and restored around each test. Licences are built in memory
 * and passed to init, so no certificate is parsed. User limits are set relative to the live count
 * of enabled users, so rows left by other tests do not change the outcome.
 */
package com.belnovia.biz.licence.acm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.biz.cert.CertificateManagerTest;
import com.belnovia.biz.licence.acm.exception.AccessControlManagerException;
import com.belnovia.biz.licence.validation.exception.LicenceExpiredException;
import com.belnovia.biz.licence.validation.exception.UsersExceedThresholdException;
import com.belnovia.biz.server.user.UserServiceImpl;
import com.belnovia.cert.CertUtil;

public class AccessControlManagerTest
{
	private static final String PRIVATE = TestEnv.BASEPATH + "private/";
	/** Its presence marks a licensed (not legacy) installation. */
	private static final File v4CAFile = new File(PRIVATE + "WiKID4CA.cer");
	private static final File caStore = new File(PRIVATE + "CACertStore");
	/**
	 * Every seeded user id starts with this prefix, which removeUsers matches to clean up.
	 */
	private static final String USER_PREFIX = "ACMTEST" + TestEnv.newDomainCode();
	private byte[] savedCAStore;

	/** One enabled user, so that the licences below can allow fewer users than are in use. */
	@BeforeAll
	public static void install() throws Exception
	{
		TestEnv.database();
		seedUser(USER_PREFIX + "a", 1);
	}

	@AfterAll
	public static void removeUsers() throws Exception
	{
		// Device rows are deleted first because the subquery finds them through the user rows,
		// which would already be gone if the second statement ran earlier. upper() lets the
		// pattern also match the lowercased id seeded in countsEachEnabledUserOnce.
		TestEnv.execute("DELETE FROM full_devicemap WHERE id_devicemap IN "
				+ "(SELECT id_devicemap FROM full_usermap WHERE upper(userid) LIKE ?)", USER_PREFIX + "%");
		TestEnv.execute("DELETE FROM full_usermap WHERE upper(userid) LIKE ?", USER_PREFIX + "%");
	}

	@BeforeEach
	public void saveCAStore() throws Exception
	{
		savedCAStore = caStore.exists() ? Files.readAllBytes(caStore.toPath()) : null;
	}

	@AfterEach
	public void removeFiles() throws Exception
	{
		Files.deleteIfExists(v4CAFile.toPath());
		if (savedCAStore != null)
			Files.write(caStore.toPath(), savedCAStore);
		else
			Files.deleteIfExists(caStore.toPath());
	}

	/** A user on a device of its own, with the given user status (1 enabled, 0 disabled). */
	private static void seedUser(String userid, int status) throws Exception
	{
		// The device id comes from newDomainCode and must parse as a long. The insert-select then
		// finds the new device row by that id to link the user to it.
		long deviceid = Long.parseLong(TestEnv.newDomainCode());
		TestEnv.execute("INSERT INTO full_devicemap (deviceid, domainid) VALUES (?, 0)", deviceid);
		TestEnv.execute("INSERT INTO full_usermap (id_devicemap, userid, status) "
				+ "SELECT id_devicemap, ?, ? FROM full_devicemap WHERE deviceid = ?", userid, status, deviceid);
	}

	private static int usedUsers() throws Exception
	{
		return UserServiceImpl.getInstance().getQuantityOfEnabledUsers();
	}

	private static Licence licence(int usersThreshold, long expiresInMs)
	{
		Licence licence = new Licence();
		licence.setUsersThreshold(usersThreshold);
		licence.setExpirationDate(new Date(System.currentTimeMillis() + expiresInMs));
		return licence;
	}

	/**
	 * A server with its own CA set up, the v4 CA file in place and no licence certificate refuses
	 * new users and is blocked; without the file it is a legacy server and is not.
	 */
	@Test
	public void noLicenceRefusesNewUsers() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		// Writes a JKS store holding one self-signed certificate under the alias and password
		// shown. No private key is stored in it.
		ks.setCertificateEntry("WiKID",
				CertificateManagerTest.selfSigned(CertUtil.getInstance().generateKeys(2048), "CN=Local CA"));
		try (FileOutputStream out = new FileOutputStream(caStore)) {
			ks.store(out, "changeit".toCharArray());
		}

		AccessControlManager acm = AccessControlManagerFactory.getAccessControlManager();
		// With no v4 CA file yet, both checks pass and the licence page body is empty.
		acm.checkCanAddUser();
		acm.checkBlockMode();
		assertEquals("", licencePage());

		// The same acm instance now throws, so the file's presence is checked on each call rather
		// than fixed when the manager was created.
		Files.writeString(v4CAFile.toPath(), "");
		assertThrows(AccessControlManagerException.class, acm::checkCanAddUser);
		assertThrows(AccessControlManagerException.class, acm::checkBlockMode);
		// (?s) lets .* run across line breaks, so the error paragraph may sit anywhere in the
		// page. Its text must contain "license".
		assertTrue(licencePage().matches("(?s).*<p class=\"error\">[^<]*license[^<]*</p>.*"));
	}

	/** @return the licence page as the web application shows it */
	private static String licencePage() throws Exception
	{
		TestEnv.webapp();
		// webapp() is called first so the controller can be reached. A non-200 status fails the
		// test before the body is read. The body is decoded with the platform charset and trimmed.
		HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.WEBAPP + "/LicenceInfoController").openConnection();
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes()).trim();
		}
	}

	/** Each enabled user counts once, whatever the case of the user id; disabled users do not count. */
	@Test
	public void countsEachEnabledUserOnce() throws Exception
	{
		int before = usedUsers();
		// Worked count: the BeforeAll user is already included in before. Its lowercased twin adds
		// 0, b adds 1 and disabled c adds 0, so the total rises by exactly 1.
		seedUser(USER_PREFIX.toLowerCase() + "a", 1);
		seedUser(USER_PREFIX + "b", 1);
		seedUser(USER_PREFIX + "c", 0);
		assertEquals(before + 1, usedUsers());
	}

	/** Blocked only from five days past expiry; adding users follows the same rule. */
	@Test
	public void expiredLicenceBlocksAfterGracePeriod() throws Exception
	{
		Files.writeString(v4CAFile.toPath(), "");
		AccessControlManagerImpl acm = new AccessControlManagerImpl();

		// The threshold is one above the enabled count, so only the expiry decides the outcome.
		// Four days past expiry still passes both checks, while six days past fails both.
		acm.init(licence(usedUsers() + 1, -TimeUnit.DAYS.toMillis(4)));
		acm.checkBlockMode();
		acm.checkCanAddUser();

		acm.init(licence(usedUsers() + 1, -TimeUnit.DAYS.toMillis(6)));
		assertThrows(LicenceExpiredException.class, acm::checkBlockMode);
		assertThrows(LicenceExpiredException.class, acm::checkCanAddUser);
	}

	/** A full licence refuses new users but keeps working; one with more users than allowed blocks. */
	@Test
	public void userThreshold() throws Exception
	{
		Files.writeString(v4CAFile.toPath(), "");
		AccessControlManagerImpl acm = new AccessControlManagerImpl();
		long month = TimeUnit.DAYS.toMillis(30);

		// Example with 3 enabled users: a limit of 4 allows adding a user. A limit of 3 keeps the
		// server working but refuses a new user, and a limit of 2 blocks it.
		acm.init(licence(usedUsers() + 1, month));
		acm.checkCanAddUser();

		acm.init(licence(usedUsers(), month));
		acm.checkBlockMode();
		assertThrows(UsersExceedThresholdException.class, acm::checkCanAddUser);

		acm.init(licence(usedUsers() - 1, month));
		assertThrows(UsersExceedThresholdException.class, acm::checkBlockMode);
	}
}
