/*
 * Encrypts and decrypts byte payloads of any length with RSA through a single JCE Cipher. A
 * constructor either generates a pair or rebuilds one from encoded bytes, and both first call
 * init(), which picks the cipher and, for OAEP transformations, the SHA-256 parameters.
 * packagePayload() initialises the cipher with the public key and unpackagePayload() with the
 * private key. Both then hand off to convertBlocks(), which sizes the chunks from the key's
 * modulus and from whether OAEP is set. Failures anywhere are printed and rethrown as
 * wCryptoException.
 */
package com.belnovia.crypto;

import com.belnovia.server.StatsCounter;
import com.belnovia.server.Timer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RSA key pair backed by one JCE Cipher. Payloads are split into chunks that fit the key's modulus
 * and padding, and each chunk goes through its own doFinal call.
 */
public class wJceEncKeys extends wEncKeys {

    /**
     * The RSA paddings a caller can ask for; ServletCrypto turns them into transformation strings.
     */
    public enum RSA_TRANSFORM { RSA_ECB_PKCS1PADDING, RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING }

    /**
     * Final after construction; either half can be null when the pair was rebuilt from only one
     * encoded key.
     */
    private final KeyPair ekeys;
    /**
     * Shared by both directions and re-initialised at the start of every payload call, so it keeps
     * the mode of the last call.
     */
    private Cipher cipher;

    /**
     * Null for PKCS#1 transformations; convertBlocks checks whether it is null to choose 66 or 11
     * bytes of padding overhead.
     */
    OAEPParameterSpec oaepParameterSpec;

    private final static Logger log = LogManager.getLogger();

    /**
     * Fixed to RSA whatever keyAlg the constructor received; the payload methods also cast both
     * keys to RSAKey.
     */
    private final String ALGORITHM="RSA";
    public String getAlgorithm() {
    	return ALGORITHM;
    }
    public KeyPair getKeys() {
        return ekeys;
    }
    public Cipher getCipher() {
        return cipher;
    }

    public OAEPParameterSpec getOaepParameterSpec() {
        return oaepParameterSpec;
    }

    /**
     * A null provider takes the first installed provider that offers the transformation.
     */
    private void init(final String cipherTran, final String provider)
            throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        // The BouncyCastle provider is registered before the Cipher lookup so that a BouncyCastle
        // provider name can resolve. Adding it again when it is already installed leaves the
        // provider list unchanged.
        Security.addProvider(new BouncyCastleProvider());
        // A provider name that is not installed throws NoSuchProviderException, which the
        // constructors wrap.
        this.cipher = (null == provider) ? Cipher.getInstance(cipherTran) : Cipher.getInstance(cipherTran, provider);
        
