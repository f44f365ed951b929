/*
 * Wraps BouncyCastle and the JCA for certificate work: decoding Base64 certificates, generating
 * RSA key pairs, issuing a certificate signed by a CA key, and packing a key with its chain into a
 * PKCS12 store. The single instance registers the BouncyCastle provider when the class loads, and
 * the instance methods then ask for it by the name "BC". The static makeKeystore uses the default
 * PKCS12 provider, and the static getV4CACert always fails.
 */
package com.belnovia.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificate helpers: decoding, RSA keys, certificates issued from a CA key, key stores, and the
 * built-in v4 root CA.
 */
public class CertUtil {

	private static final String SIGNATURE_ALG = "SHA256withRSA";

	/**
	 * Created eagerly, so the provider is registered before getInstance() returns.
	 */
	private static final CertUtil INSTANCE = new CertUtil();

	private CertUtil() {
		// The methods below ask for the BouncyCastle provider by name.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static CertUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Decodes a Base64 DER certificate (line breaks allowed). Returns null when the text holds no
	 * data, and throws when it holds something that is not a certificate.
	 */
	public X509Certificate decodeB64Cert(String b64Cert) throws CertificateException, NoSuchProviderException {
		byte[] der;
		try {
			// The MIME decoder skips line breaks and other non-Base64 characters, so text wrapped
			// at 64 or 76 columns decodes directly. A null argument throws NullPointerException at
			// trim().
			der = Base64.getMimeDecoder().decode(b64Cert.trim());
		} catch (IllegalArgumentException e) {
			throw new CertificateException("Certificate is not valid Base64: " + e.getMessage(), e);
		}
		// Requires the provider that the constructor registered; otherwise this throws
		// NoSuchProviderException.
		CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * The vendor's built-in v4 root CA, which reads licences. It is not part of this source tree,
	 * so no licence can be read or installed.
	 *
	 * @throws CertificateException always
	 */
	public static X509Certificate getV4CACert() throws CertificateException, IOException {
		throw new CertificateException("The v4 root CA certificate is not part of this build");
	}

	/**
	 * Parses a distinguished name as Java prints it (for example from getSubjectDN().getName()),
	 * keeping the order of the RDNs in the encoding.
	 */
	public X500Name getWikidX500Name(String dn) {
		return X500Name.getInstance(new X500Principal(dn).getEncoded());
	}

	public KeyPair generateKeys(int bits) throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
		// A new SecureRandom is made on every call; bits is the modulus size, for example 2048.
		generator.initialize(bits, new SecureRandom());
		return generator.generateKeyPair();
	}

	/**
	 * Issues a certificate for the subject's public key, signed with the issuer's key. It is valid
	 * from now until the issuer certificate expires.
	 */
	public X509Certificate makeNCcert(KeyPair subjectKeys, X500Name subject, X509Certificate issuer, PrivateKey issuerKey,
			BigInteger serial) throws OperatorCreationException, CertificateException {
		// The issuer DN comes from the issuer certificate, and the caller must choose a serial
		// that issuer has not used yet.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, new Date(),
				issuer.getNotAfter(), subject, subjectKeys.getPublic());
		// The signature is made with the issuer's private key, which must be an RSA key for
		// SHA256withRSA.
		ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALG).setProvider("BC").build(issuerKey);
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer));
	}

	/**
	 * @return a new PKCS12 key store holding the key and its chain under the alias
	 */
	public static KeyStore makeKeystore(String alias, PrivateKey key, char[] password, X509Certificate[] chain)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null initializes an empty store; setKeyEntry on a store that was never
		// loaded throws KeyStoreException.
		ks.load(null, null);
		// chain[0] must be the certificate of this key. The password protects only this entry, not
		// the store when it is later saved.
		ks.setKeyEntry(alias, key, password, chain);
		return ks;
	}
}
