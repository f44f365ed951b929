/*
 * Round-trips random payloads through the RSA and NTRU key factories and checks the ciphertext
 * lengths they produce. Keys travel as exported bytes: one copy is re-created holding only the
 * public key, for encrypting, and another holding both keys, for decrypting. Further cases cover
 * corrupted input, OAEP between two JCE providers, and the console check with its embedded pairs.
 */
package com.belnovia.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.belnovia.test.crypto.RsaEncDecTest;

/**
 * Domain keys as ServletCrypto builds them: a pair made by one factory, read back through a
 * factory whose key size may differ (its cache path always says 1024), encrypting with the
 * public key only and decrypting with the pair.
 */
public class KeyFactoriesTest
{
	private static final String PKCS1 = "RSA/ECB/PKCS1PADDING";
	private static final String OAEP = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
	private static final SecureRandom random = new SecureRandom();

	private static byte[] randomBytes(int n)
	{
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	@ParameterizedTest
	@CsvSource({ PKCS1 + ",1024,11", PKCS1 + ",2048,11", OAEP + ",1024,66", OAEP + ",2048,66" })
	public void rsaRoundTripsInBlocksOfTheRealKey(String transform, int keySize, int padding) throws Exception
	{
		wEncKeys generated = new wJceEncKeysFactory("RSA", transform, keySize).generatePair();
		// This factory is configured for 1024 bits whatever keySize is. The block lengths asserted
		// below follow the key that was read, not this setting.
		wEncKeysFactory factory = new wJceEncKeysFactory("RSA", transform, 1024);
		byte[] pub = generated.exportPubKey();
		wEncKeys publicOnly = factory.create(pub, null);
		wEncKeys pair = factory.create(pub, generated.exportPrivKey());
		assertArrayEquals(pub, publicOnly.exportPubKey());

		int k = keySize / 8;
		int block = k - padding;
		// The lengths hit the edges: one byte, exactly one block, one byte over, and a partial
		// last block. For 2048-bit PKCS#1, k is 256 and the block is 245, so 742 bytes need 4
		// blocks and produce 1024 bytes of ciphertext.
		for (int len : new int[] { 1, block, block + 1, 3 * block + 7 })
		{
			byte[] plain = randomBytes(len);
			byte[] cipher = publicOnly.packagePayload(plain);
			// Each started plaintext block costs a full k-byte ciphertext block, and the ceiling
			// division counts the blocks. Example: 1024-bit OAEP has a block of 62, so 193 bytes
			// need 4 blocks and produce 512 bytes.
			assertEquals(((len + block - 1) / block) * k, cipher.length, transform + " " + len);
			assertArrayEquals(plain, pair.unpackagePayload(cipher), transform + " " + len);
		}
	}

	@Test
	public void ntruRoundTripsThroughTheFactory() throws Exception
	{
		wEncKeysFactory factory = new wNtruEncKeysFactory();
		wEncKeys generated = factory.generatePair();
		wEncKeys publicOnly = factory.create(generated.exportPubKey(), null);
		wEncKeys pair = factory.create(generated.exportPubKey(), generated.exportPrivKey());

		byte[] plain = randomBytes(150);
		byte[] cipher = publicOnly.packagePayload(plain);
		assertEquals(3 * 604, cipher.length); // a full ciphertext block for the short last chunk too
		// trailing bytes that do not fill a ciphertext block are dropped
		byte[] padded = Arrays.copyOf(cipher, cipher.length + 5);
		assertArrayEquals(plain, pair.unpackagePayload(padded));
	}

	@Test
	public void corruptCiphertextOrKeyGivesCryptoException() throws Exception
	{
		for (wEncKeysFactory factory : new wEncKeysFactory[] { new wJceEncKeysFactory("RSA", OAEP, 1024), new wNtruEncKeysFactory() })
		{
			wEncKeys keys = factory.generatePair();
			byte[] cipher = keys.packagePayload(randomBytes(40));
			// XOR with 0x55 flips four bits of a middle byte, changing the ciphertext without
			// changing its length.
			cipher[cipher.length / 2] ^= 0x55;
			assertThrows(wCryptoException.class, () -> keys.unpackagePayload(cipher), keys.getAlgorithm());
			// The short byte array is not a usable key, and both factories must report it as
			// wCryptoException. The last argument names the algorithm in the failure message.
			assertThrows(wCryptoException.class, () -> factory.create(new byte[] { 48, 3, 2, 1, 0 }, null), keys.getAlgorithm());
		}
	}

	@Test
	public void oaepCiphertextCrossesProviders() throws Exception
	{
		wJceEncKeysFactory factory = new wJceEncKeysFactory("RSA", OAEP, 2048);
		wEncKeys generated = factory.generatePair();
		byte[] pub = generated.exportPubKey();
		byte[] priv = generated.exportPrivKey();
		byte[] plain = randomBytes(300);
		// Encrypts with one provider and decrypts with the other, in both directions, so the two
		// providers must agree on the OAEP parameters.
		for (String[] providers : new String[][] { { "BC", "SunJCE" }, { "SunJCE", "BC" } })
		{
			byte[] cipher = factory.create(pub, null, providers[0]).packagePayload(plain);
			assertArrayEquals(plain, factory.create(pub, priv, providers[1]).unpackagePayload(cipher), providers[0]);
		}
	}

	/** The console check with its embedded key pairs: 4 sizes, 2 paddings, 4 provider pairings, 4 checks each. */
	@Test
	public void rsaEncDecTestSucceedsEveryCheck() throws Exception
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Console output is captured with autoflush. System.out is put back in finally even if
		// main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			RsaEncDecTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
		// equals the number of success lines. That count must be the full product of 128.
		assertEquals(128, printed.toString().split("success: true", -1).length - 1, printed.toString());
	}
}
