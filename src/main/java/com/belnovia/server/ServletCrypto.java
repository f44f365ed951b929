/*
 * Looks up a domain's key bytes by domain code and crypto type, builds the matching key factory
 * (wNtruEncKeysFactory, or wJceEncKeysFactory with OAEP or PKCS1 padding), and returns the created
 * keys while handing the factory back through a one-slot array. Key bytes, and for RSA the key
 * algorithm and offline key size, are kept in static maps under "code/type", so repeat calls skip
 * the database. clearKeyCache empties all three maps. The request overloads read the "S" and "CT"
 * parameters and lead into the five-argument method.
 */
package com.belnovia.server;

import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wJceEncKeys.RSA_TRANSFORM;
import com.belnovia.crypto.wJceEncKeysFactory;
import com.belnovia.crypto.wNtruEncKeysFactory;
import com.belnovia.util.Sanitizer;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServletCrypto
{

	/**
	 * Raw key bytes per domain, stored under "code/type/pub" and "code/type/priv"; shared by all
	 * threads and filled only after a miss builds keys.
	 */
	private static final Map<String, byte[]> wDomainKeysMap = new ConcurrentHashMap<String, byte[]>();
	/**
	 * The key algorithm and offline key size read with an RSA domain's keys, under the same
	 * "sid/type" key, so that a cache hit builds the factory a miss builds.
	 */
	private static final Map<String, String> wDomainKeyAlgMap = new ConcurrentHashMap<String, String>();
	private static final Map<String, Integer> wDomainKeySizeMap = new ConcurrentHashMap<String, Integer>();
	private static final Logger log = LogManager.getLogger();
	/**
	 * Only a CT value of exactly "1" selects RSA; any other value, null included, falls back to
	 * NTRU.
	 */
	public static final int CRYPTO_TYPE_NTRU = 0;

	public static final int CRYPTO_TYPE_RSA = 1;

	private ServletCrypto()
	{
	}

	/**
	 * Takes the domain code from parameter "S" through Sanitizer and the crypto type from "CT",
	 * and uses the default PKCS1 transform.
	 */
	protected static wEncKeys getDomKeyAndFactory(HttpServletRequest request, Connection con, wEncKeysFactory[] wkeyfactoryReturnValue) throws SQLException, wCryptoException
	{
		return ServletCrypto.getDomKeyAndFactory(Sanitizer.domainCode(request.getParameter("S")), request.getParameter("CT"), con, wkeyfactoryReturnValue);
	}

	protected static wEncKeys getDomKeyAndFactory(HttpServletRequest request, Connection con, wEncKeysFactory[] wkeyfactoryReturnValue, RSA_TRANSFORM transform) throws SQLException, wCryptoException
	{
		return ServletCrypto.getDomKeyAndFactory(Sanitizer.domainCode(request.getParameter("S")), request.getParameter("CT"), con, wkeyfactoryReturnValue, transform);
	}

	protected static wEncKeys getDomKeyAndFactory(String sid, String cryptoType, Connection con, wEncKeysFactory[] wkeyfactoryReturnValue) throws SQLException, wCryptoException
	{
		return ServletCrypto.getDomKeyAndFactory(sid, cryptoType, con, wkeyfactoryReturnValue, RSA_TRANSFORM.RSA_ECB_PKCS1PADDING);
	}

	/**
	 * The caller passes an array with at least one slot; index 0 receives the factory whenever
	 * keys are returned and is left untouched when null is returned for a missing domain,
	 * domain_keys or cryptotype row.
	 */
	protected static wEncKeys getDomKeyAndFactory(String sid, String cryptoType, Connection con, wEncKeysFactory[] wkeyfactoryReturnValue, RSA_TRANSFORM transform) throws SQLException, wCryptoException
	{
		wEncKeysFactory wkeyfactory = null;
		byte domkeyspub[] = null;
		byte domkeystorage[] = null;
		wEncKeys domKeys = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		log.debug("getDomKeyAndFactory()");

		int crypto_type = "1".equals(cryptoType) ? CRYPTO_TYPE_RSA : CRYPTO_TYPE_NTRU;
		// Example: sid "AB12" with CT "1" gives "AB12/1", so the public bytes are cached under
		// "AB12/1/pub".
		String hashKey = sid + "/" + crypto_type;
		log.debug("hashKey: " + hashKey);
		domkeyspub = wDomainKeysMap.get(hashKey + "/pub");
		// On a cache hit the RSA factory takes the algorithm and size that the miss read from the
		// database.
		if (domkeyspub != null)
		{
			// The transform is not part of the cache key, so a hit rebuilds the factory with the
			// transform this call asked for; any value other than OAEP, null included, gives
			// PKCS1.
			if (crypto_type == CRYPTO_TYPE_NTRU)
				wkeyfactory = new wNtruEncKeysFactory();
			else if (RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING == transform)
				wkeyfactory = new wJceEncKeysFactory(wDomainKeyAlgMap.get(hashKey), "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING", wDomainKeySizeMap.get(hashKey));
			else
				wkeyfactory = new wJceEncKeysFactory(wDomainKeyAlgMap.get(hashKey), "RSA/ECB/PKCS1PADDING", wDomainKeySizeMap.get(hashKey));
			wkeyfactoryReturnValue[0] = wkeyfactory;
			domKeys = wkeyfactory.create(domkeyspub, wDomainKeysMap.get(hashKey + "/priv"));
			return domKeys;
		}
		pstmt = con.prepareStatement("SELECT id_domain, publickey, privatekey FROM domain WHERE code=?");
		pstmt.setString(1, sid);
		rs = pstmt.executeQuery();
		if (!rs.next())
		{
			pstmt.close();
			return null;
		}
		long id_domain = rs.getLong("id_domain");
		domkeyspub = rs.getBytes("PublicKey");
		domkeystorage = rs.getBytes("PrivateKey");
		pstmt.close();
		log.debug("loaded the public and private keys for domain: " + id_domain);

		// In this branch cryptoType is always "1", so id_ct is 1 and the domain-table keys are
		// replaced by that type's domain_keys row.
		if (crypto_type != CRYPTO_TYPE_NTRU && null != cryptoType)
		{ // the caller wants RSA
			int id_ct = Integer.parseInt(cryptoType);

			PreparedStatement ps = con.prepareStatement("SELECT dompublickey, domprivatekey, offlinekeysize FROM domain_keys WHERE (id_domain = ? AND id_cryptotype = ?)");
			ps.setLong(1, id_domain);
			ps.setInt(2, id_ct);
			ResultSet rs1 = ps.executeQuery();
			if (!rs1.next())
			{
				log.error("no results for domain key lookup!");
				ps.close();
				return null;
			}
			domkeyspub = rs1.getBytes(1);
			byte[] tmpPriv = rs1.getBytes(2);
			int offlinekeysize = rs1.getInt(3);
			ps.close();

			PreparedStatement ps1 = con.prepareStatement("SELECT keyalg, ciphertransformation AS ct FROM cryptotype WHERE id_cryptotype=?");
			ps1.setInt(1, id_ct);
			ResultSet rs2 = ps1.executeQuery();
			if (!rs2.next())
			{
				ps1.close();
				return null;
			}
			String keyalg = rs2.getString("keyalg");
			@SuppressWarnings("unused")
			String ct = rs2.getString("ct");
			ps1.close();

			log.debug("setting up rsa key factory ...");
			try
			{
				if (RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING == transform)
					wkeyfactory = new wJceEncKeysFactory(keyalg, "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING", offlinekeysize);
				else
					wkeyfactory = new wJceEncKeysFactory(keyalg, "RSA/ECB/PKCS1PADDING", offlinekeysize);
			}
			catch (Throwable tmpT)
			{
				// Any failure while building the RSA factory, checked or not, reaches the caller
				// as an unchecked RuntimeException rather than wCryptoException.
				throw new RuntimeException(tmpT);
			}
			domkeystorage = tmpPriv;
			wDomainKeyAlgMap.put(hashKey, keyalg);
			wDomainKeySizeMap.put(hashKey, offlinekeysize);
		}
		else
		{
			// we should already have the correct public and private keys from
			// the original request
			log.debug("setting up ntru key factory ...");
			wkeyfactory = new wNtruEncKeysFactory();
		}

		// The caches are written only after create succeeds, so a failed key build leaves no entry
		// and the next call queries the database again.
		domKeys = wkeyfactory.create(domkeyspub, domkeystorage);

		wkeyfactoryReturnValue[0] = wkeyfactory;
		wDomainKeysMap.put(hashKey + "/pub", domkeyspub);
		wDomainKeysMap.put(hashKey + "/priv", domkeystorage);
		return domKeys;
	}

	/**
	 * The next call for any domain then reloads keys, algorithm and size from the database.
	 */
	public static void clearKeyCache()
	{
		wDomainKeysMap.clear();
		wDomainKeyAlgMap.clear();
		wDomainKeySizeMap.clear();
	}
}
