/*
 * Checks that installIMCertificate refuses an IM certificate from an issuer that is not the
 * vendor, and that a refusal leaves the server's files as they were. Each test runs between a
 * snapshot and a restore of the intermediate CA key store, so any store the test writes does not
 * outlive it. The test builds its own self-signed CA with Bouncy Castle. It issues the
 * intermediate and IM certificates from that CA through CertUtil and stores the intermediate key
 * and chain. It then feeds the installer three inputs, each of which must fail for a different
 * reason.
 */
package com.belnovia.biz.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.biz.cert.exception.CertificateManagerException;
import com.belnovia.biz.cert.exception.IdentityMatchException;
import com.belnovia.biz.cert.exception.PasswordInvalidException;
import com.belnovia.cert.CertUtil;

public class CertificateManagerTest
{
	private static final File intCAFile = new File(TestEnv.BASEPATH + "private/intCAKeys.p12");
	private byte[] savedIntCA;

	/** A self-signed CA certificate, valid for a day; none of the vendor's. */
	public static X509Certificate selfSigned(KeyPair keys, String dn) throws Exception
	{
		X500Name name = new X500Name(dn);
		Date now = new Date();
		// Issuer and subject are the same name, the serial is 1, and the certificate is valid from
		// now until 24 hours later. No extensions are added. The signer is SHA256withRSA, so the
		// key pair must be RSA.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
				new Date(now.getTime() + TimeUnit.DAYS.toMillis(1)), name, keys.getPublic());
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	@BeforeEach
	public void saveKeyStore() throws Exception
	{
		TestEnv.database();
		// Null records that no store existed before the test, so the restore deletes whatever the
		// test left instead of writing bytes back.
		savedIntCA = intCAFile.exists() ? Files.readAllBytes(intCAFile.toPath()) : null;
	}

	@AfterEach
	public void restoreKeyStore() throws Exception
	{
		if (savedIntCA != null)
			Files.write(intCAFile.toPath(), savedIntCA);
		else
			Files.deleteIfExists(intCAFile.toPath());
	}

	/**
	 * The server's intermediate CA key store, and an IM certificate issued for its key by a CA that
	 * is not the vendor's: the install is refused and no store or licence file is touched.
	 */
	@Test
	public void certificateNotFromVendorIsRefused() throws Exception
	{
		CertUtil certUtil = CertUtil.getInstance();
		KeyPair caKeys = certUtil.generateKeys(2048);
		X509Certificate ca = selfSigned(caKeys, "CN=Some CA");
		KeyPair intKeys = certUtil.generateKeys(2048);
		// The intermediate is signed by the test CA with serial 2. The IM certificate below reuses
		// this key pair and gets serial 10, so its key matches the key in the store.
		X509Certificate intCert = certUtil.makeNCcert(intKeys, certUtil.getWikidX500Name("CN=intca"), ca,
				caKeys.getPrivate(), BigInteger.TWO);
		KeyStore ks = CertUtil.makeKeystore("intca", intKeys.getPrivate(), "secret".toCharArray(),
				new X509Certificate[] { intCert, ca });
		try (FileOutputStream out = new FileOutputStream(intCAFile)) {
			ks.store(out, "secret".toCharArray());
		}
		// The snapshot is taken after writing, so the final assertion can prove that no refusal
		// rewrote the store.
		byte[] before = Files.readAllBytes(intCAFile.toPath());
		X509Certificate im = certUtil.makeNCcert(intKeys, certUtil.getWikidX500Name("CN=im, O=Test"), ca,
				caKeys.getPrivate(), BigInteger.TEN);
		// MIME encoding breaks the Base64 text into lines, so this input carries line breaks.
		String b64 = Base64.getMimeEncoder().encodeToString(im.getEncoded());

		assertThrows(PasswordInvalidException.class, () -> CertificateManager.installIMCertificate(b64, "wrong"));
		// The CA certificate is issued for caKeys, not for the key held in the store. The call is
		// therefore refused even with the right password.
		assertThrows(IdentityMatchException.class, () -> CertificateManager.installIMCertificate(
				Base64.getEncoder().encodeToString(ca.getEncoded()), "secret"));
		// The exact-class check below rules out any subclass. The padded password is therefore not
		// refused as a wrong password, and the refusal is the plain exception.
		CertificateManagerException e = assertThrows(CertificateManagerException.class,
				() -> CertificateManager.installIMCertificate(b64, " secret "));
		assertEquals(CertificateManagerException.class, e.getClass());

		assertArrayEquals(before, Files.readAllBytes(intCAFile.toPath()));
		assertFalse(new File(TestEnv.BASEPATH + "private/WiKID4CA.cer").exists());
		assertNull(CertificateManager.loadIMCertificate());
	}
}
