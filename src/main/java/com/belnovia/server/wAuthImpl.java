/*
 * Carries out the server side of the wAuth transactions against the tables of domains, devices
 * (devicemap), users (usermap), current codes, registration codes, groups and pre-registrations.
 * Each method works on the JDBC connection it is given and never commits or closes it, so the
 * caller decides both. Online checks look up unexpired current codes and consume the one that
 * matches. Offline checks recompute the token's code from stored keys and the decrypted PIN. Both
 * fall back to badAttempt, which can disable the user and report an event through the callback.
 * Registration checks domain, registration code and user before writing any row.
 */
package com.belnovia.server;

import com.belnovia.biz.licence.acm.AccessControlManagerFactory;
import com.belnovia.biz.licence.acm.exception.AccessControlManagerException;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;
import com.belnovia.biz.licence.validation.exception.ValidationException;
import com.belnovia.data.Group;
import com.belnovia.data.PreRegistration;
import com.belnovia.data.RegistrationCode;
import com.belnovia.data.User;
import com.belnovia.data.UserHelper;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.util.AESBlockCrypt;
import com.belnovia.util.HexUtils;
import com.belnovia.util.stringUtils;
import com.belnovia.util.wUtil;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The work behind the wAuth transactions, shared by the socket daemon (wAuth) and the REST API
 * (wAuthRest): licence checks, passcode checks, registration, devices, groups and
 * pre-registrations. Every method works on the caller's connection; events go to the callback
 * given at construction.
 */
public class wAuthImpl {

	private static final Logger log = LogManager.getLogger();

