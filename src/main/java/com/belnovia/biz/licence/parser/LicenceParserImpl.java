/*
 * Decrypts licence data carried in custom extensions of an X.509 licence certificate and turns it
 * into a Licence or into re-serialised XML. The public methods check the certificate type, then a
 * private pipeline reads three extension values. It RSA-decrypts the AES key with the CA public
 * key held in the static caPubKey, AES-decrypts the licence body with the IV extension, and parses
 * the result with dom4j. caPubKey is set when the singleton is built and set again on every parse,
 * so the CA certificate is looked up on each call. Failures leave the public methods as a
 * LicenceParseException that wraps the original cause.
 */
package com.belnovia.biz.licence.parser;

import com.belnovia.biz.licence.acm.Licence;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;
import com.belnovia.cert.CertUtil;

import java.io.IOException;
import java.io.StringReader;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Extracts licence information out of the encrypted extensions of a licence
 * certificate. The decrypted licence body is expected in XML format.
 */
public class LicenceParserImpl implements LicenceParser {

	/**
	 * Must stay declared before INSTANCE: static fields initialise in textual order, and init logs
	 * through this field while INSTANCE is being constructed.
	 */
	private static final Logger log = LogManager.getLogger();

	/**
	 * Created eagerly when the class loads. If init cannot load the CA key it only logs; parse and
	 * parseXml load the key again and report a failure as LicenceParseException.
	 */
	private final static LicenceParserImpl INSTANCE = new LicenceParserImpl();

	// Certificate extension OIDs
	private static final String WIKID_KEY_OID = "1.3.6.1.4.1.32587.1.1";

	/**
	 * Extension holding the IV used for the AES decryption of the licence body.
	 */
	private static final String WIKID_KEY_IV_OID = "1.3.6.1.4.1.32587.1.1.1";

	/**
	 * Extension holding the AES-encrypted licence XML.
	 */
	private static final String WIKID_LICENSE_OID = "1.3.6.1.4.1.32587.1.2";

	private static final String WIKID_UUID_OID = "1.3.6.1.4.1.32587.1.3";

	/**
	 * Serves both as the algorithm of the decrypted SecretKeySpec and as the AlgorithmParameters
	 * type for the IV; the full cipher transformation is fixed inside decrypt.
	 */
	private static final String CIPHER_ALG = "AES";

	/**
	 * Has no initializer, so the value set while INSTANCE is built earlier in static order is not
	 * reset afterwards; decryptKey reads it, and parse and parseXml overwrite it before each use.
	 */
	private static PublicKey caPubKey;

	private LicenceParserImpl() {
		init();
	}

	/**
	 * Registers the BouncyCastle provider, which decryptKey and decrypt request by the name "BC",
	 * and caches the CA public key. An exception here is only logged, so INSTANCE is still
	 * created.
	 */
	private void init() {
		try {
			java.security.Security.addProvider(new BouncyCastleProvider());
			caPubKey = loadPublicKey();
		} catch (Exception e) {
			log.error("Could not initialize LicenseParser: " + e.getMessage(), e);
		}
	}

	public static LicenceParserImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public Licence parseLicence(Certificate cert) throws LicenceParseException {
		// validateCert's own LicenceParseException is caught here too and rewrapped, so callers
		// get a new LicenceParseException whose cause is the original failure.
		try {
			validateCert(cert);
			return parse((X509Certificate) cert);
		} catch (Exception e) {
			log.error("Could not parse incoming certificate: " + e.getMessage(), e);
			throw new LicenceParseException(e.getMessage(), e);
		}
	}
	
	@Override
	public String parseLicenseXml(Certificate cert) throws LicenceParseException {
		// Same validation and wrapping as parseLicence, but it yields the decrypted licence as XML
		// text instead of a Licence.
		try {
			validateCert(cert);
			return parseXml((X509Certificate) cert);
		} catch (Exception e) {
			log.error("Could not parse incoming certificate: " + e.getMessage(), e);
			throw new LicenceParseException(e.getMessage(), e);
		}
	}

	/**
	 * Guards the casts in the public methods: null and non-X509 certificates are rejected before
	 * parse or parseXml see them.
	 */
	private void validateCert(Certificate cert) throws LicenceParseException {
		if (cert == null) {
			throw new LicenceParseException("Incoming certificate should not be null");
		}
		if (!(cert instanceof X509Certificate)) {
			throw new LicenceParseException("Type of certificate not supported, should be X509Certificate but found "
					+ cert.getClass());
		}
	}

