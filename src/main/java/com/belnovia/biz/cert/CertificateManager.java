/*
 * Reads certificates from, and installs new ones into, keystore files under the configured base
 * path. The two loaders read the same JKS store and differ only in the alias they look up. They
 * return null when the store file is absent, and they log checked failures and wrap them in
 * CertificateManagerException. installIMCertificate decodes a Base64 certificate and confirms that
 * its public key matches the key entry in the intermediate PKCS12 store. It then rewrites that
 * store with the new chain and rebuilds the JKS store with the new certificate and the CA
 * certificate. After that it updates API trust, writes the CA certificate file if it is absent,
 * tries to re-sign localhost.p12 with the new certificate, and renames the old CA certificate
 * file. Every file is written only after the key match succeeds, so a rejected certificate leaves
 * the disk unchanged.
 */
package com.belnovia.biz.cert;

import com.belnovia.biz.cert.exception.CertificateManagerException;
import com.belnovia.biz.cert.exception.IdentityMatchException;
import com.belnovia.biz.cert.exception.PasswordInvalidException;
import com.belnovia.cert.CertUtil;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.ApiTrustUpdater;
import com.belnovia.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Utility to load and update certificates in the keystore
 *
 */
public class CertificateManager {

	/**
	 * With no argument, getLogger names the logger after the calling class.
	 */
	private static final Logger log = LogManager.getLogger();

	public static final String WIKID_IM_CERT_ALIAS = "WiKID_IM_CERT";
	/**
	 * JKS aliases are case-insensitive, so the CA entry that installIMCertificate writes under a
	 * mixed-case alias is read back with this one.
	 */
	public static final String WIKID_CA_CERT_ALIAS = "wikid";

