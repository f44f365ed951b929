/*
 * Wraps an NTRU EncKeys key pair behind wEncKeys: the pair is either generated fresh or loaded
 * from exported byte arrays, is exported in unpacked form, and encrypts or decrypts payloads of
 * any length by splitting them into fixed-size blocks. packagePayload encrypts each blockSize
 * chunk into one ciphertextSize block and concatenates the blocks. unpackagePayload walks the same
 * blocks, decrypts each into its plaintext slot and trims the result to the byte count actually
 * returned. The one ekeys field is set in a constructor and shared by every later call, and both
 * directions size blocks from NtruParams.
 */
package com.belnovia.crypto;

import com.ntru.jNeo.Context;
import com.ntru.jNeo.EncKeys;
import com.ntru.jNeo.NTRUException;
import com.ntru.jNeo.RandomNumber;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NTRU encryption wrapper for EncKeys class
 */
public class wNtruEncKeys extends wEncKeys {

	private final static Logger log =
		 LogManager.getLogger();
	
    /**
     * Parameter-set id used for key generation and for every blockSize and ciphertextSize lookup,
     * so changing it changes how payloads are split into blocks.
     */
    protected final static byte NtruParams = 9;
    protected static final boolean DEBUG = false;

    private final String ALGORITHM = "NTRU";

    /**
     * Format flag passed to both export calls, so exported public and private keys share one
     * format.
     */
    private static final boolean PACKED = false; // ntru not packed by default

    private EncKeys ekeys;

    @Override
    public String getAlgorithm() {
        return ALGORITHM;
    }

    protected wNtruEncKeys() throws wCryptoException {
        try {
            // Each operation builds its own Context rather than keeping one in a field.
            Context ctx = new Context(new RandomNumber((byte) 1));
            ekeys = new EncKeys(ctx, NtruParams, (byte) 1);
        } catch (NTRUException e) {
            throw new wCryptoException(e);
        }
    }

    protected wNtruEncKeys(byte[] publicKey, byte[] privateKey)
            throws wCryptoException {
        log.debug("public: " + publicKey);
        try {
            // A null array is passed with length 0 instead of failing on .length; whether EncKeys
            // accepts a missing key is decided by EncKeys.
            ekeys = new EncKeys(publicKey, 0, (null == publicKey) ? 0
                    : publicKey.length, privateKey, 0,
                    (null == privateKey) ? 0 : privateKey.length,
                    false);
        } catch (NTRUException e) {
            throw new wCryptoException(e);
        }
    }

    @Override
    public byte[] exportPubKey() {
        return ekeys.exportPubKey(PACKED);
    }

    @Override
    public byte[] exportPrivKey() {
        return ekeys.exportPrivKey(PACKED);
    }

    @Override
    public void writePubKeyBytes(DataOutputStream dos) throws IOException {
        // Only the raw key bytes are written, with no length prefix, so a reader must already know
        // where the key ends.
        dos.write(exportPubKey());
    }

    @Override
    public void writePrivKeyBytes(DataOutputStream dos) throws IOException {
        dos.write(exportPrivKey());
    }

    @Override
    public byte[] unpackagePayload(byte[] padciphertext) throws wCryptoException {
        byte[] plain = new byte[0];
        try {
            // drop trailing bytes that do not fill a whole ciphertext block
            int realCipherEnd = (padciphertext.length / ekeys.ciphertextSize(NtruParams))
                    * ekeys.ciphertextSize(NtruParams);
            byte[] ciphertext = new byte[realCipherEnd];
            System.arraycopy(padciphertext, 0, ciphertext, 0, realCipherEnd);
            // Sized for the largest possible result: one full blockSize slot for each ciphertext
            // block.
            plain = new byte[(realCipherEnd / (ekeys
                    .ciphertextSize(NtruParams))) * (ekeys.blockSize(NtruParams))];
            Context ctx = new Context(new RandomNumber((byte) 1));
            int length = 0;

            for (int i = 0; i < ciphertext.length; i += ekeys
                    .ciphertextSize(NtruParams)) {
                // Block n, at offset i = n * ciphertextSize, decrypts into slot n * blockSize, and
                // length adds up the bytes each block returns. Trimming to that sum keeps the data
                // contiguous only because packagePayload makes just the last block short.
                length += ekeys.blockDecrypt(ctx, ciphertext, i,
                        (short) ekeys.ciphertextSize(NtruParams), plain,
                        (i / (ekeys.ciphertextSize(NtruParams)))
                                * (ekeys.blockSize(NtruParams)));
            }
            // Drops the unused tail of the last slot. Empty input gives a zero-length plain array,
            // skips the loop and returns it unchanged.
            if (plain.length > length) {
                byte[] unpaddedPlain = new byte[length];
                System.arraycopy(plain, 0, unpaddedPlain, 0, length);
                plain = unpaddedPlain;
            }
        } catch (NTRUException e) {
            throw new wCryptoException(e);
        }
        return plain;
    }

    @Override
    public byte[] packagePayload(byte[] input) throws wCryptoException {
        // Empty input never enters the loop, so the result is an empty array with no ciphertext
        // block.
        byte[] output = new byte[0];
        try {
            Context ctx = new Context(new RandomNumber((byte) 1));
            // One buffer is reused for every block; its contents are copied into output before the
            // next encryption overwrites it.
            byte[] cipherBlock = new byte[ekeys.ciphertextSize(NtruParams)];
            for (int i = 0; i < input.length; i += ekeys.blockSize(NtruParams)) {
                // Example: with blockSize 10 and 25 input bytes, offsets 0 and 10 take full chunks
                // and offset 20 takes the last 5 bytes, giving 3 * ciphertextSize output bytes.
                if ((i + (ekeys.blockSize(NtruParams))) <= input.length) {
                    ekeys.blockEncrypt(ctx, input, i,
                            (short) (ekeys.blockSize(NtruParams)), cipherBlock,
                            0);
                } else {
                    // The final short chunk is encrypted at its own length, so it decrypts to
                    // those bytes alone.
                    ekeys.blockEncrypt(ctx, input, i,
                            (short) (input.length - i), cipherBlock,
                            0);
                }
                // Output grows by copying into a new array one block longer on each pass.
                byte[] temp = new byte[output.length + cipherBlock.length];
                System.arraycopy(output, 0, temp, 0, output.length);
                System.arraycopy(cipherBlock, 0, temp, output.length,
                        cipherBlock.length);
                output = temp;
                temp = null;
            }
        } catch (NTRUException e) {
            throw new wCryptoException(e);
        }
        return output;
    }

}
