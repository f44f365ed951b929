/*
 * Runs the server side of a token device's life: first registration with domain configuration,
 * setting a PIN (plain or with a pre-registration code), and issuing one-time passcodes at
 * runtime. Each handler decrypts the client's binary payload with the domain key pair, checks and
 * writes database rows, and answers with a DataOutputStream payload. That payload is encrypted for
 * the device's stored public key and, when enabled, wrapped in AES keyed by a seed the client
 * sent. Failures are answered with a single error byte. The usingAES and lockedToken flags decide
 * which fields every payload carries, and a static domainMap holds per-domain settings shared by
 * all instances.
 */
package com.belnovia.server;

import com.belnovia.ad.ADConnectionParameters;
import com.belnovia.ad.ActiveDirectoryConnection;
import com.belnovia.biz.licence.acm.AccessControlManager;
import com.belnovia.biz.licence.acm.AccessControlManagerFactory;
import com.belnovia.biz.licence.acm.exception.AccessControlManagerException;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;
import com.belnovia.biz.licence.validation.exception.ValidationException;
import com.belnovia.client.TokenClientType;
import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wJceEncKeys;
import com.belnovia.data.Domain;
import com.belnovia.data.UserHelper;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.tacacs.TacPlusWriter;
import com.belnovia.util.AESBlockCrypt;
import com.belnovia.util.Config;
import com.belnovia.util.Sanitizer;
import com.belnovia.util.keyList;
import com.belnovia.util.stringUtils;
import com.belnovia.util.wUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.NotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Constructors are protected, so only this package and subclasses build instances. The flags given
 * at construction fix the payload layout that every handler of that instance reads and writes.
 */
public class DeviceTransactionExec {

    private static final Logger log = LogManager.getLogger();
    /**
     * Setting lookup read by setting name. The TTL keys UnRegDeviceTTL, RegCodeTTL and
     * IncompDeviceTTL are parsed with Integer.parseInt as minutes. A missing TTL key throws
     * NumberFormatException, which the handlers' generic catch turns into an error byte.
     */
    private final keyList<String, String> keys;
    /**
     * When usingAES is true, request payloads carry an int-length-prefixed seed after the PIN, and
     * replies get an outer AES layer keyed with that seed. When lockedToken is true, registration
     * payloads carry a length-prefixed lock code. Both fields are package-private, so same-package
     * code can read or change them after construction.
     */
    boolean usingAES, lockedToken;

    /**
     * When true, processPasscodeRequest answers "0" instead of a passcode to a device whose domain
     * mapping has no user attached.
     */
    private boolean DISABLE_UNREGISTERED_PASSCODES;

    /**
     * Shared by every instance and thread and keyed by domain code. Each value is a seven-slot
     * array in this order: id_domain (Long), maxbads (Integer), valid (Integer), tacacs flag
     * (Boolean), lockrequired (Boolean), clients_allowed (Long), use_ad flag (Boolean). The
     * passcode handler casts by this order, so slot types and positions must stay in step.
     */
    private static final ConcurrentHashMap<String, Object[]> domainMap;

    /**
     * Selects the outer AES wrapper for replies. Default uses AESBlockCrypt.AESEncrypt. AES_GCM
     * uses AES6Encrypt in encryptReply and encryptPreRegReply, while setDevicePIN passes it on to
     * the three-argument AESEncrypt overload.
     */
    public enum AES_TYPE {
        Default,
        AES_GCM
    }

    static {
        // Initialize BouncyCastleProvider
        Security.addProvider(new BouncyCastleProvider());
        // Built once at class load, so all instances see the same cache and clearDomainMapCache
        // empties it for everyone.
        domainMap = new ConcurrentHashMap<>();
    }

    /**
     * Entries return on their own, because processPasscodeRequest re-reads its domain row and
     * rewrites the entry on every request.
     */
    public static void clearDomainMapCache() {
        domainMap.clear();
    }

    /**
     * The RSA transform stays at the field default RSA_ECB_PKCS1PADDING. DENY_UNVALIDATED_REQUESTS
     * is not kept on its own; it only forces the unregistered-passcode block on. For example,
     * DISABLE_UNREGED_PASSCODES="false" with DENY_UNVALIDATED_REQUESTS="TRUE" still yields true,
     * since both checks ignore case.
     */
    protected DeviceTransactionExec(keyList<String, String> keys, boolean usingAES, boolean lockedToken) {
        this.keys = keys;
        this.usingAES = usingAES;
        this.lockedToken = lockedToken;
        this.DISABLE_UNREGISTERED_PASSCODES = (keys.get("DISABLE_UNREGED_PASSCODES") != null && keys.get("DISABLE_UNREGED_PASSCODES").equalsIgnoreCase("True"));
        boolean DENY_UNVALIDATED_REQUESTS = (keys.get("DENY_UNVALIDATED_REQUESTS") != null && keys.get("DENY_UNVALIDATED_REQUESTS").equalsIgnoreCase("True"));
        DISABLE_UNREGISTERED_PASSCODES = DISABLE_UNREGISTERED_PASSCODES || DENY_UNVALIDATED_REQUESTS;
    }

    /**
     * Field initializers run before a constructor body, so the transform set here replaces the
     * default. processPasscodeRequest later uses it to load the domain keys.
     */
    protected DeviceTransactionExec(keyList<String, String> keys, boolean usingAES, boolean lockedToken,
                                    wJceEncKeys.RSA_TRANSFORM transform) {
        this.keys = keys;
        this.usingAES = usingAES;
        this.lockedToken = lockedToken;
        this.rsaTransform = transform;
        this.DISABLE_UNREGISTERED_PASSCODES = (keys.get("DISABLE_UNREGED_PASSCODES") != null && keys.get("DISABLE_UNREGED_PASSCODES").equalsIgnoreCase("True"));
        boolean DENY_UNVALIDATED_REQUESTS = (keys.get("DENY_UNVALIDATED_REQUESTS") != null && keys.get("DENY_UNVALIDATED_REQUESTS").equalsIgnoreCase("True"));
        DISABLE_UNREGISTERED_PASSCODES = DISABLE_UNREGISTERED_PASSCODES || DENY_UNVALIDATED_REQUESTS;
    }


    protected byte[] setDevicePIN(Long deviceID, String domainCode,
                                  byte[] txData, Connection con, wEncKeysFactory wkeyfactory,
                                  wEncKeys domKeys, String eid) {
        // Delegates with the Default AES wrapper.
        return setDevicePIN(deviceID, domainCode, txData, con, wkeyfactory, domKeys, eid, AES_TYPE.Default);
    }