	static {
		// Registers BouncyCastle so the "BC" provider can be named in chapCompare.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Lets the "add" registration skip the passcode check. wAuth sets it from the
	 * ALLOW_REG_WITHOUT_PASSCODE setting at start.
	 */
	public static boolean ALLOW_REG_WITHOUT_PASSCODE = false;

	/**
	 * A registered device is kept this long (ms): TimeCop deletes devices whose init_expire has
	 * passed, so registration pushes it this far ahead, as the pre-registration path does.
	 */
	private static final long REGISTERED_DEVICE_TTL = 561600000000L;

	/** What preRegister writes over the code of a pre-registration once it is used. */
	private static final String REGISTERED_MARK = "-- Registered --";

	/**
	 * Parameters are the domain id, then the user id, which matches case-insensitively.
	 * findUsermap appends an ordering; groupAdd nests the query in a subquery, where its
	 * parameters come after the group id.
	 */
	private static final String USER_ROWS_SQL = "select um.id_usermap from usermap um, devicemap dm "
			+ "where um.id_devicemap=dm.id_devicemap and dm.domainid=? and upper(um.userid)=upper(?)";

	/**
	 * Only unexpired codes on enabled usermap and devicemap rows (status not 0) count. Parameters
	 * are the user id, matched case-insensitively, then the domain code.
	 */
	private static final String CURRENT_CODES_SQL = "select cc.id_curr_codes, cc.code, um.id_usermap "
			+ "from curr_codes cc, usermap um, devicemap dm, domain d where d.id_domain=dm.domainid "
			+ "and um.id_devicemap=dm.id_devicemap and um.id_devicemap=cc.id_devicemap and upper(um.userid)=upper(?) "
			+ "and d.code=? and um.status!=0 and dm.status!=0 and cc.expire > now()";

	/**
	 * The enabled devices of a user that have offline logins left, with what their offline code
	 * is made from; the domain key is the one of the device's crypto type (1 RSA, else NTRU), as
	 * the device servlets choose it.
	 */
	private static final String OFFLINE_DEVICES_SQL = "select um.id_usermap, dm.id_devicemap, dm.pin, dm.offkeypub, dev.ckey, "
			+ "case when dev.id_cryptotype=1 then dk.dompublickey else d.publickey end as dompublickey "
			+ "from usermap um, devicemap dm, devices dev, domain d left join domain_keys dk on dk.id_domain=d.id_domain and dk.id_cryptotype=1 "
			+ "where um.id_devicemap=dm.id_devicemap and dm.deviceid=dev.deviceid and dm.domainid=d.id_domain and upper(um.userid)=upper(?) "
			+ "and d.code=? and um.status!=0 and dm.status!=0 and dm.offs < d.maxoffs order by um.id_usermap";

	/** The digests a registration code is issued in (DeviceTransactionExec.processRegcode). */
	private static final String[] OFFLINE_DIGESTS = { "SHA1", "SHA256" };

	/**
	 * Receives the event raised when a user is disabled; incrementBadPasscodeCounter is its only
	 * user.
	 */
	private final wAuthEventCallback erc;

	public wAuthImpl(final wAuthEventCallback erc) {
		this.erc = erc;
	}

	/**
	 * @return true when the licence puts the server in block mode (the message is logged);
	 *         never for an installation without a licence certificate
	 */
	public boolean isServerInBlockMode() {
		return isServerInBlockMode("[LICENSE RESTRICTION] Server is in blocked mode");
	}

	public boolean isServerInBlockMode(final String msgOnBlockedMode) {
		return isRefused(false, msgOnBlockedMode);
	}

	/**
	 * @return true when the licence allows no further users (the message is logged)
	 */
	public boolean isAddingUsersBlocked() {
		return isAddingUsersBlocked("[LICENSE RESTRICTION] Adding users is blocked");
	}

	public boolean isAddingUsersBlocked(final String msgOnBlockedRegistration) {
		return isRefused(true, msgOnBlockedRegistration);
	}

	/**
	 * Runs the licence check for adding a user, or else for block mode; a refusal logs the message.
	 */
	private boolean isRefused(final boolean addingUser, final String msgOnRefusal) {
		// Returns false when the licence check passes. The catches decide the other cases: a
		// validation refusal or a failing access manager refuses, while a licence that cannot be
		// parsed lets the action go ahead.
		try {
			if (addingUser) {
				AccessControlManagerFactory.getAccessControlManager().checkCanAddUser();
			} else {
				AccessControlManagerFactory.getAccessControlManager().checkBlockMode();
			}
			return false;
		} catch (ValidationException e) {
			log.warn(msgOnRefusal);
			return true;
		} catch (AccessControlManagerException e) {
			// An access manager failure is logged as an error and then treated exactly like a
			// validation refusal.
			log.error("Licence check failed: " + e.getMessage(), e);
			log.warn(msgOnRefusal);
			return true;
		} catch (LicenceParseException e) {
			log.error("Licence check failed: " + e.getMessage(), e);
			// The refusal message is not logged here, since the action is allowed.
			return false;
		}
	}

	/**
	 * Checks a passcode against the current codes of the user's enabled devices. A match is used
	 * up (deleted), marks the user active and clears its bad attempts; no match counts a bad
	 * attempt.
	 */
	public boolean checkCredentials(final String userid, final String passcode, final String domainCode, final Connection con) throws SQLException {
		// A null passcode would make onlineVerify take the CHAP path with null arrays; chapCompare
		// then rejects every code and a bad attempt is counted.
		return onlineVerify(userid, domainCode, passcode, null, null, con);
	}

	/**
	 * As checkCredentials, but the passcode is the secret of a CHAP response (RFC 1994).
	 */
	public boolean chapVerify(final String userid, final String domainCode, final byte[] chapPassword, final byte[] chapChallenge, final Connection con) throws SQLException {
		// Passing null as the passcode is what makes onlineVerify compare each code through
		// chapCompare.
		return onlineVerify(userid, domainCode, null, chapPassword, chapChallenge, con);
	}

	/**
	 * Compares each current code of the user with the passcode, or as the secret of the CHAP
	 * password when passcode is null.
	 */
	private boolean onlineVerify(final String userid, final String domainCode, final String passcode,
			final byte[] chapPassword, final byte[] chapChallenge, final Connection con) throws SQLException {
		// The finally block closes the statement on a match, on no match and on a provider error
		// alike, and closing the statement closes rs with it.
		PreparedStatement pstmt = con.prepareStatement(CURRENT_CODES_SQL);
		pstmt.setString(1, userid);
		pstmt.setString(2, domainCode);
		ResultSet rs = pstmt.executeQuery();
		try {
			while (rs.next()) {
				String code = rs.getString("code");
				// Codes are tried in the order the database returns them. The first match is
				// consumed and the others stay. Example: two unexpired codes on two devices, with
				// the second matching, deletes only the second.
				if (passcode != null ? code.equals(passcode) : chapCompare(code, chapPassword, chapChallenge, userid)) {
					// The ids are read from the row before consume runs its updates on the same
					// connection.
					consume(con, rs.getLong("id_curr_codes"), rs.getLong("id_usermap"), domainCode, userid);
					return true;
				}
			}
		} catch (NoSuchProviderException | NoSuchAlgorithmException e) {
			// A missing MD5 provider returns false without counting a bad attempt, unlike a plain
			// mismatch.
			log.error("Cannot compute CHAP response: " + e.getMessage(), e);
			return false;
		} finally {
			pstmt.close();
		}
		log.info("Invalid passcode for user " + userid + " in domain " + domainCode);
		// Reached only when nothing matched, which includes a user with no current codes at all.
		badAttempt(userid, domainCode, con);
		return false;
	}

	/**
	 * @param chapPassword the CHAP identifier followed by the 16-byte response
	 * @return whether the response is MD5(identifier, generated, challenge)
	 */
	public boolean chapCompare(final String generated, final byte[] chapPassword, final byte[] chapChallenge, final String userid)
			throws NoSuchProviderException, NoSuchAlgorithmException {
		// A CHAP password must be exactly 17 bytes: one identifier byte and a 16-byte MD5 value.
		// Example: 16 or 18 bytes, or a null challenge, return false before any digest is made.
		if (chapPassword == null || chapChallenge == null || chapPassword.length != 17) {
			log.debug("Malformed CHAP password from user " + userid);
			return false;
		}
		// Names the provider registered in the static block. Without it getInstance throws
		// NoSuchProviderException, which the verify methods turn into a false result.
		MessageDigest md5 = MessageDigest.getInstance("MD5", "BC");
		md5.update(chapPassword[0]);
		// The code is turned into bytes with the platform default charset, as computeHashValue
		// does for its strings.
		md5.update(generated.getBytes());
		md5.update(chapChallenge);
		// MessageDigest.isEqual compares every byte instead of stopping at the first difference.
		// The copy drops the identifier byte so both sides are 16 bytes.
		return MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(chapPassword, 1, chapPassword.length));
	}

	/**
	 * Verification with an offline challenge and response: the token, out of reach of the server,
	 * answers the challenge with the offline code computeHashValue gives for the PIN and keys of
	 * the user's device. A match counts one offline login on the device, up to the domain's
	 * maxoffs; no match counts a bad attempt.
	 */
	public boolean checkOffCredentials(final String userid, final String challenge, final String response,
			final String domainCode, final Connection con) throws SQLException {
		return offlineVerify(userid, challenge, domainCode, response, null, null, con);
	}

