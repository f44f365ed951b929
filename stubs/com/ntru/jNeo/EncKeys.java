// Stand-in for com.ntru.jNeo.EncKeys of the NTRU library (jNeo), which has no Maven artifact. It
// hands the work to BouncyCastle's legacy NTRUEncrypt (org.bouncycastle.pqc.legacy.crypto.ntru).
// It knows one parameter set, number 9, served by BouncyCastle's APR2011_439_FAST (64-byte
// plaintext blocks, 604-byte ciphertext blocks and public keys); keys read from bytes are taken to
// be of that set. Keys have BouncyCastle's one encoding whatever the packed flag says, so the
// stand-in cannot read keys or ciphertexts made by the real library.
package com.ntru.jNeo;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.pqc.legacy.crypto.ntru.NTRUEncryptionKeyGenerationParameters;
import org.bouncycastle.pqc.legacy.crypto.ntru.NTRUEncryptionKeyPairGenerator;
import org.bouncycastle.pqc.legacy.crypto.ntru.NTRUEncryptionPrivateKeyParameters;
import org.bouncycastle.pqc.legacy.crypto.ntru.NTRUEncryptionPublicKeyParameters;
import org.bouncycastle.pqc.legacy.crypto.ntru.NTRUEngine;

import java.util.Arrays;

public class EncKeys {

    private static final byte PARAM_SET = 9;
    private static final NTRUEncryptionKeyGenerationParameters PARAMS =
            NTRUEncryptionKeyGenerationParameters.APR2011_439_FAST;

    private final NTRUEncryptionPublicKeyParameters pub;
    // null when only the public key was given
    private final NTRUEncryptionPrivateKeyParameters priv;

    /**
     * Generates a fresh key pair of the given parameter set, from BouncyCastle's own SecureRandom.
     */
    public EncKeys(Context ctx, byte paramSet, byte keyGenFlags) throws NTRUException {
        checkParamSet(paramSet);
        NTRUEncryptionKeyPairGenerator kpg = new NTRUEncryptionKeyPairGenerator();
        kpg.init(PARAMS);
        AsymmetricCipherKeyPair kp = kpg.generateKeyPair();
        pub = (NTRUEncryptionPublicKeyParameters) kp.getPublic();
        priv = (NTRUEncryptionPrivateKeyParameters) kp.getPrivate();
    }

    /**
     * Loads keys from their exported bytes; a private key length of 0 loads the public key only.
     */
    public EncKeys(byte[] pubKey, int pubOff, int pubLen, byte[] privKey, int privOff, int privLen,
            boolean packed) throws NTRUException {
        try {
            pub = new NTRUEncryptionPublicKeyParameters(Arrays.copyOfRange(pubKey, pubOff, pubOff + pubLen),
                    PARAMS.getEncryptionParameters());
            priv = (0 == privLen) ? null : new NTRUEncryptionPrivateKeyParameters(
                    Arrays.copyOfRange(privKey, privOff, privOff + privLen), PARAMS.getEncryptionParameters());
        } catch (Exception e) {
            throw new NTRUException(e);
        }
    }

    public byte[] exportPubKey(boolean packed) {
        return pub.getEncoded();
    }

    public byte[] exportPrivKey(boolean packed) {
        return (null == priv) ? null : priv.getEncoded();
    }

    /** Bytes of one ciphertext block. */
    public int ciphertextSize(byte paramSet) throws NTRUException {
        checkParamSet(paramSet);
        return engine(true, null).getOutputBlockSize();
    }

    /** Largest plaintext of one block. */
    public int blockSize(byte paramSet) throws NTRUException {
        checkParamSet(paramSet);
        return engine(true, null).getInputBlockSize();
    }

    /**
     * Encrypts inLen bytes (at most blockSize) into one ciphertext block at out[outOff]; returns
     * its length.
     */
    public int blockEncrypt(Context ctx, byte[] in, int inOff, short inLen, byte[] out, int outOff)
            throws NTRUException {
        try {
            byte[] block = engine(true, ctx).processBlock(in, inOff, inLen);
            System.arraycopy(block, 0, out, outOff, block.length);
            return block.length;
        } catch (Exception e) {
            throw new NTRUException(e);
        }
    }

    /**
     * Decrypts one ciphertext block into out[outOff]; returns the plaintext length.
     */
    public int blockDecrypt(Context ctx, byte[] in, int inOff, short inLen, byte[] out, int outOff)
            throws NTRUException {
        if (null == priv)
            throw new NTRUException("no private key");
        try {
            byte[] block = engine(false, ctx).processBlock(in, inOff, inLen);
            System.arraycopy(block, 0, out, outOff, block.length);
            return block.length;
        } catch (Exception e) {
            throw new NTRUException(e);
        }
    }

    private NTRUEngine engine(boolean forEncryption, Context ctx) {
        NTRUEngine engine = new NTRUEngine();
        if (!forEncryption)
            engine.init(false, priv);
        else if (null == ctx)
            engine.init(true, pub);
        else
            engine.init(true, new ParametersWithRandom(pub, ctx.randomNumber.random));
        return engine;
    }

    private static void checkParamSet(byte paramSet) throws NTRUException {
        if (PARAM_SET != paramSet)
            throw new NTRUException("unknown parameter set " + paramSet);
    }
}
