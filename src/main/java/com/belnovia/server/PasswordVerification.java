package com.belnovia.server;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Checks a new password for length, letter-plus-digit content and reuse against stored digests.
 * The digest and failureReason are per instance, so one instance should not serve concurrent
 * threads.
 */
public class PasswordVerification {
	private final Logger log = Logger.getLogger(getClass().getName());

	static public enum HashAlgorithm {
		SHA1, SHA256, MD5
	};

	private int minimumCharacterLength = 7;
	private HashAlgorithm hashAlgorithm = HashAlgorithm.MD5;
	MessageDigest digest;

	private String failureReason;

	public PasswordVerification(int minimumCharacterLength, HashAlgorithm hashAlgorithm) {
		try {
			// Registers BouncyCastle so the "BC" provider can be named below; adding a provider
			// that is already installed changes nothing.
			Security.addProvider(new BouncyCastleProvider());

			switch (hashAlgorithm) {
			case SHA1:
				digest = MessageDigest.getInstance("SHA1", "BC");
				break;

			case SHA256:
				digest = MessageDigest.getInstance("SHA256", "BC");
				break;

			case MD5:
				digest = MessageDigest.getInstance("MD5", "BC");
				break;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}

		this.minimumCharacterLength = minimumCharacterLength;
		this.hashAlgorithm = hashAlgorithm;
	}

	public int getMinimumCharacterLength() {
		return minimumCharacterLength;
	}

	public void setMinimumCharacterLength(int minimumCharacterLength) {
		this.minimumCharacterLength = minimumCharacterLength;
	}

	public HashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(HashAlgorithm hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * Returns true if the password meets the following criteria:
	 * 1. Is at least 7 characters long (by default, but can be parameterized).
	 * 2. Is alphanumeric (must have both a number and a letter).
	 * 3. Does NOT occur in the list of any previously used passwords.
	 * @param password Password to evaluate
	 * @param previousPasswordHashes List of hashes of previously used passwords.
	 * @return TRUE if all the above criteria are met
	 */
	public boolean verify(String password, List<byte[]> previousPasswordHashes) {
		// Checks run in this order and stop at the first failure, so failureReason names the first
		// check that failed.
		if (!verifyLength(password)) return false;
		if (!verifyComplexity(password)) return false;
		if (!verifyHistory(password, previousPasswordHashes)) return false;
		return true;
	}

	/**
	 * Immediately after calling verify(), this method can be called to retrieve the reason for failure.
	 * @return String containing the reason for the last check performed by verify()
	 */
	public String getFailureReason() {
		return failureReason;
	}

	private boolean verifyHistory(String password, List<byte[]> previousPasswordHashes) {
		// The reason is set before checking, so it is also present after a pass; read it only
		// after verify returns false. Five stored hashes give "...previous 5 passwords.", null
		// entries included.
		failureReason = "Password cannot match any of the previous " + previousPasswordHashes.size() + " passwords.";

		digest.reset();
		// Stored hashes must be digests of getBytes() in the platform default charset with the
		// same algorithm, or they never match.
		byte[] current = digest.digest(password.getBytes());

		// Stays false unless a hash in the history list matches the provided password's hash.
		boolean passwordInHistory = false;

		for (byte[] pastHash : previousPasswordHashes) {
			// Null history entries are skipped rather than compared.
			if (pastHash == null) continue;
			if (Arrays.equals(current, pastHash)) {
				passwordInHistory = true;
				break;
			}
		}

		if (passwordInHistory) {
			return false;
		}

		return true;
	}

	/**
	 * Checks the provided password to ensure it is alphanumeric, and not composed of
	 * all alpha or all numeric characters.
	 * 
	 * @param password
	 * @return TRUE if the password is considered complex enough.
	 */
	private boolean verifyComplexity(String password) {
		failureReason = "Password must must contain both alpha and numeric characters.";

		boolean containsAlpha = false;
		boolean containsNumeric = false;

		// Surrounding whitespace is ignored, and isLetter/isDigit accept any Unicode letter or
		// digit, not only ASCII.
		for (char c : password.trim().toCharArray()) {
			if (Character.isDigit(c)) {
				containsNumeric = true;
			}
			if (Character.isLetter(c)) {
				containsAlpha = true;
			}
		}

		return (containsAlpha && containsNumeric);
	}

	private boolean verifyLength(String password) {
		failureReason = "Password must be at least " + minimumCharacterLength + " characters in length.";
		// Length is counted after trimming: "  abc1234 " has length 7 and passes the default
		// minimum.
		return password.trim().length() >= minimumCharacterLength;
	}
}
