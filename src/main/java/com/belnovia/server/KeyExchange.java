/*
 * Handles a device request to replace its token key and possibly its crypto type. exchangeKeys
 * reads the device id and current crypto type from request parameters, decrypts the payload with
 * the domain key, and parses fields in a fixed order. It then resolves the domain, verifies the
 * PIN and confirms a pending key_exchange row before changeKeys rewrites the devices row. Every
 * failure returns a single-byte code instead of throwing. changeKeys works on its own pooled
 * connection, separate from the one exchangeKeys holds.
 */
package com.belnovia.server;

import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wJceEncKeys;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.AESBlockCrypt;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyExchange {

	private static final Logger log = LogManager.getLogger();
	
	/**
	 * Passed to ServletCrypto when the domain key is resolved, selecting the RSA transform used to
	 * unpack the payload.
	 */
	private final wJceEncKeys.RSA_TRANSFORM rsaTransform = wJceEncKeys.RSA_TRANSFORM.RSA_ECB_PKCS1PADDING;
	
	private boolean checkProof(int proofKeyType, String proof, long keyExchangeValue) {
		return false;
	}
	
	/**
	 * Returns either the AES-encrypted reply on success or a one-byte code naming the step that
	 * failed. The connection opened here is closed in finally on every path, including early
	 * returns.
	 */
	public byte[] exchangeKeys(byte[] txData, HttpServletRequest request, DeviceTransactionExec.AES_TYPE aesType) {
		//get form params needed to check the db
		Connection con = null;
		
		try
		{
			con = PooledConnectionManager.getConnection();
			
			long deviceID = 0;
			try
			{
				// A missing D parameter also lands here, since Long.parseLong(null) throws
				// NumberFormatException.
				deviceID = Long.parseLong(request.getParameter("D"));
			}
			catch(NumberFormatException nfe)
			{
				log.error("Invalid DeviceID Format During Key Exchange Request", nfe);
				return new byte[]{101};
			}
			
			//get the cryptotype from the request
			int id_cryptotype = 0;
			try
			{
				// CT is the device's current crypto type; it picks the key used to verify the PIN
				// and is the old type passed to changeKeys.
				id_cryptotype = Integer.parseInt(request.getParameter("CT"));
				if(log.isDebugEnabled()) log.debug("Key Exchange token request cryptoType is " + request.getParameter("CT") + " which is id_cryptotype " + id_cryptotype);
			}
			catch(NumberFormatException nfe)
			{
				log.error("Invalid Crypto Format During Key Exchange Request", nfe);
				return new byte[]{119};
			}
			
			//variables declared here are initialized in later scopes
			String domaincode;
			long exchangeVal;
			String PIN;
			int newCt;
			byte newTokenKey[];
			byte AESSeed[];
			
			try
			{
				// A one-element factory array is passed; its contents are not used afterwards in
				// this method.
				wEncKeys domKeys = ServletCrypto.getDomKeyAndFactory(request, con, new wEncKeysFactory[1], rsaTransform);
				
				byte exchangeData[] = domKeys.unpackagePayload(txData);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(exchangeData));
				
				// The device must write these fields in exactly this order: UTF domain code, long
				// exchange value, UTF PIN, int new crypto type, then two length-prefixed byte
				// arrays.
				domaincode = dis.readUTF();
				exchangeVal = dis.readLong();
				PIN = dis.readUTF();
				newCt = dis.readInt();
				newTokenKey = readSizedBytes(dis);
				AESSeed = readSizedBytes(dis);
				
				if(log.isDebugEnabled()) log.debug("Key exchange new token cryptoType is " + newCt);
			}
			catch(wCryptoException wce)
			{
				log.error(wce, wce);
				// Only decryption failures return 108; a truncated or malformed payload throws
				// IOException, which reaches the outer catch and returns 105.
				return new byte[]{108};
			}
			
			
	
			//get domid from code and user info for validation
			PreparedStatement domidPs = con.prepareStatement("select id_domain from domain where code=?");
			domidPs.setString(1, domaincode);
			ResultSet domidRs = domidPs.executeQuery();
			long id_domain;
			if(domidRs.next())
			{
				id_domain = domidRs.getLong(1);
			}
			else
			{
				log.warn("Device requested key exchange for unknown domain");
				return new byte[]{102};
			}
			
			//get the domain public keys from db
			HashMap<Integer, byte[]> pubKeysBytes = getDomainPubKeyBytes(con, id_domain);

			//that should have succeeded if domid succeeded
			if(pubKeysBytes == null || pubKeysBytes.get(newCt) == null || pubKeysBytes.get(newCt).length <= 0)
			{
				log.warn("No domain public key found for new key type:"+ newCt);
				return new byte[]{122};
			}
	
			//validate PIN with database
			boolean pinVerified = verifyPin(con, id_domain, deviceID, pubKeysBytes.get(id_cryptotype), PIN);
			
			if(!pinVerified)
			{
				log.warn("PIN validation failed during key exchange");
				return new byte[]{104};
			}
			
			//look up the pending key exchange entry
			PreparedStatement lookupPs = con.prepareStatement("select deviceid from key_exchange where update_key_val = ? and deviceid = ?");
			lookupPs.setLong(1, exchangeVal);
			lookupPs.setLong(2, deviceID);
			ResultSet lookupRs = lookupPs.executeQuery();
			if(!lookupRs.next())
			{
				log.warn("Key exchange data did not match a valid entry");
				return new byte[]{121};
			}
			if(log.isDebugEnabled()) log.debug("key exchange lookup succeeded");
			
			//go on to key updates since it was matched to a valid entry
			byte newCryptoDomainKey[] = pubKeysBytes.get(newCt);
			
			int result = changeKeys(exchangeVal, deviceID, id_cryptotype, newCt, newTokenKey, PIN, newCryptoDomainKey, id_domain);
			
			// Stays as the single byte 255 unless changeKeys reports 0.
			byte[] returnBytes = new byte[]{(byte)255}; //255, -1 will be used as the generic error code
			if(result == 0)//0 means success
			{
				//report that the key upgrade succeeded to the client, and give it the new AES key
				log.info("Device " + deviceID + " successfully upgraded encryption key");
				// The seed and the new domain key are passed to AESBlockCrypt with the caller's
				// aesType; the result is the entire success reply.
				returnBytes = AESBlockCrypt.AESEncrypt(AESSeed, newCryptoDomainKey, aesType);
			}
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			
			dout.write(returnBytes);
		
			return bout.toByteArray();
	
		}
		catch(SQLException | IOException e)
		{
			log.error(e, e);
			return new byte[]{105};
		}
		finally
		{
			PooledConnectionManager.closeConnection(con);
		}
	}
	

	
	/**
	 * Reads an int length and then that many bytes. The stream wraps a byte array, so available()
	 * is exactly the bytes left; a length of 300 with 200 remaining, or a negative length, throws
	 * before any allocation.
	 */
	private static byte[] readSizedBytes(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		if(len < 0 || len > dis.available())
		{
			throw new IOException("Invalid field length in key exchange data: " + len);
		}
		byte[] data = new byte[len];
		dis.readFully(data);
		return data;
	}
	
	/**
	 * Uses only the first joined row, mapping the NTRU type to domain.publickey and the RSA type
	 * to domain_keys.dompublickey; returns null when the domain has no domain_keys row.
	 */
	private HashMap<Integer, byte[]> getDomainPubKeyBytes(Connection con, long id_domain) throws SQLException
	{
		HashMap<Integer, byte[]> keyMap = new HashMap<Integer, byte[]>();
		PreparedStatement keyPs = con.prepareStatement("select domain.publickey, domain_keys.dompublickey from domain, domain_keys where domain.id_domain=domain_keys.id_domain and domain.id_domain=?");
		keyPs.setLong(1, id_domain);
		ResultSet keyRs = keyPs.executeQuery();
		if(keyRs.next())
		{
			keyMap.put(ServletCrypto.CRYPTO_TYPE_NTRU, keyRs.getBytes(1));	// Older NTRU key
			keyMap.put(ServletCrypto.CRYPTO_TYPE_RSA, keyRs.getBytes(2));	// RSA key
			return keyMap;
		}
		return null;
	}
	
	/**
	 * Re-encrypts the submitted PIN with domainKey and compares the bytes with the stored value;
	 * no devicemap row for this device and domain means false.
	 */
	private boolean verifyPin(Connection con, long id_domain, long deviceId, byte[] domainKey, String PIN) throws SQLException
	{
		PreparedStatement pinPs = con.prepareStatement("select pin from devicemap where deviceid=? and domainid=?");
		pinPs.setLong(1, deviceId);
		pinPs.setLong(2, id_domain);
		
		ResultSet pinRs = pinPs.executeQuery();
		
		if(pinRs.next())
		{
			byte storePin[] = pinRs.getBytes(1);
			return Arrays.equals(storePin, DeviceTransactionExec.encryptPin(domainKey, PIN));
		}
		
		return false;
	}
	
	/**
	 * Returns 0 after replacing the device's key and removing the pending exchange row. Returns -1
	 * when no matching device row exists or any SQLException occurs.
	 */
	private int changeKeys(long exchangeVal, long deviceID, int oldCt, int newCt, byte[] newTokenKey, String PIN, byte[] newCryptoDomainKey, long id_domain)
	{
		if(log.isDebugEnabled()) log.debug("Changing device keys for deviceid " + deviceID);
		if(log.isDebugEnabled()) log.debug("Existing cryptoType: " + oldCt + " , new cryptoType: " + newCt);

		Connection con = PooledConnectionManager.getConnection();
		try
		{
			//get old database data so we can replace the key/cryptotype
			PreparedStatement getExistingKeyData;
			// Devices of the NTRU type may have a null id_cryptotype, so the query accepts null as
			// well.
			if ( oldCt == ServletCrypto.CRYPTO_TYPE_NTRU )	// if old crypto type is 0, this was from an upgrade to the cryptoType field. Need to accept null there
				getExistingKeyData = con.prepareStatement("select * from devices where deviceid = ? and (id_cryptotype = ? or id_cryptotype is null)");
			else
				getExistingKeyData = con.prepareStatement("select * from devices where deviceid = ? and id_cryptotype = ?");

			getExistingKeyData.setLong(1, deviceID);
			getExistingKeyData.setInt(2, oldCt);
			
			ResultSet existDeviceRs = getExistingKeyData.executeQuery();
			if(existDeviceRs.next())
			{
				long old_id_devices = existDeviceRs.getLong("id_devices");
				if(log.isDebugEnabled()) log.debug("Found existing device with primary key " + old_id_devices);
				
				// A type change replaces the row with a copy carrying the new key and type; the
				// same type only overwrites ckey in place.
				if(oldCt != newCt) // Only if cryptotypes differ do we need to recreate the entry. Otherwise update.
				{
					log.debug("Changing from Ntru to RSA keys");
				
					
					PreparedStatement addNewPs = con.prepareStatement("insert into devices (deviceid, ckey, lockcode, id_cryptotype, init_expire, creation, client_type, last_activity) values (?,?,?,?,?,?,?,?)");
					addNewPs.setLong(1, deviceID);
					addNewPs.setBytes(2, newTokenKey);
					// Copied from the old row, which is still readable through existDeviceRs
					// because it is deleted only after this insert.
					addNewPs.setString(3, existDeviceRs.getString("lockcode"));
					addNewPs.setInt(4, newCt);
					addNewPs.setTimestamp(5, existDeviceRs.getTimestamp("init_expire"));
					addNewPs.setTimestamp(6, existDeviceRs.getTimestamp("creation"));
					addNewPs.setInt(7, existDeviceRs.getInt("client_type"));
					addNewPs.setTimestamp(8, existDeviceRs.getTimestamp("last_activity"));
					
					addNewPs.execute();
					
					if(log.isDebugEnabled()) log.debug("Added device entry with new key");
					
					//Now encrypt PIN with new domain key
					
					byte cipherPin[] = DeviceTransactionExec.encryptPin(newCryptoDomainKey, PIN);
					
					//update the db with new PIN
					PreparedStatement pinPS = con.prepareStatement("update devicemap set pin = ? where deviceid = ? and domainid= ?");
					pinPS.setBytes(1, cipherPin);
					pinPS.setLong(2, deviceID);
					pinPS.setLong(3, id_domain);
					
					pinPS.execute();
					
					if(log.isDebugEnabled()) log.debug("Updated PIN encryption");		
		
					// Removed by primary key, so the newly inserted row for the same deviceid is
					// kept.
					PreparedStatement delOldPs = con.prepareStatement("delete from devices where id_devices=?");
					delOldPs.setLong(1, old_id_devices);
					
					delOldPs.executeUpdate();
					
					if(log.isDebugEnabled()) log.debug("Marked old device key as deleted");
				}
				else
				{
					PreparedStatement updateTokenPs = con.prepareStatement("update devices set ckey=? where id_devices=?");
					updateTokenPs.setBytes(1, newTokenKey);
					updateTokenPs.setLong(2, old_id_devices);
					updateTokenPs.execute();
					
					log.debug("Upgraded RSA key");
				}
			}
			else
			{
				return -1;
			}
			
			//remove the entry from key exchange
			con.createStatement().executeUpdate("delete from key_exchange where update_key_val=" + exchangeVal + " and deviceid=" + deviceID);
			
			if(log.isDebugEnabled()) log.debug("Removed key exchange entry");
			
			return 0;
		}
		catch(SQLException e)
		{
			log.error(e, e);
		}
		finally
		{
			PooledConnectionManager.closeConnection(con);
		}

		// Reached only after an SQLException has been logged.
		return -1;
	}
	
	

}