	/**
	 * Returns null both when the store file is absent and when the store holds no entry under the
	 * intermediate alias, since KeyStore.getCertificate returns null for an unknown alias.
	 */
	public static Certificate loadIMCertificate() throws CertificateManagerException {

		FileInputStream inputStream = null;

		try {

			File imFile = new File(Config.getValue("BASEPATH") + "private/CACertStore");

			if (!imFile.exists()) {
				return null;
			}

			inputStream = new FileInputStream(imFile);

			KeyStore ks = KeyStore.getInstance("JKS");
			// installIMCertificate stores the file with this same store password, so the two must
			// stay in step or loading fails with an IOException.
			ks.load(inputStream, "changeit".toCharArray());
			Certificate cert = ks.getCertificate(WIKID_IM_CERT_ALIAS);

			return cert;

		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CertificateManagerException(e.getMessage(), e);
		} catch (CertificateException e) {
			log.error(e.getMessage(), e);
			throw new CertificateManagerException(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
			throw new CertificateManagerException(e.getMessage(), e);
		} catch (KeyStoreException e) {
			log.error(e.getMessage(), e);
			throw new CertificateManagerException(e.getMessage(), e);
		} finally {
			// inputStream stays null on the early return for a missing file, hence the null check
			// before closing.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	public static Certificate loadCACertificate() throws CertificateManagerException {

		FileInputStream inputStream = null;

		try {

			File caStoreFile = new File(Config.getValue("BASEPATH") + "private/CACertStore");

			if (!caStoreFile.exists()) {
				return null;
			}

			inputStream = new FileInputStream(caStoreFile);

			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(inputStream, "changeit".toCharArray());
			Certificate cert = ks.getCertificate(WIKID_CA_CERT_ALIAS);

			return cert;

		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CertificateManagerException(e.getMessage(), e);
		} catch (CertificateException e) {
			log.error(e.getMessage(), e);
			throw new CertificateManagerException(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
			throw new CertificateManagerException(e.getMessage(), e);
		} catch (KeyStoreException e) {
			log.error(e.getMessage(), e);
			throw new CertificateManagerException(e.getMessage(), e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}


    /**
     * Install new certificate and update the stores
     * @param certBlock the Base64-encoded intermediate certificate
     * @param ksPass the passphrase of the intermediate keystore
     * @return the installed certificate, or null if it could not be decoded
     * @throws CertificateManagerException
     */
	public static Certificate installIMCertificate(String certBlock, String ksPass)
		throws CertificateManagerException, IdentityMatchException {

		FileOutputStream fOut = null;
		try {
			X509Certificate cert;

			// addProvider returns -1 without re-adding when the provider is already installed, so
			// repeated calls are harmless.
			Security.addProvider(new BouncyCastleProvider());

			CertUtil certUtil = CertUtil.getInstance();
			cert = certUtil.decodeB64Cert(certBlock);

			// If decoding yields null, no file is touched and null is returned.
			if (cert != null) {
				File intermediateKSFile = new File(Config.getValue("BASEPATH") + "private/intCAKeys.p12");

				KeyStore ks = KeyStore.getInstance("PKCS12");
				// The trimmed passphrase opens the old store and is also the store and key
				// password of the rewritten one.
				char[] ksPassChars = ksPass.trim().toCharArray();
				FileInputStream ksfis = new FileInputStream(intermediateKSFile);
				try {
					ks.load(ksfis, ksPassChars);
				} catch (IOException e) {
					log.error("installIMCertificate() failed to load keystore: " + e.getMessage(), e);
					throw new PasswordInvalidException("Password is wrong");
				} finally {
					ksfis.close();
				}

				byte[] certBytes = cert.getPublicKey().getEncoded();
				byte[] ksBytes = null;

				// Only the first key entry is compared; if the store has none, ksBytes stays null
				// and the comparison below fails.
				Enumeration<String> aliases = ks.aliases();
				String keyAlias = null;
				while (aliases.hasMoreElements()) {
					keyAlias = aliases.nextElement();
					if (ks.isKeyEntry(keyAlias)) {
						ksBytes = ks.getCertificate(keyAlias).getPublicKey().getEncoded();
						break;
					}
				}

				// The encoded public keys must be byte-equal; a certificate issued for any other
				// key pair stops here before anything is written.
				if (!Arrays.equals(certBytes, ksBytes)) {
					throw new IdentityMatchException("The certificate was not issued for this server.");
				}

				PrivateKey privateKey = (PrivateKey)ks.getKey(keyAlias, ksPassChars);
				KeyPair keys = new KeyPair(cert.getPublicKey(), privateKey);

				// Order is leaf first, then the issuing CA certificate.
				Certificate[] newChain = new Certificate[2];
				newChain[0] = cert;
				newChain[1] = CertUtil.getV4CACert();


				intermediateKSFile.delete();   // Delete old keystore file
				KeyStore ks2 = KeyStore.getInstance("PKCS12");
				// Loading with null initialises an empty keystore, which is required before
				// entries can be set.
				ks2.load(null, null);
				// The rewritten store holds a single entry under "intca", whatever the old alias
				// was.
				ks2.setKeyEntry("intca", keys.getPrivate(), ksPassChars, newChain);
				fOut = new FileOutputStream(intermediateKSFile);
				ks2.store(fOut, ksPassChars);
				fOut.close();

				// The JKS store is rebuilt from empty, so entries other than these two are not
				// carried over from the old file.
				ks = KeyStore.getInstance("JKS");
				ks.load(null, null);
				ks.setCertificateEntry(WIKID_IM_CERT_ALIAS, cert);
				ks.setCertificateEntry("WiKID", CertUtil.getV4CACert());

				// fOut is reassigned here, and the outer finally closes this second stream.
				fOut = new FileOutputStream(Config.getValue("BASEPATH") + "private/CACertStore");
				ks.store(fOut, "changeit".toCharArray());

				ApiTrustUpdater apiTrustUpdater = new ApiTrustUpdater();
				apiTrustUpdater.update(ksPassChars, "wikid".toCharArray());

				File newCert = new File(
						Config.getValue("BASEPATH") + "private/WiKID4CA.cer");

				// The CA certificate file is only created when absent; an existing file is left as
				// is.
				if (!newCert.exists()) {
					newCert.createNewFile();
					FileWriter fw = new FileWriter(newCert);
					fw.write(Base64.getEncoder().encodeToString(
							CertUtil.getV4CACert().getEncoded()));
					fw.close();
				}

				// try and regenerate the localhost.p12 based on the new CA.
				File localhostFile = new File(Config.getValue("BASEPATH") + "private/localhost.p12");
				// Regeneration needs both the file and a passphrase row keyed "localhost.p12PW";
				// without the row it only logs a warning.
				if (localhostFile.exists()) {
					Connection connection = null;
					try {
						connection = PooledConnectionManager.getConnection();
						PreparedStatement statement = connection.prepareStatement("SELECT value from parms1to1 where key = ?");
						statement.setString(1, "localhost.p12PW");
						ResultSet rs = statement.executeQuery();
						String pass = null;
						if (rs.next()) {
							pass = rs.getString("value");
						}else{
							log.warn("localhost.p12 file exists but passphrase not found in DB.  Cannot auto-regenerate.");
						}

						statement.close();

						if (pass != null) {


							// first, get the original key pair from the localhost.p12

							FileInputStream localhostFin = new FileInputStream(localhostFile);

							KeyStore localhostKS = KeyStore.getInstance("PKCS12");
							localhostKS.load(localhostFin, pass.toCharArray());
							localhostFin.close();

							// get the first key entry alias
							String localAlias = "localhost";
							// "localhost" stays the alias if the store has no key entry.
							Enumeration<String>laliases = localhostKS.aliases();
							while (laliases.hasMoreElements()) {
								String alias = laliases.nextElement();
								if (localhostKS.isKeyEntry(alias)) {
									localAlias = alias;
									break;
								}
							}

							X509Certificate localhostCert = (X509Certificate) localhostKS.getCertificate(localAlias);


							PrivateKey localhostPrKey = (PrivateKey) localhostKS.getKey(localAlias, pass.toCharArray());
							KeyPair localHostKeyPair = new KeyPair
									(
											localhostCert.getPublicKey(),
											localhostPrKey
									);

							// The new certificate keeps the old subject name, serial number and
							// key pair, but is signed by the newly installed intermediate
							// certificate's private key.
							X509Certificate newLocalHostCert = certUtil.makeNCcert(
									localHostKeyPair,
									certUtil.getWikidX500Name(localhostCert.getSubjectDN().getName()),
									cert,
									privateKey,
									localhostCert.getSerialNumber());


							//write the new object out
							FileOutputStream localhostFout = new FileOutputStream(localhostFile);
							localhostKS.setKeyEntry(localAlias, localhostPrKey, pass.toCharArray(), new Certificate[] {newLocalHostCert});
							localhostKS.store(localhostFout, pass.toCharArray());
							localhostFout.close();
						}
					} catch (SQLException e) {
						log.warn("Could not auto-regenerate localhost.p12 due to SQL error", e);
						e.printStackTrace();
					} catch (OperatorCreationException | UnrecoverableKeyException | IOException e) {
						log.warn("Could not auto-regenerate localhost.p12 due to crypto error. Please recreate the localhost keystore.", e);
						e.printStackTrace();
					} finally {
						if (connection != null) {
							PooledConnectionManager.closeConnection(connection);
						}
					}
				}


				// The old CA certificate file is renamed with a .old suffix rather than deleted.
				File oldCert = new File(Config.getValue("BASEPATH") + "private/WiKIDCA.cer");
				if (oldCert.exists())
					oldCert.renameTo(new File(Config.getValue("BASEPATH") + "private/WiKIDCA.old"));
			}
			// Returns the decoded certificate, or null when decoding produced none.
			return cert;
		} catch (CertificateException | UnrecoverableKeyException
				| NoSuchAlgorithmException | NoSuchProviderException
				| KeyStoreException | IOException e) {
			log.error(e.getMessage(), e);
			throw new CertificateManagerException(e.getMessage(), e);
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}
}