        // Set only for OAEP, and passed to every init, so that SunJCE and BouncyCastle both use
        // SHA-256 for the MGF1 mask as well (SunJCE's default for it is SHA-1).
        if (cipherTran.toUpperCase().contains("OAEP"))
            oaepParameterSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    }

    /**
     * Generates a fresh pair of the given size. Any failure, including an unknown provider, is
     * wrapped in wCryptoException.
     */
    protected wJceEncKeys(final String keyAlg, final String cipherTransformation,
                          final int keySize,
                          final String provider) throws wCryptoException {
        try {
            init(cipherTransformation, provider);

            // The generator is looked up by algorithm alone, from the default providers, not from
            // the provider named for the cipher.
            final KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyAlg);
            final SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            // keySize is the modulus length in bits; 1024 gives 128-byte ciphertext blocks in
            // convertBlocks.
            kpg.initialize(keySize, rnd);

            this.ekeys = kpg.generateKeyPair();
            
        } catch(Exception e) {
            // The trace is printed here and the exception is also wrapped, so callers get it as
            // the cause.
            e.printStackTrace();
            throw new wCryptoException(e);
        }
    }

    /**
     * Either byte array may be null, which leaves that half of the KeyPair null. Exporting or
     * using the missing half then throws.
     */
    protected wJceEncKeys(final String keyAlg,
                          final String cipherTransformation,
                          final byte[] publicKeyBytes,
                          final byte[] privateKeyBytes,
                          final String provider) throws wCryptoException {
        try {
            init(cipherTransformation, provider);

            PublicKey pubk = null;
            PrivateKey privk = null;

            // Same lookup rule as the generator: by algorithm only, from the default providers.
            final KeyFactory keyFactory = KeyFactory.getInstance(keyAlg);

            if(null != publicKeyBytes) {
                // Public key bytes must be X.509 encoded, the same form exportPubKey returns.
                final X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
                pubk = keyFactory.generatePublic(pubKeySpec);
            }

            if(null != privateKeyBytes) {
                // Private key bytes must be PKCS#8 encoded, the same form exportPrivKey returns.
                final PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
                privk = keyFactory.generatePrivate(privKeySpec);
            }

            this.ekeys = new KeyPair(pubk, privk);
        } catch(Exception e) {
            e.printStackTrace();
            throw new wCryptoException(e);
        }
    }

    public byte[] exportPubKey() {
        return ekeys.getPublic().getEncoded();
    }

    public byte[] exportPrivKey() {
        return ekeys.getPrivate().getEncoded();
    }

    public PublicKey getPublicKey() {
        return ekeys.getPublic();
    }

    /**
     * Writes a 4-byte big-endian length, then the key bytes. A 162-byte key writes 4 + 162 = 166
     * bytes.
     */
    private void writeKeyBytes(final DataOutputStream dos, final byte[] bytes) throws IOException {
        dos.writeInt(bytes.length);
        dos.write(bytes);
    }


    public void writePubKeyBytes(final DataOutputStream dos) throws IOException {
        // A reader takes the int length first, then exactly that many bytes of the X.509 public
        // key.
        writeKeyBytes(dos, exportPubKey());
    }

    public void writePrivKeyBytes(final DataOutputStream dos) throws IOException {
        // Same framing as the public key, with the PKCS#8 private key bytes.
        writeKeyBytes(dos, exportPrivKey());
    }

    /**
     * Returns the output of each chunk, joined in input order. Empty input returns an empty array
     * without calling doFinal.
     */
    private byte[ ] convertBlocks(Cipher cipher, byte[] input, boolean decryptMode, RSAKey key)
            throws IllegalBlockSizeException, IOException, BadPaddingException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        int numOfBlocks = 0;
        // A ciphertext block is the modulus length; a plaintext block is that less the padding:
        // 11 bytes for PKCS#1 v1.5, 2 * 32 + 2 for OAEP with SHA-256.
        int bs = (key.getModulus().bitLength() + 7) / 8;
        // Example with a 1024-bit key: bs starts at (1024 + 7) / 8 = 128. Encrypting cuts it to
        // 117 with PKCS#1 or 62 with OAEP; decrypting keeps 128.
        if(!decryptMode) {
        	bs -= (null != oaepParameterSpec) ? 66 : 11;
        }
        
        // When decrypting, the input must be a whole number of modulus-length blocks, or the short
        // last chunk fails in doFinal.
        for (int i = 0; i < input.length; i += bs) {
        	int len;
            // The last chunk may be short. For example, 300 input bytes with 117-byte chunks give
            // chunks of 117, 117 and 66.
            if((i+bs) <= input.length) len = bs;
            else len = (input.length - i);
            log.trace("DecBlock " + numOfBlocks + "(" + len + " bytes)");
            // Each chunk is encrypted separately. With a 1024-bit key, 300 input bytes become
            // three 128-byte blocks, 384 bytes in all.
            byte[] out = cipher.doFinal(input, i, len);
            // bOut.write(byte[]) is inherited from OutputStream and declares IOException, hence
            // the method's throws clause.
            bOut.write(out);
            log.trace("EncBlock " + numOfBlocks + "(" + out.length + " bytes)");
            numOfBlocks++;
        }

        // Round trip with a 1024-bit PKCS#1 key: 300 bytes encrypt to 384, and those 384 decrypt
        // chunk by chunk back to 117 + 117 + 66 = 300.
        return bOut.toByteArray();
    }
    /**
     * Reverses packagePayload with the private key; only this direction records timings.
     */
    public byte[] unpackagePayload(final byte[] ciphertext) throws wCryptoException {
        try {
        	Timer cipherInitTimer = Timer.getTimer();
        	// The single Cipher serves both directions, so it is re-initialised on every call, and
        	// calls must not overlap. Timings are added to static StatsCounter fields.
        	cipher.init(Cipher.DECRYPT_MODE, ekeys.getPrivate(), oaepParameterSpec);
        	StatsCounter.cipherInit += cipherInitTimer.complete();
        	
        	Timer convertBlocksTimer = Timer.getTimer();
        	// The private key must be present and must be an RSA key. A null half fails in init
        	// and a non-RSA key fails in this cast, and both become wCryptoException.
        	byte[] output = convertBlocks(cipher, ciphertext, true, (RSAKey) ekeys.getPrivate());
        	// Only the block conversion is timed here, separately from the cipher initialisation
        	// above.
        	StatsCounter.convertBlocks += convertBlocksTimer.complete();
        	
        	return output;
        } catch (Exception e) {
            e.printStackTrace();
            throw new wCryptoException(e);
        }
    }

    public byte[] packagePayload(final byte[] input) throws wCryptoException {
        try {
            // Encrypts with the public key. It passes the same OAEP spec, or null, as decryption
            // does, which keeps both directions on one padding.
            cipher.init(Cipher.ENCRYPT_MODE, ekeys.getPublic(), oaepParameterSpec);
            return convertBlocks(cipher, input, false, (RSAKey) ekeys.getPublic());
        } catch (Exception e) {
            e.printStackTrace();
            throw new wCryptoException(e);
        }
    }
}