	private Licence parse(X509Certificate cert) throws Exception {
		// Reloads the CA public key so that decryptKey uses the current CA certificate;
		// Security.addProvider changes nothing if a provider of that name is already installed.
		caPubKey = CertUtil.getV4CACert().getPublicKey();

		java.security.Security.addProvider(new BouncyCastleProvider());

		// Get the 'blobs' needed to access the license information
		Key key = decryptKey(getExtensionOctets(cert, WIKID_KEY_OID));
		// The key extension has to be decrypted first because its output is the AES key for the
		// body; the IV extension supplies the cipher parameters.
		byte[] licenceBody = (byte[]) decrypt(getExtensionOctets(cert, WIKID_LICENSE_OID), key, CIPHER_ALG,
				getExtensionOctets(cert, WIKID_KEY_IV_OID));

		// Bytes are decoded with the platform default charset.
		String licenceXML = new String(licenceBody);

		log.debug("Parsed licence: " + licenceXML);

		/*
		 * <?xml version="1.0" encoding="UTF-8"?> <license 
		 *  version="1.0"
		 *  productName="Wikid Strong Authentication" 
		 *  productVersion="4.0">
		 *  <users licensedUsers="400"/> 
		 *  <appliances licensedAppliances="1"/> 
		 *  <portals licensedPortals="0"/>
		 *  <agents licensedAgents="0"/> 
		 *  <validity start="1335199720905" end="1428068913361"/>
		 *  </license>
		 */

		Document document = parseDocument(licenceXML);
		// selectSingleNode returns null when the path is absent, so a missing node ends in a
		// NullPointerException that parseLicence wraps.
		String expirationDateString = document.selectSingleNode("//license/validity/end").getText();
		String usersThresholdString = document.selectSingleNode("//license/users/@licensedUsers").getText();

		// create domain object
		Licence licence = new Licence();
		// The end value is read as epoch milliseconds, so 1428068913361 in the sample becomes that
		// instant; non-numeric text throws NumberFormatException.
		licence.setExpirationDate(new Date(Long.valueOf(expirationDateString).longValue()));
		// For example, licensedUsers="400" gives a users threshold of 400.
		licence.setUsersThreshold(Integer.valueOf(usersThresholdString));

		return licence;
	}
	
	/**
	 * Follows the same decryption steps as parse, but only requires the body to be well-formed XML
	 * and returns dom4j's re-serialisation rather than the raw decrypted text.
	 */
	private String parseXml(X509Certificate cert) throws Exception {
		caPubKey = CertUtil.getV4CACert().getPublicKey();

		java.security.Security.addProvider(new BouncyCastleProvider());

		// Get the 'blobs' needed to access the license information
		Key key = decryptKey(getExtensionOctets(cert, WIKID_KEY_OID));
		byte[] licenceBody = (byte[]) decrypt(getExtensionOctets(cert, WIKID_LICENSE_OID), key, CIPHER_ALG,
				getExtensionOctets(cert, WIKID_KEY_IV_OID));

		String licenceXML = new String(licenceBody);

		log.debug("Parsed license: " + licenceXML);

		Document document = parseDocument(licenceXML);
		
		return document.asXML();
	}

	// parses the licence XML without resolving external entities or DTDs
	private static Document parseDocument(String xml) throws Exception {
		// SAXReader.setFeature throws if the underlying parser does not support a feature, which
		// makes the parse fail rather than continue without the setting.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(xml));
	}

	private byte[] getExtensionOctets(X509Certificate cert, String extensionOid) throws LicenceParseException {
		try {
			// getExtensionValue returns the DER-encoded OCTET STRING around the extension value,
			// or null when the extension is absent. Wrapping it in a DEROctetString and calling
			// getOctets hands the same bytes back, and getInstance then parses them, so the result
			// is the extension's raw value bytes.
			byte[] extensionValue = cert.getExtensionValue(extensionOid);
			DEROctetString asn1Primitive = new DEROctetString(extensionValue);
			return DEROctetString.getInstance(asn1Primitive.getOctets()).getOctets();
		} catch (Exception e) {
			// Any exception from reading or decoding is logged and surfaced as
			// LicenceParseException.
			log.error(e.getMessage(), e);
			throw new LicenceParseException(e.getMessage(), e);
		}
	}

	/**
	 * Decrypting the key extension with the CA public key means it was encrypted with the matching
	 * private key. The decrypted bytes are used directly as the AES key, so their length (16, 24
	 * or 32) sets the AES key size.
	 */
	private static Key decryptKey(byte[] key) throws NoSuchPaddingException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		Cipher rsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
		rsaCipher.init(Cipher.DECRYPT_MODE, caPubKey);
		return new SecretKeySpec(rsaCipher.doFinal(key), CIPHER_ALG);
	}

	private static Object decrypt(byte[] obj, Key key, String cipherAlg, byte[] ivbytes) throws NoSuchPaddingException,
			NoSuchAlgorithmException, NoSuchProviderException, IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		// CFB8 decryption with PKCS5 padding through the BC provider. The IV extension bytes are
		// passed to AES AlgorithmParameters in encoded form, and the plaintext comes back as
		// Object, so callers cast it to byte[].
		Cipher cipher = Cipher.getInstance("AES/CFB8/PKCS5Padding", "BC");

		AlgorithmParameters params = AlgorithmParameters.getInstance(cipherAlg);
		params.init(ivbytes);

		cipher.init(Cipher.DECRYPT_MODE, key, params);
		return cipher.doFinal(obj);
	}

	/**
	 * Performs the same lookup that parse and parseXml repeat; init is its only caller.
	 */
	private PublicKey loadPublicKey() throws Exception {
		return CertUtil.getV4CACert().getPublicKey();
	}
}