    /**
     * Registration phase 2: maps an existing device into a domain with an encrypted PIN and issues
     * a registration code. The order is: domain lookup, device check, refusal if already mapped,
     * decryption, PIN/seed/lock-code parsing, PIN length check, devicemap insert, devices update,
     * registration code. Error bytes: 5 for empty input or SQL failure, 6 for unknown domain or
     * crypto failure, 7 for anything else, 8 if already mapped, 9 if decryption fails, 10 for an
     * unknown device, 11 for a short PIN, 12 for a missing lock code. It returns null when no
     * devices row supplies a ckey.
     */
    protected byte[] setDevicePIN(Long deviceID, String domainCode,
                                  byte[] txData, Connection con, wEncKeysFactory wkeyfactory,
                                  wEncKeys domKeys, String eid, AES_TYPE aesType) {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        BigDecimal domID;
        byte[] AESSeed = null;
        // Empty input is refused before any database work. Byte 5 is also the SQL-failure answer,
        // so the client cannot tell the two apart.
        if (txData.length == 0) {
            log.error("Invalid Device ID in Registration Phase 2: domainCode: " + domainCode + " ,deviceID:" + deviceID);
            return new byte[]{5};
        }

        log.debug("Received " + txData.length + " bytes from client.");
        try {
            PreparedStatement pstmt = con.prepareStatement("select id_domain, minPIN from domain where code= ?");
            pstmt.setString(1, domainCode);

            ResultSet rs = pstmt.executeQuery();
            int minPIN;

            if (!rs.next()) {
                log.error("Error06: Cannot find the domain client requested: domainCode: " + domainCode + " ,deviceID:" + deviceID + " ,domain:" + domainCode);
                return new byte[]{6};
            }

            domID = rs.getBigDecimal("id_domain");
            // minPIN is compared against the PIN's char count below.
            minPIN = rs.getInt("minPIN");

            Statement stmt = con.createStatement();
            // The devices row must already exist. sendDeviceConfig inserts it during the first
            // registration phase, so calling this first yields 10.
            if ((!stmt.executeQuery("select deviceID from devices where deviceID=" + deviceID).next())) {
                log.error("Invalid Device ID in Registration Phase 2: domainCode: " + domainCode + " ,deviceID:" + deviceID);
                return new byte[]{10};
            }

            // At most one devicemap row per device and domain comes through this path. A second
            // PIN attempt is refused with 8 rather than overwriting the stored PIN.
            rs = stmt.executeQuery("select id_devicemap from devicemap where (deviceID=" + deviceID + " and domainID=" + domID + ")");
            if (rs.next()) {
                log.error("Error08: PIN has already been established for this device in this domain: domainCode: " + domainCode + " ,deviceID:" + deviceID + " ,domain:" + domainCode);
                return new byte[]{8};
            }

            // A fresh key pair for this mapping. Both halves are stored in devicemap, and the
            // public half is sent back to the device in the reply.
            wEncKeys offlineKeys = wkeyfactory.generatePair();

            log.debug("PIN :: Recieved " + txData.length + " bytes from client: domainCode: " + domainCode + " ,deviceID:" + deviceID);

            byte[] plaintext;

            try {
                // The client encrypted this payload to the domain public key that sendDeviceConfig
                // returned. A failure here is answered with 9, separate from the generic crypto
                // code 6.
                plaintext = domKeys.unpackagePayload(txData);
            } catch (wCryptoException e) {
                log.error("Exception in unpackagepayload:domainCode: " + domainCode + " ,deviceID:" + deviceID, e);
                return new byte[]{9};
            }

            log.debug("Decrypted transaction payload:domainCode: " + domainCode + " ,deviceID:" + deviceID);

            ByteArrayInputStream bais = new ByteArrayInputStream(plaintext);
            DataInputStream dis = new DataInputStream(bais);

            log.debug("Reading payload: domainCode: " + domainCode + " ,deviceID:" + deviceID);

            // Payload order must match the client's writer: a UTF PIN, then (if usingAES) an int
            // length and the seed bytes, then (if lockedToken) an int length and the lock-code
            // bytes.
            String PIN = dis.readUTF();

            if (usingAES) {
                // The client-sent length sizes the seed array. The seed is later the key material
                // for the outer AES layer of this method's reply.
                AESSeed = new byte[dis.readInt()];
                int bytesRead = dis.read(AESSeed);
                log.debug("Read " + bytesRead + " bytes of data for AES seed.");
            }

            String tokenLockCode = null;
            if (lockedToken) {
                try {
                    // A readInt past the end throws EOFException, which is an IOException and
                    // yields 12, as does a zero length. A negative length throws
                    // NegativeArraySizeException instead, which goes to the outer Throwable
                    // handler and yields 7. The lock code is decoded with the platform default
                    // charset.
                    byte lockCodeBytes[] = new byte[dis.readInt()];
                    int bytesRead = dis.read(lockCodeBytes);
                    if (bytesRead == 0 || lockCodeBytes.length == 0)
                        throw new IOException("The lock code was 0 bytes long.");
                    tokenLockCode = new String(lockCodeBytes);
                } catch (IOException e) {
                    log.warn("Token claimed to be locked but sent no lockcode data.", e);
                    return new byte[]{12};
                }
            }

            // Checked after the whole payload is parsed, so a short PIN with a bad lock code
            // answers 12 before 11 is ever reached.
            if (PIN.length() < minPIN) {
                log.warn("PIN length less than minimum for this domain. domainCode: " + domainCode + " ,deviceID:" + deviceID + " , Length: " + PIN.length());
                return new byte[]{11};
            }

            // The PIN is stored only in the reversible form produced by encryptPin, which
            // processPasscodeRequest decrypts with the same key derivation.
            byte[] cipherPIN = encryptPin(domKeys.exportPubKey(), PIN);

            // The mapping starts with bads and offs at 0 and disable_cause at -1. init_expire is
            // now plus UnRegDeviceTTL minutes; for example, a TTL of 30 adds 30 * 60000 =
            // 1,800,000 ms. The status column is left to its database default.
            pstmt = con.prepareStatement("insert into devicemap (deviceID, domainID, PIN, offKeyPub, offKeyPriv, bads, offs, init_expire, disable_cause) values (?,?,?,?,?,0,0,?,-1)");
            pstmt.setLong(1, deviceID);
            pstmt.setBigDecimal(2, domID);
            pstmt.setBytes(3, cipherPIN);
            pstmt.setBytes(4, offlineKeys.exportPubKey());
            pstmt.setBytes(5, offlineKeys.exportPrivKey());
            long now = (new java.util.Date()).getTime();
            pstmt.setTimestamp(6, new Timestamp(now + (Integer.parseInt(keys.get("UnRegDeviceTTL")) * 60000L)));
            pstmt.execute();
            log.debug("Running Query...");
            // Reads back the generated id_devicemap of the row just inserted. It is consumed only
            // after the devices update below runs.
            rs = stmt.executeQuery("select id_devicemap from devicemap where deviceID=" + deviceID + " and domainID=" + domID);

            // Stores the lock code, which is null when lockedToken is false and so clears any
            // earlier value. It also moves the device's expiry to the same UnRegDeviceTTL. The
            // clock is read again, so this expiry can differ from the devicemap one by a few
            // milliseconds.
            PreparedStatement updStmt = con.prepareStatement("update devices set lockcode = ?, init_expire = ?, last_activity = 'now' where deviceid = ?");
            updStmt.setString(1, tokenLockCode);

            updStmt.setTimestamp(2, new Timestamp((new java.util.Date()).getTime() + (Integer.parseInt(keys.get("UnRegDeviceTTL")) * 60000L)));

            updStmt.setLong(3, deviceID);
            updStmt.execute();
            log.debug("Ran Query");

            // A registration code is issued only when the new mapping is read back. Otherwise the
            // reply payload is empty but still encrypted and returned.
            if (rs.next()) {
                // The random 64-bit value goes to the device as a decimal string. Only its two
                // derived forms are stored, one hashed with SHA1 and one with SHA256, each bound
                // to the domain public key by processRegcode. A fresh MessageDigest is created for
                // each form because processRegcode feeds data before digesting.
                long regCode = SecureRandom.getInstance("SHA1PRNG").nextLong();
                MessageDigest hash = MessageDigest.getInstance("SHA1");
                String regcode_sha1 = processRegcode(regCode, hash, domKeys);
                hash = MessageDigest.getInstance("SHA256");
                String regcode_sha256 = processRegcode(regCode, hash, domKeys);
                log.info("Issued registration code to deviceID " + deviceID);
                // Links both derived codes to the mapping. The row expires after RegCodeTTL
                // minutes and keeps eid in embedded_id.
                PreparedStatement p = con.prepareStatement("insert into tempregcodes (regcode, regcode256, id_devicemap, expiration, embedded_id ) values (?,?,?,?,?)");
                p.setString(1, regcode_sha1);
                p.setString(2, regcode_sha256);
                p.setBigDecimal(3, rs.getBigDecimal(1));
                long now1 = (new java.util.Date()).getTime();
                p.setTimestamp(4, new Timestamp(now1 + (Integer.parseInt(keys.get("RegCodeTTL")) * 60000L)));
                p.setString(5, eid);

                p.execute();
                // Reply body order for the client reader: the decimal regCode, the offline public
                // key as written by writePubKeyBytes, then the constant int 256.
                dout.writeUTF(regCode + "");
                offlineKeys.writePubKeyBytes(dout);
                dout.writeInt(256);
            }

            // The device public key stored by sendDeviceConfig encrypts the reply, so the
            // plaintext is readable only with the device's private key.
            pstmt = con.prepareStatement("select ckey from devices where deviceID= ?");
            pstmt.setLong(1, deviceID);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                byte[] key = rs.getBytes("ckey");

                byte[] ciphertext = wkeyfactory.create(key, null).packagePayload(bout.toByteArray());

                // The AES layer wraps the public-key ciphertext. AESSeed is set here because the
                // payload parser reads it whenever usingAES is true.
                if (usingAES) {
                    if (aesType == AES_TYPE.Default)
                        ciphertext = AESBlockCrypt.AESEncrypt(AESSeed, ciphertext);
                    else
                        ciphertext = AESBlockCrypt.AESEncrypt(AESSeed, ciphertext, aesType);
                }
                // Reuses the buffer so the answer is the bare ciphertext with no length prefix;
                // the client takes the whole body.
                bout.reset();
                dout.write(ciphertext, 0, ciphertext.length);
                return bout.toByteArray();

            }
        } catch (SQLException sqle) {
            log.error("SQLException while setting PIN.", sqle);
            return new byte[]{5};
        } catch (wCryptoException wce) {
            log.error("wCryptoException while setting PIN.", wce);
            return new byte[]{6};
        } catch (Throwable e) {
            log.error("Caught Exception while setting PIN.", e);
            return new byte[]{7};
        }
        // Reached only when the devices row has vanished since the earlier check, so the caller
        // receives null rather than an error byte.
        return null;
    }

    /**
     * The PIN's bytes in the platform default charset are copied into a zero-filled 64-byte block.
     * The block is AES-encrypted with the first 16 bytes of the domain public key as key seed. A
     * PIN longer than 64 bytes, or a key shorter than 16 bytes, makes System.arraycopy throw. The
     * 16-byte derivation must stay identical to the one in processPasscodeRequest, or stored PINs
     * can no longer be read.
     */
    public static byte[] encryptPin(byte[] domPubKeyBytes, String PIN) {
        byte[] padPIN = new byte[64];
        // pad the PIN to a fixed length; the unused bytes stay 0 and are trimmed after decryption.
        System.arraycopy(PIN.getBytes(), 0, padPIN, 0, PIN.getBytes().length);
        byte[] aesKeyDBSeed = new byte[16];
        System.arraycopy(domPubKeyBytes, 0, aesKeyDBSeed, 0, aesKeyDBSeed.length);

        return AESBlockCrypt.AESEncrypt(aesKeyDBSeed, padPIN);
    }

    /**
     * Hashes the decimal text of regCode followed by the domain public key, then sums 1 plus each
     * signed digest byte raised to the sixth power, and encodes the total with wUtil.b62. Even
     * powers keep every term non-negative; for example, byte 2 adds 64 and byte -3 adds 729. The
     * largest term, (-128)^6, is 4,398,046,511,104, so even a 32-byte digest stays well inside a
     * long. digest() resets md afterwards.
     */
    private String processRegcode(long regCode, MessageDigest md, wEncKeys domKeys) {
        md.update(Long.toString(regCode).getBytes(), 0, Long.toString(regCode).getBytes().length);
        md.update(domKeys.exportPubKey(), 0, domKeys.exportPubKey().length);
        byte[] regHash = md.digest();
        long total = 1;
        for (byte aRegHash : regHash) {
            total += (long) (Math.pow(aRegHash, 6));
        }
        return wUtil.b62(total);
    }

    /********************************************************************************************/
    // Pre-Registration Phase Methods
    /********************************************************************************************/

    private wJceEncKeys.RSA_TRANSFORM rsaTransform = wJceEncKeys.RSA_TRANSFORM.RSA_ECB_PKCS1PADDING;

    /**
     * Registration entry point for a token holding a pre-registration code. The payload is a UTF
     * code followed by an int length and the token's key material. The code must match an
     * unconsumed pre_registration row for the domain in parameter "S". On a match, the domain's
     * keys are reloaded using parameter "CT", the DomainCode header is set, the licence is
     * checked, and sendDeviceConfig finishes the job. Answers are ASCII "4" for no match, byte 2
     * for SQL failure, byte 3 for crypto or read failure, and "SYSTEM_ERROR" when the licence
     * check refuses. The rsaTransform parameter shadows the field.
     */
    protected byte[] getPreRegDomain(HttpServletRequest request, byte[] txData, Connection con, wEncKeys domKeys, int id_cryptotype, long clientType, HttpServletResponse response, wJceEncKeys.RSA_TRANSFORM rsaTransform, AES_TYPE aesType) {
        String registrationCode, domaincode;
        wEncKeysFactory wkeyfactory;
        try {
            log.debug("Decrypting pre-registration code ");
            byte[] plaintext = domKeys.unpackagePayload(txData);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(plaintext));
            registrationCode = dis.readUTF();
            log.debug("Pre-registration code decrypted and extracted");

            // From here txData holds the token's key material, which sendDeviceConfig treats as
            // the device public key (plus 16 trailing bytes when usingAES).
            int ptLen = dis.readInt();
            txData = new byte[ptLen];
            dis.read(txData);
            log.debug("Token crypto material extracted");

            // A null id_usermap marks the code as unused; preRegisterUser fills it in, so a
            // consumed code stops matching.
            PreparedStatement pstmt = con.prepareStatement("select code from pre_registration, full_domain where full_domain.id_domain = pre_registration.id_domain and pre_registration_code= ? and full_domain.code = ? and pre_registration.id_usermap is null");
            pstmt.setString(1, registrationCode);
            pstmt.setString(2, Sanitizer.domainCode(request.getParameter("S")));
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                log.error("Could not find configuration for domain referenced by prereg code" + registrationCode + " on this server.");
                return ("4").getBytes();
            }

            domaincode = rs.getString("code");
            log.debug("Token is pre-registered for domain code " + domaincode);

            wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
            // The keys passed in were only used to decrypt this request. They are replaced by the
            // pre-registered domain's key pair, and wkeyfactoryOut is a one-element out-parameter
            // filled by the call.
            domKeys = ServletCrypto.getDomKeyAndFactory(domaincode, request.getParameter("CT"), con, wkeyfactoryOut, rsaTransform);
            wkeyfactory = wkeyfactoryOut[0];
            response.setHeader("DomainCode", domaincode);
        } catch (SQLException e) {
            log.error("SQLException while sending pre-reg domain configuration", e);
            return new byte[]{2};
        } catch (wCryptoException e) {
            log.error("wCryptoException while sending pre-reg domain configuration", e);
            return new byte[]{3};
        } catch (IOException e) {
            log.error("IOException while reading pre-reg data", e);
            return new byte[]{3};
        }

        // The licence check runs before sendDeviceConfig inserts any devices row, so a refusal
        // leaves no new device behind.
        AccessControlManager accessControlManager = AccessControlManagerFactory.getAccessControlManager();
        try{
            // Do checks on first operation that uses ACM
            accessControlManager.checkCanAddUser();
        }
        catch (ValidationException e) {
            log.warn("[LICENSE RESTRICTION] User registration with code <" + registrationCode + "> rejected: registration is in blocked mode");
            return"SYSTEM_ERROR".getBytes();
        } catch (AccessControlManagerException | LicenceParseException e) {
            log.error("getPreRegDomain() failed: " + e.getMessage(), e);
            return"SYSTEM_ERROR".getBytes();
        }

        return sendDeviceConfig(domaincode, txData, con, wkeyfactory, domKeys, id_cryptotype, clientType, aesType);

    }

    ///////////SEND DEVICE CONFIGURATION ///////////////////////////////////////

    protected byte[] sendDeviceConfig(String domainCode,
                                      byte[] txData, Connection con, wEncKeysFactory wkeyfactory,
                                      wEncKeys domKeys, int id_cryptotype, long clientType) {
        // Delegates with the Default AES wrapper.
        return sendDeviceConfig(domainCode, txData, con, wkeyfactory, domKeys, id_cryptotype, clientType, AES_TYPE.Default);
    }

    /**
     * Registration phase 1. The device key is taken from txData, the domain's lock and client-type
     * policy is enforced, and a devices row is created under a fresh random ID. The reply holds an
     * int length and ciphertext (name, minPIN, valid, deviceID, URL encrypted to the device key),
     * then an int length and the plain domain public key. Answers are 5 for empty input, ASCII "4"
     * for an unknown domain, 118/112/117 for policy refusals, 2 for SQL failure, 3 for crypto
     * failure and 4 for anything else.
     */
    protected byte[] sendDeviceConfig(String domainCode, byte[] txData, Connection con, @NotNull wEncKeysFactory wkeyfactory, wEncKeys domKeys, int id_cryptotype, long clientType, AES_TYPE aesType) {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        log.debug("Beginning send device configuration for domain " + domainCode);

        if (txData.length == 0) {
            log.error("Received no txData data from client (Client error: 5)");
            return new byte[]{5};
        }

        // With usingAES, the last 16 bytes of txData are left out of the stored device key. Input
        // shorter than 16 bytes throws NegativeArraySizeException outside any try block, so it
        // reaches the caller instead of an error byte.
        byte devPub[] = (usingAES) ? new byte[txData.length - 16] : new byte[txData.length];

        log.debug("Received " + txData.length + " bytes from client.");

        System.arraycopy(txData, 0, devPub, 0, devPub.length);

        log.debug("devPub.length: " + devPub.length);

        try {

            Statement stmt = con.createStatement();
            try {
                PreparedStatement domPstmt = con.prepareStatement("select ddname, minPIN, valid, code, registered_url, lockrequired, clients_allowed from domain where code= ?");
                domPstmt.setString(1, domainCode);
                ResultSet domRs = domPstmt.executeQuery();
                if (!domRs.next()) {
                    log.error("Could not find configuration for domain " + domainCode + " on this server.");
                    return ("4").getBytes();
                }

                // Domain wraps the selected row; its fields below mirror the selected columns.
                Domain domain = new Domain(domRs);

                // A clients_allowed value of exactly 2034 switches to a combined rule where lock
                // or client type can satisfy the domain. Any other value checks the two
                // independently.
                boolean eitherLockedOrWireless = (domain.clients_allowed == 2034L);

                if (eitherLockedOrWireless) {
                    // check for locked token option selected when eitherLockedOrWireless is selected
                    if (!lockedToken && !TokenClientType.validateClientType(clientType, domain.clients_allowed)) {
                        log.warn("Domain requires either a locked or wireless token: " + domainCode);
                        return new byte[]{118};
                    }
                } else { // not using eitherLockedOrWireless
                    // The checks run in order: a lock-required domain refuses unlocked tokens with
                    // 112 first, then any token whose type is not allowed gets 117.
                    if (domain.lockrequired && !lockedToken) {
                        log.warn("Unlocked token attempted to register for domain " + domainCode);
                        return new byte[]{112};
                    }
                    if (!TokenClientType.validateClientType(clientType, domain.clients_allowed)) {
                        log.warn("Non-wireless token attmepted to register in wireless-only domain " + domainCode);
                        return new byte[]{117};
                    }
                }

                // generate a unique device ID and add the device to the devices table
                String registered_url = domain.registered_url;

                // generateID answers 0 if the random source or its query fails, and that 0 is then
                // used as the deviceID.
                long deviceID = generateID(stmt);
                PreparedStatement devPstmt = con.prepareStatement("insert into devices (deviceID, ckey, id_cryptotype, init_expire, client_type, last_activity) values (?, ?, ?, ?, ?, 'now')");
                devPstmt.setLong(1, deviceID);
                devPstmt.setBytes(2, devPub);
                // A crypto type of zero or less is stored as SQL NULL. buildKeyQuery later admits
                // NULL-typed keys only for the NTRU type.
                if (0 < id_cryptotype) {
                    devPstmt.setInt(3, id_cryptotype);
                } else {
                    devPstmt.setNull(3, java.sql.Types.INTEGER);
                }
                long now = (new java.util.Date()).getTime();
                // An incomplete device expires after IncompDeviceTTL minutes unless setDevicePIN
                // or preRegister later extends init_expire.
                devPstmt.setTimestamp(4, new Timestamp(now + (Integer.parseInt(keys.get("IncompDeviceTTL")) * 60000L)));
                // The long is narrowed via its decimal text. A value outside int range makes
                // parseInt throw before the insert runs, which yields 4.
                devPstmt.setInt(5, Integer.parseInt(clientType + ""));
                devPstmt.execute();

                log.debug("DeviceID " + deviceID + " generated and added to the DB.");
                // Field order is the client's reading order: ddname, minPIN, valid, the deviceID
                // as a decimal string, then registered_url with null sent as "".
                dout.writeUTF(domain.ddname);
                dout.writeInt(domain.minpin);
                dout.writeInt(domain.valid);
                dout.writeUTF(deviceID + "");
                dout.writeUTF((registered_url == null) ? "" : registered_url);

                log.debug("Located domain configuration for domain " + domainCode);
                // A null factory is only logged. The next line then throws NullPointerException,
                // answered with 4 after the devices row has already been inserted.
                if (wkeyfactory == null)
                    log.error("wkeyfactory is null!!");
                wEncKeys devCryptoKey = wkeyfactory.create(devPub, null);

                log.debug("Successfully created encryption key from device key material.");

                byte[] ciphertext = devCryptoKey.packagePayload(bout.toByteArray());

                log.debug("Encrypted payload.");
                // Drops the plaintext so the buffer holds only the length-prefixed ciphertext and
                // key that follow.
                bout.reset();

                dout.writeInt(ciphertext.length);
                dout.write(ciphertext, 0, ciphertext.length);

                // The domain public key is sent unencrypted so the device can encrypt later
                // requests, such as its PIN payload, to the domain.
                dout.writeInt(domKeys.exportPubKey().length);
                dout.write(domKeys.exportPubKey(), 0, domKeys.exportPubKey().length);

                log.debug("Payload: " + Base64.getEncoder().encodeToString(bout.toByteArray()));
                log.info("New device" + deviceID + " added to server.");
                return bout.toByteArray();

            } catch (SQLException sqle) {
                log.error("SQLException while sending domain configuration", sqle);
                return new byte[]{2};
            } catch (wCryptoException wce) {
                log.error("wCryptoException while sending domain configuration", wce);
                return new byte[]{3};
            } catch (Throwable e) {
                log.error("Exception while sending domain configuration", e);
                return new byte[]{4};
            }

        } catch (SQLException SQLE) {
            // Catches only a failure of createStatement itself; errors inside the inner block get
            // their own codes.
            log.error("SQLException while closing db connection in senddeviceconfig", SQLE);
            return new byte[]{5};
        }
    }


    /**
     * Key-exchange step. It confirms the domain exists and that txData can be built into a key by
     * the factory, then answers with the raw domain public key bytes with no length prefix.
     * Answers are 5 for empty input, ASCII "4" for an unknown domain, ASCII "-1" for a null
     * factory, 2 for SQL failure, 3 for crypto failure and 4 for anything else.
     */
    protected byte[] sendPublicKey(String domainCode,
                                   byte[] txData, Connection con, wEncKeysFactory wkeyfactory,
                                   wEncKeys domKeys, int id_cryptotype, long clientType) {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        log.debug("Beginning key exchange. Using initial key for domain " + domainCode);

        if (txData.length == 0) {
            log.error("Received no txData data from client (Client error: 5)");
            return new byte[]{5};
        }


        log.debug("Received " + txData.length + " bytes from client.");
        try {

            // The statement is discarded; only its SQLException reaches the outer catch.
            con.createStatement();
            try {
                PreparedStatement domPstmt = con.prepareStatement("select ddname, minPIN, valid, code, registered_url, lockrequired, clients_allowed from domain where code= ?");
                domPstmt.setString(1, domainCode);
                ResultSet domRs = domPstmt.executeQuery();
                if (!domRs.next()) {
                    log.error("Could not find configuration for domain " + domainCode + " on this server.");
                    return ("4").getBytes();
                }

                if (wkeyfactory == null) {
                    log.error("wkeyfactory is null!!");
                    return ("-1").getBytes();
                } else {
                    // The created key is discarded. The call only makes malformed device key
                    // material fail with wCryptoException, answered with 3, before the domain key
                    // is sent.
                    wkeyfactory.create(txData, null);
                    log.debug("Successfully created encryption key from device key material.");
                }

                dout.write(domKeys.exportPubKey(), 0, domKeys.exportPubKey().length);

                return bout.toByteArray();

            } catch (SQLException sqle) {
                log.error("SQLException while sending domain public key", sqle);
                return new byte[]{2};
            } catch (wCryptoException wce) {
                log.error("wCryptoException while sending domain public key", wce);
                return new byte[]{3};
            } catch (Throwable e) {
                log.error("Exception while sending domain public key", e);
                return new byte[]{4};
            }

        } catch (SQLException SQLE) {
            log.error("SQLException while closing db connection in sendPublicKey", SQLE);
            return new byte[]{5};
        }

    }

    /**
     * Draws random longs until one matches no devices.deviceID, checking each with its own query.
     * The starting value 0 is returned unchanged if the random algorithm is unavailable, and the
     * last draw is returned if a query fails.
     */
    private long generateID(Statement stmt) {
        long id = 0;
        try {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            boolean unique;
            id = sr.nextLong();
            ResultSet rs = stmt.executeQuery("select id_devices from devices where deviceID=" + id);
            unique = !rs.next();
            while (!unique) {
                id = sr.nextLong();
                ResultSet rs1 = stmt.executeQuery("select id_devices from devices where deviceID=" + id);
                unique = !rs1.next();
            }
        } catch (NoSuchAlgorithmException e) {
            log.error("Error in Registration Phase 1", e);
        } catch (SQLException e) {
            log.error("DB Error in Registration Phase 1", e);
        }
        return id;
    }

    /********************************************************************************************/
    // Domain Config Phase Methods
    /********************************************************************************************/

    public byte[] processDomainDataRequest(String domainCode,
                                           HttpServletRequest request) {

        // Public and self-contained: it takes its own pooled connection and always returns it in
        // finally. The reply is unencrypted: ddname, minPIN, valid and registered_url ("" for
        // null). This is the same order as sendDeviceConfig's encrypted payload minus the
        // deviceID. Answers are ASCII "4", 2, 4 or 5 on failure.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        log.debug("Beginning send domain data for domain " + domainCode);
        Connection con = null;

        try {
            con = PooledConnectionManager.getConnection();

            // The statement is discarded; its only role is to route an early SQLException to the
            // outer catch, which answers 5.
            con.createStatement();

            try {
                PreparedStatement domPstmt = con.prepareStatement("select ddname, minPIN, valid, code, registered_url, lockrequired, clients_allowed from domain where code= ?");
                domPstmt.setString(1, domainCode);
                ResultSet domRs = domPstmt.executeQuery();
                if (!domRs.next()) {
                    log.error("Could not find configuration for domain " + domainCode + " on this server.");
                    return ("4").getBytes();
                }

                dout.writeUTF(domRs.getString("ddname"));
                dout.writeInt(domRs.getInt("minPIN"));
                dout.writeInt(domRs.getInt("valid"));
                dout.writeUTF((domRs.getString("registered_url") == null) ? "" : domRs.getString("registered_url"));
                log.debug("Located domain configuration for domain " + domainCode);

                log.debug("Payload: " + Base64.getEncoder().encodeToString(bout.toByteArray()));

                return bout.toByteArray();

            } catch (SQLException sqle) {
                log.error("SQLException while sending domain configuration", sqle);
                return new byte[]{2};

            } catch (Throwable e) {
                log.error("Exception while sending domain configuration", e);
                return new byte[]{4};
            }

        } catch (SQLException SQLE) {
            log.error("SQLException while closing db connection in processDomainDataRequest", SQLE);
            return new byte[]{5};
        } finally {
            PooledConnectionManager.closeConnection(con);
        }

    }


    /********************************************************************************************/
    // Runtime Phase Methods
    /********************************************************************************************/

    public byte[] processPasscodeRequest(byte[] txData, HttpServletRequest request) {
        // Delegates with the Default AES wrapper.
        return processPasscodeRequest(txData, request, AES_TYPE.Default);
    }

    /**
     * Runtime passcode issue. Request parameters are S (domain), D (device ID), CT (crypto type,
     * default 0), KX (key-exchange request), lck (locked flag) and withTTL. The steps: refresh the
     * device's activity time, load domain keys, find the device key of type CT, load domain
     * settings into the cache, enforce the lock rule, decrypt PIN and seed, and optionally block
     * unregistered devices. The submitted PIN is then compared to the stored one. A match replaces
     * the current code and replies encrypted; a mismatch counts a bad attempt and may disable the
     * mapping.
     */
    public byte[] processPasscodeRequest(byte[] txData, HttpServletRequest request, AES_TYPE aesType) {

        Connection con = null;

        String dbLockcode = null;
        // The sanitized value is used throughout as the query parameter, cache key and log text.
        String domainCode = Sanitizer.domainCode(request.getParameter("S"));
        wEncKeys clientKey = null;
        long deviceID;

        try {
            // Long.parseLong also throws NumberFormatException on a null, so a missing D answers
            // 101 as well.
            deviceID = Long.parseLong(request.getParameter("D"));
        } catch (NumberFormatException nfe) {
            log.error("Invalid DeviceID Format During Online Passcode Request", nfe);
            return new byte[]{101};
        }

        int id_cryptotype = 0;
        try {
            id_cryptotype = (request.getParameter("CT") != null) ? Integer.parseInt(request.getParameter("CT")) : 0;
        } catch (NumberFormatException nfe) {
            log.error("Invalid Crypto Format During Online Passcode Request", nfe);
            return new byte[]{119};
        }

        int forceKeyExchange = -1;
        try {
            // Any value other than -1, including 0, requests a key-exchange value in the reply.
            forceKeyExchange = (request.getParameter("KX") != null) ? Integer.parseInt(request.getParameter("KX")) : -1;
        } catch (NumberFormatException nfe) {
            log.error("Invalid Key Exchange Format During Online Passcode Request", nfe);
            return new byte[]{119};
        }

        try {
            byte[] AESSeed = null;
            boolean isAdReset = false;
            int otpComplexity = 0;

            //
            // init ad connection
            //
            ActiveDirectoryConnection adConn = null;

            ///////////////////////////////////////////////////////////////////////////////////////
            // Database Calls
            //
            con = PooledConnectionManager.getConnection();
            log.debug("Got database connection");
            // log activity event on this device
            try {
                // The activity time is refreshed before the device is recognised. A failure is
                // logged but does not stop the request.
                PreparedStatement updStmt = con.prepareStatement("update devices set last_activity='now' where deviceid=?");
                updStmt.setLong(1, deviceID);
                updStmt.execute();
                updStmt.close();
            } catch (SQLException e) {
                log.error("Exception setting device activity date while processing passcode request.", e);
            }
            //
            wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
            // Domain and crypto type are taken from the request itself. wkeyfactoryOut is a
            // one-element out-parameter filled by the call.
            wEncKeys domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut, rsaTransform);
            wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];
            log.debug("Loaded domain keys");


            Statement tokenKeyStmt = con.createStatement();
            String keyQuery = buildKeyQuery(deviceID, id_cryptotype);

            ResultSet tokenKeyRs = tokenKeyStmt.executeQuery(keyQuery);

            // Keeps the key from the last row whose type equals CT. getInt reads a NULL
            // id_cryptotype as 0, so a NULL-typed row passes this check only when the requested
            // type is 0.
            while (tokenKeyRs.next()) {
                int ctVal = tokenKeyRs.getInt("id_cryptotype");
                if (ctVal != id_cryptotype)
                    continue;
                byte[] ckey = tokenKeyRs.getBytes("ckey");
                // dbLockcode is "" when none is stored and trimmed otherwise; it is compared with
                // the device's trimmed lock code below.
                dbLockcode = (tokenKeyRs.getString("lockcode") == null) ? "" : tokenKeyRs.getString("lockcode").trim();
                clientKey = wkeyfactory.create(ckey, null);
            }

            // Close the ResultSet and Statement right away so unfinished requests don't hold on to them.
            tokenKeyRs.close();
            tokenKeyStmt.close();

            if (clientKey == null) {
                log.error("Passcode request from unrecognized device - DeviceID: " + deviceID + " with cryptoType " + id_cryptotype + ".  Most likely this token has been deleted from this server or hasn't registered a key of the requested type.");
                return new byte[]{109};
            }

            log.debug("Loaded token keys");

            // Filled fresh from this request's domain row in the slot order described for
            // domainMap.
            Object[] values = new Object[7];
            PreparedStatement pstmt1 = con.prepareStatement("select id_domain, maxbads, valid, tacacs, lockrequired, clients_allowed, use_ad, ad_host, ad_basedn, ad_principal, ad_credentials, is_ad_reset, otp_complexity from domain where code= ?");
            pstmt1.setString(1, domainCode);

            long id_domain;
            int maxbads;
            int ttl;
            boolean tacacsDomain;
            boolean lockRequired;
            boolean adDomain;
            ResultSet rs1 = pstmt1.executeQuery();
            if (rs1.next()) {

                values[0] = rs1.getLong("id_domain");
                values[1] = rs1.getInt("maxbads");
                values[2] = rs1.getInt("valid");
                values[3] = rs1.getInt("tacacs") == 1;
                values[4] = rs1.getBoolean("lockrequired");
                values[5] = rs1.getLong("clients_allowed");
                adDomain = rs1.getInt("use_ad") == 1;
                // otp_complexity is read only for AD domains. Elsewhere it stays 0, which makes
                // generateCode return a plain number.
                if(adDomain) otpComplexity = rs1.getInt("otp_complexity");
                values[6] = adDomain;

                // Get AD coordinates if this is an ad domain
                if (adDomain) {
                    log.debug("Domain is setup for AD, configuring ...");
                    String ad_host = rs1.getString("ad_host");
                    String ad_basedn = rs1.getString("ad_basedn");
                    String ad_principal = rs1.getString("ad_principal");
                    String ad_credentials = rs1.getString("ad_credentials");
                    isAdReset = rs1.getInt("is_ad_reset") == 1;

                    // The directory connection fields are stored encoded, and each is decoded
                    // before use.
                    ad_host = stringUtils.decode(ad_host);
                    ad_basedn = stringUtils.decode(ad_basedn);
                    ad_principal = stringUtils.decode(ad_principal);
                    ad_credentials = stringUtils.decode(ad_credentials);

                    ADConnectionParameters adcp = new ADConnectionParameters(ad_host, ad_basedn, ad_principal, ad_credentials, isAdReset);
                    try {
                        //init ad connection in this scope
                        log.debug("opening AD connection: " + adcp);
                        // If opening fails, adConn stays null. The passcode is still issued, but
                        // no directory password update is attempted.
                        adConn = new ActiveDirectoryConnection(adcp);
                    } catch (Exception ex) {
                        log.error("Unable to setup AD connection", ex);
                        adConn = null;
                    }
                }

                // The entry for this code is overwritten with this request's row and read back
                // just below.
                domainMap.put(domainCode, values);
            } //rs1.next()
            else {
                log.error("Cant find the domain client requested: " + domainCode);
                return new byte[]{102};
            } // else

            id_domain = (Long) domainMap.get(domainCode)[0];
            maxbads = (Integer) domainMap.get(domainCode)[1];
            ttl = (Integer) domainMap.get(domainCode)[2];
            tacacsDomain = (Boolean) domainMap.get(domainCode)[3];
            lockRequired = (Boolean) domainMap.get(domainCode)[4];
            long clients_allowed = (Long) domainMap.get(domainCode)[5];
            adDomain = (Boolean) domainMap.get(domainCode)[6];

            // Same combined rule as in sendDeviceConfig.
            boolean eitherLockedOrWireless = (clients_allowed == 2034L);

            // A lock-required domain demands lck=1 unless the combined rule is on and
            // clients_allowed shares a bit with 0x7f0. With clients_allowed at 2034, 2034 & 0x7f0
            // is 2032, so the exemption always applies under the combined rule.
            if (lockRequired) {
                if (eitherLockedOrWireless && (clients_allowed & 0x7f0L) > 0) {
                    // the lockcode is not required for this domain setting
                } else if (request.getParameter("lck") == null || !request.getParameter("lck").equals("1")) {
                    log.warn("Unlocked device " + deviceID + " requesting pass code for locked domain " + domainCode);
                    return new byte[]{112};
                }
            }


            // The secret is fetched on every request but used only when a tacacs domain issues a
            // code.
            String tacacsSecret = TacPlusWriter.getTacacsSecret(con.createStatement());

            ///////////////////////////////////////////////////////////////////////////////////////
            // Decrypt payload
            //
            String PIN;
            // Decrypt PIN from client and unpackage

            try { // try to decrypt
                // Payload order: a UTF PIN, then (if usingAES) an int length and seed, then in
                // non-exempt lock-required domains a UTF lock code. Unlike registration, the lock
                // code here is a UTF string. A truncated payload throws IOException, which is not
                // caught here and yields 115.
                byte[] plaintext = domKeys.unpackagePayload(txData);
                log.debug("Decrypted client transaction");

                ByteArrayInputStream bais = new ByteArrayInputStream(plaintext);
                DataInputStream dis = new DataInputStream(bais);
                PIN = dis.readUTF();
                log.debug("Read PIN from transaction");
                if (usingAES) {
                    AESSeed = new byte[dis.readInt()];
                    int bytesRead = dis.read(AESSeed);
                    log.debug("Read " + bytesRead + " bytes for AESSeed");
                }

                // If this is a locked domain, compare the lockcode sent by the token with the registered one
                if (lockRequired) {
                    // Repeats the exemption test from above, so the lock code is read exactly when
                    // lck=1 was demanded.
                    if (!eitherLockedOrWireless || (clients_allowed & 0x7f0L) <= 0L) {
                        String devLockcode = dis.readUTF();
                        // Both sides are trimmed before comparing, so surrounding whitespace never
                        // causes a mismatch.
                        if (!dbLockcode.equals(devLockcode.trim())) {
                            log.warn("Device " + deviceID + " requesting pass code with lockcode that did not match registration lockcode for domain " + domainCode);
                            return new byte[]{112};
                        } else
                            log.debug("Read " + devLockcode.length() + " bytes for lockcode");
                    }
                }
            } catch (wCryptoException e) {
                log.error("Error decrypting data in passcode request", e);

                return new byte[]{108};
            }

            ///////////////////////////////////////////////////////////////////////////////////////
            // pre-registration logic
            //
            if (DISABLE_UNREGISTERED_PASSCODES) {
                long id_usermap = getId_Usermap(deviceID, id_domain, con);
                if (id_usermap == -1) {
                    log.debug("Returning 0 to unregistered device");
                    return encryptDataForTX("0", AESSeed, clientKey);
                }
            }

            rs1.close();
            pstmt1.close();

            // Only active mappings (status=1) come back here. Inactive or missing ones go to the
            // else branch, which tells the cases apart.
            PreparedStatement pstmt2 = con.prepareStatement("select id_devicemap,PIN,deleted, bads from full_devicemap where domainid = ? and deviceID = ? and status=1");
            pstmt2.setLong(1, id_domain);
            pstmt2.setLong(2, deviceID);
            ResultSet devDomRs = null;
            try {
                devDomRs = pstmt2.executeQuery();

                // Device/Domain Combination was found
                if (devDomRs.next()) {
                    // device status = deleted
                    if (devDomRs.getBoolean("deleted")) {
                        log.error("Passcode request from deleted device - DeviceID: " + deviceID);
                        return new byte[]{109};
                    }

                    long id_devicemap = devDomRs.getLong("id_devicemap");
                    byte pinBytes[] = devDomRs.getBytes("PIN");
                    int bads = devDomRs.getInt("bads");

                    // The key derivation must match encryptPin: the first 16 bytes of the current
                    // domain public key.
                    byte[] aesKeyDBSeed = new byte[16];
                    System.arraycopy(domKeys.exportPubKey(), 0, aesKeyDBSeed, 0, aesKeyDBSeed.length);

                    // decrypt PIN
                    byte[] plainPIN = AESBlockCrypt.AESDecrypt(aesKeyDBSeed, pinBytes);
                    // trim drops the zero padding added by encryptPin. The bytes are decoded with
                    // the platform default charset, matching how encryptPin encoded them.
                    String dbPIN = new String(plainPIN, 0, plainPIN.length).trim();

                    //validate client provided PIN.
                    if (PIN.equals(dbPIN)) // PIN Validated
                    {
                        log.debug("Submitted PIN verified");

                        // Clear bad password count.
                        if (bads != 0) {
                            con.createStatement().execute("UPDATE full_devicemap set bads=0 where id_devicemap=" + id_devicemap);
                        }

                        // Any previous code for this mapping is deleted before the new one is
                        // inserted, so this path leaves one current code per mapping.
                        String code = generateCode(otpComplexity);

                        PreparedStatement pstmt3 = con.prepareStatement("delete from curr_codes where id_devicemap= ?");
                        pstmt3.setLong(1, id_devicemap);
                        pstmt3.execute();
                        pstmt3.close();

                        //add code to db
                        log.debug("Inserting new valid passcode for device" + deviceID);
                        PreparedStatement pstmt4 = con.prepareStatement("insert into curr_codes (code,creation,expire,id_devicemap) values (?,'now',?,?)");
                        pstmt4.setString(1, code);
                        long now = (new java.util.Date()).getTime();
                        // valid is taken as seconds here, while registration TTLs are minutes. For
                        // example, valid=60 expires the code 60,000 ms after now.
                        pstmt4.setTimestamp(2, new Timestamp(now + (ttl * 1000L)));
                        pstmt4.setLong(3, id_devicemap);
                        pstmt4.executeUpdate();
                        pstmt4.close();

                        // Runs after the new code is stored, so the rewritten config is built from
                        // the updated tables.
                        if (tacacsDomain)
                            TacPlusWriter.write(Config.getValue("BASEPATH") + "private/tacacs.conf", con, tacacsSecret);

                        //
                        // if ad domain
                        try {
                            // The user's directory password is set to the same passcode just
                            // issued. Any failure is logged, the passcode is still returned, and
                            // the connection opened earlier is always closed in finally.
                            if (adDomain && adConn != null) {
                                log.debug("updating AD password for user");

                                // update AD password
                                String userid = null;
                                PreparedStatement pstmt5 = con.prepareStatement("select userid from usermap where id_devicemap=?");
                                pstmt5.setLong(1, id_devicemap);

                                ResultSet userResult = pstmt5.executeQuery();
                                if (userResult.next()) {
                                    userid = userResult.getString("userid");
                                }
                                userResult.close();
                                pstmt5.close();

                                if (userid != null) {
                                    adConn.updatePassword(userid, code, isAdReset);
                                }
                            }
                        } //
                        catch (Exception ex) {
                            log.error("Unable to set AD password", ex);
                        } finally {
                            if (adConn != null) adConn.close();
                        }


                        String parameters = "";
                        // Reply suffixes join with "/". For example, code 482913 with withTTL=1,
                        // ttl 60 and KX present gives "482913/60/" followed by the key-exchange
                        // value.
                        if ("1".equals(request.getParameter("withTTL"))) parameters = "/" + ttl;

                        if (forceKeyExchange != -1)
                        {
                            String keyExVal = genKeyXValue(con.createStatement(), deviceID);
                            parameters += "/" + keyExVal;
                        }

                        log.info("Issued passcode to device " + deviceID);

                        return encryptReply(code, AESSeed, parameters, clientKey, aesType);
                    } // if PIN validated
                    else    //PIN Did not validate
                    {
                        log.info("Received bad passcode request. Incrementing bad attempt counter on device " + deviceID);
                        int status = 0;

                        // Status stays 1 while bads is below maxbads, and the update then adds
                        // one. With maxbads 3, failures at bads 0, 1 and 2 keep the mapping
                        // active; the next one, with bads already 3, sets status 0.
                        if ((bads < maxbads)) status = 1;
                        else {
                            log.warn("Device " + deviceID + " disabled due to bad passcode attempts.");
                        }


                        // bads is incremented in the database via the subquery. disable_date and
                        // disable_cause are written on every bad attempt, even when status stays
                        // 1.
                        PreparedStatement pstmt5 = con.prepareStatement("UPDATE devicemap set bads=((SELECT bads from devicemap where id_devicemap= ?)+1), status= ?, disable_date='now', disable_cause= ? where id_devicemap= ?");
                        pstmt5.setLong(1, id_devicemap);
                        pstmt5.setInt(2, status);
                        pstmt5.setInt(3, Constant.getDisableCauseIntValue(Constant.DisableCause.BAD_ATTEMPTS));
                        pstmt5.setLong(4, id_devicemap);
                        pstmt5.executeUpdate();
                        pstmt5.close();

                        // An event is reported only when this attempt disabled the mapping.
                        // Reporting failures are logged and the answer stays 104.
                        if (status == 0) {
                            try {
                                WiKIDEventReporter wer = new WiKIDEventReporter();
                                WiKIDEvent event = new WiKIDEvent(2, UserHelper.getUserByDeviceMapPK(con, id_devicemap), new java.util.Date());
                                wer.report(event);
                                wer.close();
                            } catch (Exception e) {
                                log.error(e, e);
                            }
                        }

                        return new byte[]{104};
                    }
                } // if device domain record found
                else { // if no device id for this domain
                    // No status filter here, so this finds inactive mappings that the active-only
                    // query skipped.
                    PreparedStatement devDomStmt = con.prepareStatement("select status,id_devicemap,id_domain from devicemap,domain where domain.id_domain=devicemap.domainID and code=? and deviceID=?");
                    devDomStmt.setString(1, domainCode);
                    devDomStmt.setLong(2, deviceID);
                    ResultSet devDomRs2 = devDomStmt.executeQuery();
                    try {
                        if (devDomRs2.next()) {
                            // Status 0 answers 111. Any other status, which failed the active-only
                            // query, answers 113.
                            if (devDomRs2.getInt(1) == 0) // disabled
                            {
                                log.info("Passcode request from disabled device: " + deviceID);
                                return new byte[]{111};
                            }
                            log.error("Cant find device " + deviceID + " in domain: " + domainCode);
                            return new byte[]{113};

                        } // if device id found but not for this domain
                        else {
                            log.info("Passcode request from unknown device: " + deviceID + " Most likely this deveice was deleted or never completed the registration process.");
                            return new byte[]{116};
                        }
                    } finally {
                        devDomRs2.close();
                        devDomStmt.close();
                    }
                }
            } finally {
                // Closes the statement and any result in every branch, including the early returns
                // above.
                pstmt2.close();
                if (devDomRs != null) {
                    devDomRs.close();
                }
            }

        } catch (wCryptoException wce) {
            // Crypto failures outside the payload decryption (key loading, reply packaging) answer
            // 114. Everything else answers 115, and the pooled connection is always returned in
            // finally.
            log.error("Crypto error while generating code", wce);
            return new byte[]{114};
        } catch (Throwable e) {
            log.error("Error generating code", e);
            return new byte[]{115};
        } finally {
            PooledConnectionManager.closeConnection(con);
        }

    }

    /**
     * Draws random longs until one is absent from key_exchange.update_key_val, then inserts a row
     * tying it to the device. The result is returned as a decimal string. It is "0" if the random
     * algorithm is unavailable, and the last drawn value if a query fails.
     */
    private String genKeyXValue(Statement stmt, long deviceID) {
        long id = 0;
        try {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            boolean unique;
            id = sr.nextLong();
            ResultSet rs = stmt.executeQuery("select id_key_exchange from key_exchange where update_key_val=" + id);
            unique = !rs.next();
            while (!unique) {
                id = sr.nextLong();
                ResultSet rs1 = stmt.executeQuery("select id_key_exchange from key_exchange where update_key_val=" + id);
                unique = !rs1.next();
            }
            stmt.executeUpdate("insert into key_exchange (update_key_val, deviceid, creation) values (" + id + "," + deviceID + ", 'now')");
        } catch (NoSuchAlgorithmException e) {
            log.error("Error in Registration Phase 1", e);
        } catch (SQLException e) {
            log.error("DB Error in Registration Phase 1", e);
        }
        return Long.toString(id);
    }

    /**
     * Numeric arguments are joined directly into the SQL. For example, device 42 with a non-NTRU
     * type 3 gives "... deviceid=42 and ( id_cryptotype=3)". For the NTRU type the clause also
     * admits NULL types, which sendDeviceConfig stores when no type was given.
     */
    private String buildKeyQuery(long deviceID, int idCryptotype) {

        StringBuilder sb = new StringBuilder("select ckey, lockcode, id_cryptotype from devices ");
        sb.append("where devices.deviceid=");
        sb.append(deviceID);
        sb.append(" and ( id_cryptotype=");
        if (idCryptotype == ServletCrypto.CRYPTO_TYPE_NTRU) {
            sb.append(idCryptotype).append(" or id_cryptotype is null)");
        } else {
            sb.append(idCryptotype).append(")");
        }

        return sb.toString();
    }

    /**
     * Layers: a UTF string, the device public-key payload, then AESEncrypt with the seed. There is
     * no usingAES or aesType check, unlike encryptReply.
     */
    private byte[] encryptDataForTX(String data, byte[] AESSeed, wEncKeys key) throws Exception {
        byte[] ciphertext;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        ///////////////////////////////////////////////////////////////////////////////////////
        // Reply Payload Package
        dout.writeUTF(data);
        ciphertext = key.packagePayload(bout.toByteArray());
        ciphertext = AESBlockCrypt.AESEncrypt(AESSeed, ciphertext);
        log.debug("ciphertext length: " + ciphertext.length);
        bout.reset();
        dout.write(ciphertext, 0, ciphertext.length);
        //////////////////////////////////////////////
        return bout.toByteArray();
    }

    private byte[] encryptReply(String code, byte[] AESSeed, String parms, wEncKeys key) throws IOException, SQLException, wCryptoException {
        // Delegates with the Default AES wrapper.
        return encryptReply(code, AESSeed, parms, key, AES_TYPE.Default);
    }

    /**
     * Layers: a UTF string of code plus parameters, the device public-key payload, then (when
     * usingAES) AES6Encrypt for AES_GCM or AESEncrypt otherwise. The bare ciphertext is the whole
     * reply body.
     */
    private byte[] encryptReply(String code, byte[] AESSeed, String parms, wEncKeys key, AES_TYPE aesType) throws IOException, SQLException, wCryptoException {
        byte[] ciphertext;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        ///////////////////////////////////////////////////////////////////////////////////////
        // Reply Payload Package: the code followed by the optional "/"-separated parameters
        dout.writeUTF(code + parms);

        ciphertext = key.packagePayload(bout.toByteArray());
        if (usingAES) {
            if (aesType == AES_TYPE.AES_GCM) {
                ciphertext = AESBlockCrypt.AES6Encrypt(AESSeed, ciphertext);
            } else {
                ciphertext = AESBlockCrypt.AESEncrypt(AESSeed, ciphertext);
            }
        }
        log.debug("ciphertext length: " + ciphertext.length);
        bout.reset();
        dout.write(ciphertext, 0, ciphertext.length);
        //////////////////////////////////////////////
        return bout.toByteArray();
    }

    private String generateCode() throws Exception {
        // Complexity 0 selects the plain numeric code.
        return generateCode(0);
    }

    /**
     * Complexity zero or below gives a decimal number between 99999 and 999999, drawn by rejecting
     * out-of-range nextInt values. A positive complexity, whatever its size, hashes a random long
     * with SHA256, applies the sixth-power sum used by processRegcode, encodes it with b62, then
     * passes it through disambiguate and injectSpecialChar.
     */
    private String generateCode(int complexity) throws Exception {

        String code;
        long c;
        if (complexity > 0)
            c = SecureRandom.getInstance("SHA1PRNG").nextLong();
        else {
            // Every int from nextInt is equally likely, and only values inside the bounds end the
            // loop, so each accepted value is equally likely.
            Random r = new SecureRandom();
            int lower = 99999, upper = 999999, d;
            d = r.nextInt();
            while (d < lower || d > upper)
                d = r.nextInt();
            code = d + "";
            return code;
        }
        MessageDigest md = MessageDigest.getInstance("SHA256");
        md.update(Long.toString(c).getBytes(), 0, Long.toString(c).getBytes().length);
        //
        byte[] regHash = md.digest();
        long total = 1;
        for (byte aRegHash : regHash) {
            total += (long) (Math.pow(aRegHash, 6));
        }
        c = total;


        log.debug("code 0 computed");
        code = wUtil.b62(c);
        log.debug("code 1 encoded");
        code = stringUtils.disambiguate(code);
        log.debug("code 2 disambiguated");
        code = stringUtils.injectSpecialChar(code);
        log.debug("code 3 special char injected");
        return code;
    }

    /**
     * Answers -1 when the mapping has no user, when no mapping exists, and on SQL failure; the
     * last is logged.
     */
    private long getId_Usermap(long deviceID, long id_domain, Connection con) {
        ResultSet rs;
        try {
            PreparedStatement pstmt = con.prepareStatement("select id_usermap from full_usermap where " +
                            "id_devicemap=(select id_devicemap from full_devicemap where " +
                            "deviceid= ? and domainid= ?)");
            pstmt.setLong(1, deviceID);
            pstmt.setLong(2, id_domain);
            rs = pstmt.executeQuery();
            if (!rs.next())
                return -1;
            return rs.getLong("id_usermap");

        } catch (SQLException ex) {
            log.error(ex, ex);
        }
        return -1;
    }

    /********************************************************************************************/
    // Pre-Registration Phase Methods
    /********************************************************************************************/

    public byte[] preRegister(long deviceID, String domainCode,
                              byte[] txData, Connection con, wEncKeysFactory wkeyfactory,
                              wEncKeys domKeys, AES_TYPE aesType) {

        // Pre-registration counterpart of setDevicePIN. The payload adds a leading UTF
        // pre-registration code, which checkPRC validates before the lock code is read. An invalid
        // code gets an encrypted status reply instead of an error byte. On success it inserts the
        // mapping, extends the device expiry, creates the user, and consumes the code. Error bytes
        // match setDevicePIN: 5, 6, 7, 8, 9, 10, 11 and 12.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        BigDecimal domID;
        byte[] AESSeed = null;

        if (txData.length == 0) {
            log.error("Invalid Device ID in Pre-Registration Phase 2: domainCode: " + domainCode + " ,deviceID:" + deviceID );
            return new byte[]{5};
        }


        log.debug("Received " + txData.length + " bytes from client.");
        try {
            PreparedStatement pstmt = con.prepareStatement("select id_domain, minPIN from domain where code= ?");
            pstmt.setString(1, domainCode);

            ResultSet rs = pstmt.executeQuery();
            int minPIN;

            if (!rs.next()) {
                log.error("Error06: Cannot find the domain client requested: domainCode: " + domainCode + " ,deviceID:" + deviceID + " ,domain:" + domainCode);
                return new byte[]{6};
            }

            domID = rs.getBigDecimal("id_domain");
            minPIN = rs.getInt("minPIN");

            Statement stmt = con.createStatement();
            if ((!stmt.executeQuery("select deviceID from devices where deviceID=" + deviceID).next())) {
                log.error("Invalid Device ID in Pre-Registration Phase 2: domainCode: " + domainCode + " ,deviceID:" + deviceID);
                return new byte[]{10};
            }

            rs = stmt.executeQuery("select id_devicemap from devicemap where (deviceID=" + deviceID + " and domainID=" + domID + ")");
            if (rs.next()) {
                log.error("Error07: PIN has already been established for this device in this domain: domainCode: " + domainCode + " ,deviceID:" + deviceID + " ,domain:" + domainCode);
                return new byte[]{8};
            }

            wEncKeys offlineKeys = wkeyfactory.generatePair();

            log.debug("PIN :: Recieved " + txData.length + " bytes from client: domainCode: " + domainCode + " ,deviceID:" + deviceID );

            byte[] plaintext;

            try {
                plaintext = domKeys.unpackagePayload(txData);
            } catch (wCryptoException e) {
                log.error("Exception in unpackagepayload:domainCode: " + domainCode + " ,deviceID:" + deviceID, e);
                return new byte[]{9};
            }

            log.debug("Decrypted transaction payload:domainCode: " + domainCode + " ,deviceID:" + deviceID );

            ByteArrayInputStream bais = new ByteArrayInputStream(plaintext);
            DataInputStream dis = new DataInputStream(bais);

            log.debug("Reading payload: domainCode: " + domainCode + " ,deviceID:" + deviceID );

            // Payload order: UTF pre-registration code, UTF PIN, then (if usingAES) an int length
            // and seed, then (if lockedToken) an int length and lock-code bytes.
            String preRegCode = dis.readUTF();
            log.debug("Checking pre-registration code is valid");
            String PIN = dis.readUTF();

            if (usingAES) {
                AESSeed = new byte[dis.readInt()];
                int bytesRead = dis.read(AESSeed);
                log.debug("Read " + bytesRead + " bytes of data for AES seed.");
            }
            // checkPRC turns SQL failures into RuntimeException, which reaches the Throwable catch
            // and yields 7.
            HashMap<String, Object> preRegData = checkPRC(preRegCode, domainCode, con);

            if (preRegData == null) {
                // Reply layout for an invalid code: status int -301, a message, then int 0 where
                // success carries the key. It is encrypted like success replies so the device can
                // read it.
                dout.writeInt(-301);
                dout.writeUTF("Registration code not valid");
                dout.writeInt(0);
                return encryptPreRegReply(con, deviceID, wkeyfactory, bout, AESSeed, dout, aesType);
            }

            String tokenLockCode = null;
            if (lockedToken) {
                try {
                    byte lockCodeBytes[] = new byte[dis.readInt()];
                    int bytesRead = dis.read(lockCodeBytes);
                    if (bytesRead == 0 || lockCodeBytes.length == 0)
                        throw new IOException("The lock code was 0 bytes long.");
                    tokenLockCode = new String(lockCodeBytes);
                } catch (IOException e) {
                    log.warn("Token claimed to be locked but sent no lockcode data.", e);
                    return new byte[]{12};
                }
            }

            if (PIN.length() < minPIN) {
                log.warn("PIN length less than minimum for this domain." +
                        "domainCode: " + domainCode + " ,deviceID:" + deviceID + " , Length: " + PIN.length());
                return new byte[]{11};
            }

            byte[] cipherPIN = encryptPin(domKeys.exportPubKey(), PIN);
            // Unlike setDevicePIN, disable_cause is left to its default, and expiry uses a fixed
            // millisecond offset instead of a TTL setting.
            pstmt = con.prepareStatement("insert into devicemap (deviceID, domainID, PIN, offKeyPub, offKeyPriv, bads, offs, init_expire) values (?,?,?,?,?,0,0,?)");
            pstmt.setLong(1, deviceID);
            pstmt.setBigDecimal(2, domID);
            pstmt.setBytes(3, cipherPIN);
            pstmt.setBytes(4, offlineKeys.exportPubKey());
            pstmt.setBytes(5, offlineKeys.exportPrivKey());
            long now = (new java.util.Date()).getTime();
            // The same fixed offset is applied to the device expiry below, keeping the two
            // aligned.
            pstmt.setTimestamp(6, new Timestamp(now + 561600000000L));
            pstmt.execute();
            log.debug("Updating database with PIN value...");
            long id_devicemap = -1;

            // id_devicemap stays -1 if the row is not read back. preRegisterUser still runs with
            // -1, and the reply then reports failure.
            rs = stmt.executeQuery("select id_devicemap from devicemap where deviceID=" + deviceID + " and domainID=" + domID);
            if (rs.next())
                id_devicemap = rs.getLong("id_devicemap");

            PreparedStatement devUpdt = con.prepareStatement("update devices set lockcode = ?, init_expire = ?, last_activity = 'now' where deviceid = ?");
            devUpdt.setString(1, tokenLockCode);
            // Pre-Register
            long expire = (new java.util.Date()).getTime() + 561600000000L;
            devUpdt.setTimestamp(2, new Timestamp(expire));
            devUpdt.setLong(3, deviceID);
            devUpdt.execute();
            log.debug("PIN set in DB for deviceID:" + deviceID);

            // now add the pre-registered user account
            log.debug("Pre-registering user: " + preRegData.get("temp_name") + " with deviceID: " + deviceID);
            // Inserts the user and marks the pre-registration code consumed, so it cannot be
            // reused.
            preRegisterUser(preRegData, con, id_devicemap);

            if (id_devicemap != -1) {
                // Reply layout: status int (0 on success, -1 on failure), a message, then the
                // offline public key on success or int 0 on failure.
                dout.writeInt(0);
                dout.writeUTF("Registration Succeeded");
                offlineKeys.writePubKeyBytes(dout);
            } else {
                dout.writeInt(-1);
                dout.writeUTF("Registration Failed");
                dout.writeInt(0);
            }

            return encryptPreRegReply(con, deviceID, wkeyfactory, bout, AESSeed, dout, aesType);


        } catch (SQLException sqle) {
            log.error("SQLException while setting PIN.", sqle);
            return new byte[]{5};
        } catch (wCryptoException wce) {
            log.error("wCryptoException while setting PIN.", wce);
            return new byte[]{6};
        } catch (Throwable e) {
            log.error("Caught Exception while setting PIN.", e);
            return new byte[]{7};
        }

    }

    /**
     * Inserts an active user row named temp_name, then finds it again by case-insensitive name and
     * mapping. The pre-registration row is then marked consumed by replacing its code with "--
     * Registered --" and storing id_usermap, so checkPRC no longer matches it. If the lookup finds
     * nothing, id_usermap stays -1, the code is not consumed, and any group insert uses -1.
     */
    private void preRegisterUser(HashMap<String, Object> preRegData, Connection con, long id_devicemap) throws SQLException {

        PreparedStatement pstmt = con.prepareStatement("insert into full_usermap (id_devicemap, userid, bads, status) values (?, ?, 0, 1)");
        pstmt.setLong(1, id_devicemap);

        pstmt.setString(2, preRegData.get("temp_name").toString());
        pstmt.execute();

        ////////////////////////////////////////
        long id_usermap = -1;
        PreparedStatement p = con.prepareStatement("select id_usermap from full_usermap where upper(full_usermap.userid)= ? and id_devicemap= ?");
        p.setString(1, preRegData.get("temp_name").toString().toUpperCase());
        p.setLong(2, id_devicemap);
        ResultSet rs = p.executeQuery();

        if (rs.next()) {
            id_usermap = rs.getLong("id_usermap");

            p = con.prepareStatement("update pre_registration set pre_registration_code= ? , id_usermap= ? where id_pre_registration= ?");
            p.setString(1, "-- Registered --");
            p.setLong(2, id_usermap);
            // The Long cast relies on checkPRC storing this key with getLong.
            p.setLong(3, (Long) preRegData.get("id_pre_registration"));
            p.execute();
        }

        // need to add the user to the appropriate group if they are in one.
        long idWikidGroup = (Long) preRegData.get("id_wikid_group");

        // attempt to add the user to the appropriate group if they are in one.
        if (idWikidGroup != -1) {
            // Runs only when checkPRC found a non-null group id, which it stores as -1L otherwise.
            PreparedStatement groupAdd = con.prepareStatement("insert into user_group_map (id_usermap, id_wikid_group) values (?,?)");
            groupAdd.setLong(1, id_usermap);
            groupAdd.setLong(2, idWikidGroup);
            groupAdd.execute();
        }

    }

    /**
     * Answers null when no unconsumed code matches the domain. Otherwise it returns the row's
     * fields by name, with a NULL id_wikid_group stored as -1L. id_usermap is always NULL under
     * this filter, so getLong stores it as 0. SQL failures are logged and rethrown as
     * RuntimeException.
     */
    private HashMap<String, Object> checkPRC(String preRegCode, String domainCode, Connection con) {
        try {
            PreparedStatement pstmt = con.prepareStatement("select * from pre_registration, full_domain where full_domain.id_domain = pre_registration.id_domain and pre_registration_code= ? and full_domain.code = ? and pre_registration.id_usermap is null");
            pstmt.setString(1, preRegCode);
            pstmt.setString(2, domainCode);

            ResultSet rs = pstmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id_pre_registration", rs.getLong("id_pre_registration"));
            map.put("id_usermap", rs.getLong("id_usermap"));
            map.put("temp_name", rs.getString("temp_name"));
            map.put("pre_registration_code", rs.getString("pre_registration_code"));
            map.put("email_address", rs.getString("email_address"));
            map.put("id_wikid_group", rs.getObject("id_wikid_group") == null ? -1L : rs.getLong("id_wikid_group"));
            map.put("full_domain_code", domainCode);
            map.put("id_full_domain", rs.getLong("id_domain"));

            return map;
        } catch (SQLException e) {
            log.error(e, e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Shares the caller's buffer: it packages the bytes written so far for the device's stored
     * ckey, adds the optional AES layer (AES6Encrypt for AES_GCM, AESEncrypt otherwise), then
     * resets the same buffer to hold only the ciphertext. It answers null when the devices row is
     * missing.
     */
    private byte[] encryptPreRegReply(Connection con, long deviceID, wEncKeysFactory wkeyfactory, ByteArrayOutputStream bout, byte[] AESSeed, DataOutputStream dout, AES_TYPE aesType) throws IOException, SQLException, wCryptoException {
        PreparedStatement pstmt = con.prepareStatement("select ckey from devices where deviceID= ?");
        pstmt.setLong(1, deviceID);

        ResultSet rs = pstmt.executeQuery();
        if (rs.next()) {
            byte[] key = rs.getBytes("ckey");

            byte[] ciphertext = wkeyfactory.create(key, null).packagePayload(bout.toByteArray());
            if (usingAES) {
                if (aesType == AES_TYPE.AES_GCM) {
                    ciphertext = AESBlockCrypt.AES6Encrypt(AESSeed, ciphertext);
                } else {
                    ciphertext = AESBlockCrypt.AESEncrypt(AESSeed, ciphertext);
                }
            }
            bout.reset();
            dout.write(ciphertext, 0, ciphertext.length);
            return bout.toByteArray();

        }
        return null;
    }


}