	/**
	 * As checkOffCredentials, but the offline code is the secret of a CHAP response (RFC 1994).
	 */
	public boolean chapOffVerify(final String userid, final String offlineChallenge, final String domainCode,
			final byte[] chapPassword, final byte[] chapChallenge, final Connection con) throws SQLException {
		return offlineVerify(userid, offlineChallenge, domainCode, null, chapPassword, chapChallenge, con);
	}

	/**
	 * The offline code of a token: the digest of the device public key, the device PIN, the
	 * challenge, the offline public key, the domain code and the domain public key, in that
	 * order, folded into base 62 as the registration code is.
	 */
	public String computeHashValue(final MessageDigest hash, final byte[] dPub, final String dPIN, final String ccode,
			final byte[] offKey, final String scode, final byte[] sPub) {
		// reset discards anything already fed to the digest, so a reused MessageDigest gives the
		// same code as a new one.
		hash.reset();
		hash.update(dPub);
		hash.update(dPIN.getBytes());
		hash.update(ccode.getBytes());
		hash.update(offKey);
		hash.update(scode.getBytes());
		hash.update(sPub);
		long total = 1;
		for (byte b : hash.digest()) {
			// Digest bytes are signed (-128 to 127), and the sixth power is even, so every term is
			// non-negative. Example: byte -2 adds 64, byte 3 adds 729, and byte -128 adds 2^42. A
			// 32-byte SHA-256 digest therefore sums to at most 32 × 2^42 + 1, far inside a long.
			total += (long) (Math.pow(b, 6));
		}
		return wUtil.b62(total);
	}

	/**
	 * Tries the challenge on each enabled device of the user that has offline logins left, with
	 * each digest the registration code is issued in; the response is compared as it is, or as
	 * the secret of the CHAP password when response is null.
	 */
	private boolean offlineVerify(final String userid, final String challenge, final String domainCode, final String response,
			final byte[] chapPassword, final byte[] chapChallenge, final Connection con) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement(OFFLINE_DEVICES_SQL);
		pstmt.setString(1, userid);
		pstmt.setString(2, domainCode);
		ResultSet rs = pstmt.executeQuery();
		try {
			// A null challenge ends the loop before any device is read, so the call counts a bad
			// attempt and returns false.
			while (challenge != null && rs.next()) {
				byte[] dPub = rs.getBytes("ckey");
				byte[] offKey = rs.getBytes("offkeypub");
				byte[] sPub = rs.getBytes("dompublickey");
				byte[] cipherPIN = rs.getBytes("pin");
				// A device lacking any key or its PIN cannot produce an offline code and is
				// skipped. The left join gives a null dompublickey for an RSA device whose domain
				// has no RSA key row.
				if (dPub == null || offKey == null || sPub == null || cipherPIN == null) {
					log.debug("Device map " + rs.getLong("id_devicemap") + " has no offline keys.");
					continue;
				}
				String dPIN = decryptPin(sPub, cipherPIN);
				// A PIN that cannot be decrypted skips only this device; the remaining devices are
				// still tried.
				if (dPIN == null) {
					log.error("Cannot decrypt the PIN of device map " + rs.getLong("id_devicemap"));
					continue;
				}
				// Each device is tried with SHA1 and then SHA256, and the first match wins. A
				// digest name the JVM lacks makes getInstance throw into the
				// GeneralSecurityException catch, which returns false without a bad attempt.
				for (String alg : OFFLINE_DIGESTS) {
					String code = computeHashValue(MessageDigest.getInstance(alg), dPub, dPIN, challenge, offKey, domainCode, sPub);
					if (response != null ? code.equals(response) : chapCompare(code, chapPassword, chapChallenge, userid)) {
						// Counts one offline login. The device query only returns devices whose
						// offs is below the domain's maxoffs. Example: with maxoffs 3, a device at
						// offs 3 is not tried until an online login sets offs back to 0 in
						// consume.
						PreparedStatement offs = con.prepareStatement("update devicemap set offs=offs+1 where id_devicemap=?");
						offs.setLong(1, rs.getLong("id_devicemap"));
						offs.executeUpdate();
						offs.close();
						// No current code is deleted on an offline match; only the offline count,
						// the activity time and the bad attempts change.
						markActivity(con, rs.getLong("id_usermap"));
						resetBadAttempts(con, domainCode, userid);
						log.info("User " + userid + " authenticated offline in domain " + domainCode);
						return true;
					}
				}
			}
		} catch (GeneralSecurityException e) {
			log.error("Cannot compute offline code: " + e.getMessage(), e);
			return false;
		} finally {
			pstmt.close();
		}
		log.info("Invalid offline response for user " + userid + " in domain " + domainCode);
		badAttempt(userid, domainCode, con);
		return false;
	}

	/**
	 * The PIN as the device servlet stores it: padded to 64 bytes, AES-encrypted with the first 16
	 * bytes of the domain public key.
	 */
	private static String decryptPin(final byte[] domPubKey, final byte[] cipherPIN) {
		// Only the first 16 bytes of the domain public key form the AES key; Arrays.copyOf would
		// pad a shorter key with zero bytes.
		byte[] plainPIN = AESBlockCrypt.AESDecrypt(Arrays.copyOf(domPubKey, 16), cipherPIN);
		// The bytes are decoded with the default charset, and trim removes leading and trailing
		// characters at or below the space character.
		return plainPIN == null ? null : new String(plainPIN).trim();
	}

	public String debugEncode(final byte[] data) {
		// Hex text of the bytes, or the word null for a null array.
		return data == null ? "null" : HexUtils.convert(data);
	}

	/**
	 * A code matched: it is deleted so it cannot be used again, and the device's offline logins
	 * start again from none.
	 */
	private void consume(final Connection con, final long id_curr_codes, final long id_usermap, final String domainCode,
			final String userid) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("delete from curr_codes where id_curr_codes=?");
		pstmt.setLong(1, id_curr_codes);
		pstmt.executeUpdate();
		pstmt.close();
		// The subquery finds the devicemap row of the matched usermap row, so offs is reset on the
		// device rather than on the user.
		PreparedStatement offs = con.prepareStatement("update devicemap set offs=0 where id_devicemap=(select id_devicemap from usermap where id_usermap=?)");
		offs.setLong(1, id_usermap);
		offs.executeUpdate();
		offs.close();
		markActivity(con, id_usermap);
		resetBadAttempts(con, domainCode, userid);
		log.info("User " + userid + " authenticated in domain " + domainCode);
	}

	public void markActivity(final Connection con, final long id_usermap) throws SQLException {
		// Writes through full_usermap, keyed by id_usermap. The string 'now' is given to the
		// database as the new timestamp.
		PreparedStatement activityPS = con.prepareStatement("update full_usermap set last_activity = 'now' where id_usermap = ?");
		activityPS.setLong(1, id_usermap);
		activityPS.execute();
		activityPS.close();
	}

	public void resetBadAttempts(final Connection con, final String domaincode, final String userid) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("update usermap set bads=0 where usermap.id_usermap in "
				+ "(select usermap.id_usermap from devicemap, domain, usermap where devicemap.domainid=domain.id_domain and "
				+ "devicemap.id_devicemap=usermap.id_devicemap and upper(usermap.userid)=? and domain.code=?)");
		// The user id is upper-cased here and compared with upper(userid) in SQL, so case is
		// ignored. Every usermap row of the user in the domain is reset, across all its devices.
		pstmt.setString(1, userid.toUpperCase());
		pstmt.setString(2, domaincode);
		pstmt.execute();
		pstmt.close();
	}

	/**
	 * Counts a failed check for an enabled user; the attempt that reaches the domain's
	 * maxattempts disables it. Unknown or disabled users are not counted.
	 */
	public void badAttempt(final String userid, final String domaincode, final Connection con) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("select um.status, um.bads, d.maxattempts from usermap um, devicemap dm, domain d "
				+ "where um.id_devicemap=dm.id_devicemap and dm.domainid=d.id_domain and upper(um.userid)=upper(?) and d.code=? "
				+ "order by um.id_usermap");
		pstmt.setString(1, userid);
		pstmt.setString(2, domaincode);
		ResultSet rs = pstmt.executeQuery();
		// Only the first usermap row (lowest id) decides. When its status is 0 the user counts as
		// disabled and nothing is counted.
		if (rs.next() && rs.getInt("status") != 0) {
			int bads = rs.getInt("bads");
			int max = rs.getInt("maxattempts");
			// Example: bads 2 with maxattempts 3 gives 2 + 1 >= 3, so this attempt disables the
			// user. With bads 0 the attempt only raises bads to 1.
			incrementBadPasscodeCounter(con, domaincode, userid, max, (bads + 1) >= max);
		}
		pstmt.close();
	}

	/**
	 * Adds one to the user's bad attempts; with disable also disables it, with the date TimeCop
	 * re-enables it after, and reports event 1.
	 */
	public void incrementBadPasscodeCounter(final Connection con, final String domaincode, final String userID,
			final int curr_max_count, final boolean disable) throws SQLException {
		// The update covers every usermap row of the user in the domain, so all its devices share
		// the count and are disabled together.
		PreparedStatement pstmt = con.prepareStatement("update usermap set bads=bads+1"
				+ (disable ? ", status=0, disable_date='now'" : "")
				+ " where id_usermap in (select um.id_usermap from usermap um, devicemap dm, domain d where "
				+ "um.id_devicemap=dm.id_devicemap and dm.domainid=d.id_domain and upper(um.userid)=upper(?) and d.code=?)");
		pstmt.setString(1, userID);
		pstmt.setString(2, domaincode);
		pstmt.executeUpdate();
		pstmt.close();
		if (disable) {
			log.warn("User " + userID + " disabled due to " + curr_max_count + " bad passcode attempts.");
			// Event 1 is reported only on disabling, after the update has run on the same
			// connection.
			erc.reportEvent(new WiKIDEvent(1, UserHelper.getUserByUserID(con, domaincode, userID), new Date()));
		}
	}

	/**
	 * Registers a new user on the device whose registration code is given.
	 *
	 * @return {Integer code, Long deviceID or null}; codes as RegisterUserTransaction: 0 done,
	 *         1 bad registration code, 3 bad domain code, 4 the user id is taken in the domain
	 */
	public Object[] registerUsername(final String uname, final String regCode, final String domainCode,
			final String groupName, final Connection con) throws SQLException {
		// A new user with no passcode check; a null or empty groupName skips the group.
		return register(uname, regCode, domainCode, groupName, false, false, null, con);
	}

	/**
	 * Registers one more device to an existing user, proven by a current passcode of the user
	 * unless ALLOW_REG_WITHOUT_PASSCODE is set.
	 *
	 * @return as registerUsername, and 1 also when the user is unknown or the passcode fails
	 */
	public int addRegisterUsername(final String uname, final String regCode, final String domainCode,
			final String passcode, final Connection con) throws SQLException {
		// With ALLOW_REG_WITHOUT_PASSCODE false, the passcode goes through checkCredentials. A
		// matching code is consumed, and a mismatch counts a bad attempt. The device id from
		// register is dropped.
		return (Integer) register(uname, regCode, domainCode, null, true, !ALLOW_REG_WITHOUT_PASSCODE, passcode, con)[0];
	}

	/**
	 * As the form with a passcode, without checking one.
	 */
	public int addRegisterUsername(final String uname, final String regCode, final String domainCode,
			final Connection con) throws SQLException {
		// Never checks a passcode, whatever ALLOW_REG_WITHOUT_PASSCODE holds.
		return (Integer) register(uname, regCode, domainCode, null, true, false, null, con)[0];
	}

	private Object[] register(final String uname, final String regCode, final String domainCode, final String groupName,
			final boolean existingUser, final boolean checkPasscode, final String passcode, final Connection con) throws SQLException {
		// Checks run in a fixed order, and the first failure returns its code before anything is
		// written: domain (3), registration code (1), user id already taken for a new user (4),
		// then an unknown existing user or a failed passcode (1).
		long id_domain = getDomainID(con, domainCode);
		if (id_domain == -1) {
			return new Object[] { 3, null };
		}
		// The same text is compared with both regcode and regcode256. It counts only while
		// unexpired and only on a device of this domain.
		PreparedStatement pstmt = con.prepareStatement("select t.id_devicemap, dm.deviceid from tempregcodes t, devicemap dm "
				+ "where (t.regcode=? or t.regcode256=?) and t.expiration > now() and t.id_devicemap=dm.id_devicemap and dm.domainid=?");
		pstmt.setString(1, regCode);
		pstmt.setString(2, regCode);
		pstmt.setLong(3, id_domain);
		ResultSet rs = pstmt.executeQuery();
		if (!rs.next()) {
			pstmt.close();
			log.info("Registration of " + uname + " refused: no such registration code in domain " + domainCode);
			return new Object[] { 1, null };
		}
		// If several rows match, only the first is used.
		long id_devicemap = rs.getLong(1);
		long deviceID = rs.getLong(2);
		pstmt.close();

		// The user id is matched case-insensitively, so registering bob when BOB exists returns 4.
		boolean exists = findUsermap(con, uname, id_domain) != -1;
		if (exists && !existingUser) {
			return new Object[] { 4, null };
		}
		// The passcode check runs only after the registration code is known to be valid, so a bad
		// registration code never costs the user a bad attempt.
		if ((!exists && existingUser) || (checkPasscode && !checkCredentials(uname, passcode, domainCode, con))) {
			return new Object[] { 1, null };
		}

		// The new row starts enabled (status 1) with no bad attempts. Naming the key column makes
		// getGeneratedKeys return id_usermap.
		PreparedStatement insert = con.prepareStatement("insert into usermap (id_devicemap, userid, bads, status) values (?,?,0,1)",
				new String[] { "id_usermap" });
		insert.setLong(1, id_devicemap);
		insert.setString(2, uname);
		insert.executeUpdate();
		ResultSet keys = insert.getGeneratedKeys();
		keys.next();
		long id_usermap = keys.getLong(1);
		insert.close();

		// A missing group is only logged; the user stays registered and the result is still 0.
		if (groupName != null && groupName.length() > 0 && !addNewUserToGroup(con, id_usermap, groupName)) {
			log.warn("User " + uname + " not added to group " + groupName + ": no such group.");
		}

		// Deleting every registration code of the device keeps the code from registering a second
		// user.
		PreparedStatement delete = con.prepareStatement("delete from tempregcodes where id_devicemap=?");
		delete.setLong(1, id_devicemap);
		delete.executeUpdate();
		delete.close();

		// 561,600,000,000 ms is 6,500 days. The devices row and the devicemap row get the same
		// expiry.
		Timestamp expire = new Timestamp(new Date().getTime() + REGISTERED_DEVICE_TTL);
		PreparedStatement devUpdt = con.prepareStatement("update devices set init_expire=? where deviceid=?");
		devUpdt.setTimestamp(1, expire);
		devUpdt.setLong(2, deviceID);
		devUpdt.executeUpdate();
		devUpdt.close();
		PreparedStatement devMapUpdt = con.prepareStatement("update devicemap set init_expire=? where id_devicemap=?");
		devMapUpdt.setTimestamp(1, expire);
		devMapUpdt.setLong(2, id_devicemap);
		devMapUpdt.executeUpdate();
		devMapUpdt.close();

		log.info("User " + uname + " registered on device " + deviceID + " in domain " + domainCode);
		// deviceID is the key of the devices row, not of the devicemap row.
		return new Object[] { 0, deviceID };
	}

	/**
	 * @return false when there is no group of that name
	 */
	public boolean addNewUserToGroup(final Connection con, final long id_usermap, final String groupName) throws SQLException {
		long id_group = getGroupID(con, groupName);
		if (id_group == -1) {
			return false;
		}
		addToGroup(con, id_usermap, id_group);
		return true;
	}

	private void addToGroup(final Connection con, final long id_usermap, final long id_group) throws SQLException {
		PreparedStatement groupAdd = con.prepareStatement("insert into user_group_map (id_usermap, id_wikid_group) values (?,?)");
		groupAdd.setLong(1, id_usermap);
		groupAdd.setLong(2, id_group);
		groupAdd.execute();
		groupAdd.close();
	}

	/**
	 * Registers the user named by a pre-registration code on the device of a token registration
	 * code, in the pre-registration's group, and marks the pre-registration used.
	 *
	 * @return codes as PreRegisterTransaction: 0 done, 1 bad token registration code, 3 bad
	 *         domain code, 4 the user id is taken, 6 bad pre-registration code
	 */
	public int preRegister(final String preRegistrationCode, final String tokenRegistrationCode, final String domainCode,
			final Connection con) throws SQLException {
		// Codes 3 and 6 are returned before any write; after that, a non-zero code comes from
		// registerUsername.
		long id_domain = getDomainID(con, domainCode);
		if (id_domain == -1) {
			return 3;
		}
		// id_usermap is null selects only unused pre-registrations, so a code that was already
		// used returns 6.
		PreparedStatement pstmt = con.prepareStatement("select id_pre_registration, temp_name, id_wikid_group from pre_registration "
				+ "where pre_registration_code=? and id_domain=? and id_usermap is null");
		pstmt.setString(1, preRegistrationCode);
		pstmt.setLong(2, id_domain);
		ResultSet rs = pstmt.executeQuery();
		if (!rs.next()) {
			pstmt.close();
			return 6;
		}
		long id_pre_registration = rs.getLong("id_pre_registration");
		String temp_name = rs.getString("temp_name");
		// getObject gives null for a pre-registration without a group, where getLong would give 0.
		Long id_group = (Long) rs.getObject("id_wikid_group");
		pstmt.close();

		// temp_name becomes the user id. No group name is passed here because the
		// pre-registration's group is added by id below.
		int result = (Integer) registerUsername(temp_name, tokenRegistrationCode, domainCode, null, con)[0];
		if (result != 0) {
			return result;
		}
		// registerUsername returned 0, so the user id had no row before, and this finds the row
		// just inserted.
		long id_usermap = findUsermap(con, temp_name, id_domain);
		PreparedStatement p = con.prepareStatement("update pre_registration set pre_registration_code=?, id_usermap=? where id_pre_registration=?");
		// Setting id_usermap takes the row out of every lookup that requires id_usermap to be
		// null, so the same pre-registration cannot register twice.
		p.setString(1, REGISTERED_MARK);
		p.setLong(2, id_usermap);
		p.setLong(3, id_pre_registration);
		p.execute();
		p.close();
		if (id_group != null) {
			addToGroup(con, id_usermap, id_group);
		}
		return 0;
	}

	/**
	 * Stores each pre-registration and sets its result and message on it.
	 */
	public List<PreRegistration> addRegistrations(final List<PreRegistration> preRegistrations, final boolean overrideExisting,
			final Connection con) {
		// An SQLException is caught per entry, so one failure does not stop the others. The same
		// list, updated in place, is returned.
		for (PreRegistration pr : preRegistrations) {
			try {
				String error = addPreRegToDB(con, pr.getUserID(), pr.getPreregistrationCode(), pr.getDomainCode(), pr.getGroup(), overrideExisting);
				pr.setSuccessful(error == null);
				pr.setMessage(error == null ? "Pre-registration stored" : error);
			} catch (SQLException e) {
				log.error("Pre-registration of " + pr + " failed.", e);
				pr.setSuccessful(false);
				pr.setMessage(e.getMessage());
			}
		}
		return preRegistrations;
	}

	/**
	 * Adds the pre-registration of a user, or with overrideExisting replaces the user's pending
	 * one.
	 *
	 * @return null when stored, else why not
	 */
	public String addPreRegToDB(final Connection con, final String userID, final String preRegistrationCode,
			final String domainCode, final String group, final boolean overrideExisting) throws SQLException {
		// Checks domain, then group, then code. The first failure returns its message and nothing
		// is written.
		long id_domain = getDomainID(con, domainCode);
		if (id_domain == -1) {
			return "Invalid domain code";
		}
		Long id_group = null;
		if (group != null && group.length() > 0) {
			id_group = getGroupID(con, group);
			if (id_group == -1) {
				return "Invalid group";
			}
		}
		// The code counts as taken only when another name in the domain holds it (names compared
		// without case), so storing the same code again for the same user passes.
		PreparedStatement codePS = con.prepareStatement("select id_pre_registration from pre_registration "
				+ "where id_domain=? and pre_registration_code=? and upper(temp_name)!=upper(?)");
		codePS.setLong(1, id_domain);
		codePS.setString(2, preRegistrationCode);
		codePS.setString(3, userID);
		boolean codeTaken = codePS.executeQuery().next();
		codePS.close();
		if (codeTaken) {
			return "Pre-registration code already in use";
		}

		// Only an unused pre-registration of the user is replaced. A used one, with id_usermap
		// set, is ignored, and a new row is inserted beside it.
		PreparedStatement pstmt = con.prepareStatement("select id_pre_registration from pre_registration "
				+ "where id_domain=? and upper(temp_name)=upper(?) and id_usermap is null");
		pstmt.setLong(1, id_domain);
		pstmt.setString(2, userID);
		ResultSet rs = pstmt.executeQuery();
		PreparedStatement write;
		if (rs.next()) {
			if (!overrideExisting) {
				pstmt.close();
				return "Pre-registration already exists";
			}
			write = con.prepareStatement("update pre_registration set pre_registration_code=?, id_wikid_group=? where id_pre_registration=?");
			write.setString(1, preRegistrationCode);
			// On override the group is replaced too, with null when no group was given.
			write.setObject(2, id_group);
			write.setLong(3, rs.getLong(1));
		} else {
			write = con.prepareStatement("insert into pre_registration (pre_registration_code, id_wikid_group, id_domain, temp_name) values (?,?,?,?)");
			write.setString(1, preRegistrationCode);
			write.setObject(2, id_group);
			write.setLong(3, id_domain);
			write.setString(4, userID);
		}
		// rs.getLong(1) has already been bound into the update, so the lookup statement can be
		// closed before the write runs.
		pstmt.close();
		write.executeUpdate();
		write.close();
		return null;
	}

	/**
	 * @return the pending (not yet used) pre-registrations of the domain, or null when the domain
	 *         code is unknown
	 */
	public List<PreRegistration> listRegistrations(final String domaincode, final Connection con) throws WikidException {
		try {
			// An unknown domain gives null rather than an empty list, which keeps it apart from a
			// domain with no pending entries.
			long id_domain = getDomainID(con, domaincode);
			if (id_domain == -1) {
				return null;
			}
			// The left join keeps entries without a group; their group name is null.
			PreparedStatement pstmt = con.prepareStatement("select pr.temp_name, pr.pre_registration_code, g.name from pre_registration pr "
					+ "left join wikid_group g on pr.id_wikid_group=g.id_wikid_group where pr.id_domain=? and pr.id_usermap is null "
					+ "order by pr.temp_name");
			pstmt.setLong(1, id_domain);
			ResultSet rs = pstmt.executeQuery();
			List<PreRegistration> prs = new ArrayList<PreRegistration>();
			while (rs.next()) {
				prs.add(new PreRegistration(rs.getString(1), rs.getString(2), domaincode, rs.getString(3)));
			}
			pstmt.close();
			return prs;
		} catch (SQLException e) {
			// The SQLException is kept as the cause, and the domain code goes into the message.
			throw new WikidException("Could not list the pre-registrations of domain " + domaincode, e);
		}
	}

	public List<RegistrationCode> getRegistrationCodes(final Connection con) throws SQLException {
		List<RegistrationCode> codes = new ArrayList<RegistrationCode>();
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("select id, regcode, regcode256, id_devicemap, expiration, creation, embedded_id from tempregcodes order by id");
		while (rs.next()) {
			// A null expiration or creation becomes 0 in the RegistrationCode.
			Timestamp expiration = rs.getTimestamp("expiration");
			Timestamp creation = rs.getTimestamp("creation");
			codes.add(new RegistrationCode(rs.getLong("id"), rs.getString("regcode"), rs.getString("regcode256"), rs.getLong("id_devicemap"),
					expiration == null ? 0 : expiration.getTime(), creation == null ? 0 : creation.getTime(), rs.getString("embedded_id")));
		}
		stmt.close();
		return codes;
	}

	public int deleteDevice(final Connection con, final long deviceID) throws SQLException {
		// The domain code written into the one-element array is discarded.
		return deleteDevice(con, deviceID, new String[1]);
	}

	/**
	 * Deletes the device: its codes, its users' registrations on it (marked deleted, out of their
	 * groups) and the device in every domain.
	 *
	 * @param domainCodeOut receives the code of the device's domain (the first, if several)
	 * @return 0 when deleted, 1 when there is no such device
	 */
	public int deleteDevice(final Connection con, final long deviceID, final String[] domainCodeOut) throws SQLException {
		// The left join keeps a devicemap row whose domain is gone. That row's code is null, and a
		// later row with a code fills domainCodeOut instead.
		PreparedStatement pstmt = con.prepareStatement("select dm.id_devicemap, d.code from devicemap dm left join domain d "
				+ "on dm.domainid=d.id_domain where dm.deviceid=? order by dm.id_devicemap");
		pstmt.setLong(1, deviceID);
		ResultSet rs = pstmt.executeQuery();
		List<Long> devicemaps = new ArrayList<Long>();
		while (rs.next()) {
			devicemaps.add(rs.getLong(1));
			if (domainCodeOut[0] == null) {
				domainCodeOut[0] = rs.getString(2);
			}
		}
		pstmt.close();
		// Per devicemap row, the current and registration codes are deleted and the group
		// memberships of its users removed. The usermap and devicemap rows are only marked deleted
		// through the full_ tables.
		String[] perDevicemap = {
				"delete from curr_codes where id_devicemap=?",
				"delete from tempregcodes where id_devicemap=?",
				"delete from user_group_map where id_usermap in (select id_usermap from usermap where id_devicemap=?)",
				"update full_usermap set deleted=true where id_devicemap=?",
				"update full_devicemap set deleted=true where id_devicemap=?" };
		for (long id_devicemap : devicemaps) {
			for (String sql : perDevicemap) {
				PreparedStatement ps = con.prepareStatement(sql);
				ps.setLong(1, id_devicemap);
				ps.executeUpdate();
				ps.close();
			}
		}
		// not deleted gives a count of 0 for a device already marked, so that call no longer
		// counts as a deletion.
		PreparedStatement devPS = con.prepareStatement("update full_devices set deleted=true where deviceid=? and not deleted");
		devPS.setLong(1, deviceID);
		int devices = devPS.executeUpdate();
		devPS.close();
		// Example: a device with two devicemap rows returns 0 even when its devices row was
		// already marked. 1 needs both no devicemap rows and no devices row changed.
		return devicemaps.isEmpty() && devices == 0 ? 1 : 0;
	}

	/**
	 * Puts the user in the group, or with invert takes it out.
	 *
	 * @return codes as GroupTransaction: 0 done, 1 bad group, 3 bad domain code, 4 bad user
	 */
	public int groupAdd(final String username, final String group, final String domainCode, final boolean invert,
			final Connection con) throws SQLException {
		// Fails in order, before any change: domain 3, group 1, user 4.
		long id_domain = getDomainID(con, domainCode);
		if (id_domain == -1) {
			return 3;
		}
		// Groups are looked up by name alone, not within the domain.
		long id_group = getGroupID(con, group);
		if (id_group == -1) {
			return 1;
		}
		long id_usermap = findUsermap(con, username, id_domain);
		if (id_usermap == -1) {
			return 4;
		}
		// Parameters are the group id, then the domain id and user id of USER_ROWS_SQL. Removing
		// the user's memberships from all its rows first means adding twice leaves one membership,
		// and invert takes the user out from every device.
		PreparedStatement pstmt = con.prepareStatement("delete from user_group_map where id_wikid_group=? and id_usermap in (" + USER_ROWS_SQL + ")");
		pstmt.setLong(1, id_group);
		pstmt.setLong(2, id_domain);
		pstmt.setString(3, username);
		pstmt.executeUpdate();
		pstmt.close();
		if (!invert) {
			// Only the first usermap row of the user is put back in the group.
			addToGroup(con, id_usermap, id_group);
		}
		return 0;
	}

	/**
	 * @return the names of all groups
	 */
	public List<String> groupList(final Connection con) {
		try {
			List<String> names = new ArrayList<String>();
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("select name from wikid_group order by name");
			while (rs.next()) {
				names.add(rs.getString(1));
			}
			stmt.close();
			return names;
		} catch (SQLException e) {
			// Only the message is kept; the SQLException is not set as the RuntimeException's
			// cause.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * @return each name asked for, in order, with its group and members, or null when there is
	 *         no such group
	 */
	public Map<String, Group> groupQuery(final Connection con, final List<String> groupNames) {
		try {
			Map<String, Group> groups = new LinkedHashMap<String, Group>();
			// Both statements are prepared once and reused for every name in the list.
			PreparedStatement groupPS = con.prepareStatement("select id_wikid_group, name, precedence from wikid_group where name=?");
			PreparedStatement memberPS = con.prepareStatement("select id_usermap from user_group_map where id_wikid_group=? order by id_usermap");
			for (String name : groupNames) {
				groupPS.setString(1, name);
				ResultSet rs = groupPS.executeQuery();
				if (!rs.next()) {
					// An unknown name maps to null. A name given twice keeps one entry, in the
					// position of its first occurrence.
					groups.put(name, null);
					continue;
				}
				List<User> members = new ArrayList<User>();
				memberPS.setLong(1, rs.getLong(1));
				ResultSet mrs = memberPS.executeQuery();
				while (mrs.next()) {
					User user = UserHelper.getUserByPK(con, mrs.getLong(1));
					// Members are de-duplicated by id_usermap, and ids for which
					// UserHelper.getUserByPK gives null are skipped. The noneMatch scan makes the
					// cost grow with the square of the member count.
					if (user != null && members.stream().noneMatch(m -> m.getId_usermap() == user.getId_usermap())) {
						members.add(user);
					}
				}
				// rs still holds the group row, because the members were read through the separate
				// memberPS.
				groups.put(name, new Group(rs.getLong(1), rs.getString(2), rs.getInt(3), members));
			}
			groupPS.close();
			memberPS.close();
			return groups;
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * @return the hash registered for the domain with this URL, or null if there is none
	 */
	public byte[] getDomainHash(final Connection con, final String registered_url) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("select registered_url_hash from domain where registered_url=?");
		pstmt.setString(1, registered_url);
		ResultSet rs = pstmt.executeQuery();
		// Only the first row is used. The stored text is decoded by stringUtils.decode, then
		// turned into bytes with the default charset.
		String hash = rs.next() ? stringUtils.decode(rs.getString(1)) : null;
		pstmt.close();
		return hash == null ? null : hash.getBytes();
	}

	/**
	 * @return the domain's id_domain, or -1 if there is no domain with that code
	 */
	private long getDomainID(final Connection con, final String domainCode) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("select id_domain from domain where code=?");
		pstmt.setString(1, domainCode);
		ResultSet rs = pstmt.executeQuery();
		// -1 marks no such domain; if several rows share the code, the first is returned.
		long id = rs.next() ? rs.getLong(1) : -1;
		pstmt.close();
		return id;
	}

	private long getGroupID(final Connection con, final String groupName) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("select id_wikid_group from wikid_group where name=?");
		pstmt.setString(1, groupName);
		ResultSet rs = pstmt.executeQuery();
		// -1 marks no group of that name, which callers test before using the id.
		long id = rs.next() ? rs.getLong(1) : -1;
		pstmt.close();
		return id;
	}

	/**
	 * @return the first usermap row of the user id in the domain, or -1 if it has none
	 */
	private long findUsermap(final Connection con, final String userid, final long id_domain) throws SQLException {
		// Ordering by id_usermap makes the first row stable when the user is registered on several
		// devices.
		PreparedStatement pstmt = con.prepareStatement(USER_ROWS_SQL + " order by um.id_usermap");
		pstmt.setLong(1, id_domain);
		pstmt.setString(2, userid);
		ResultSet rs = pstmt.executeQuery();
		long id = rs.next() ? rs.getLong(1) : -1;
		pstmt.close();
		return id;
	}
}
