/*
 * Hands out JCE-backed key pairs whose algorithm, cipher transformation and key size are fixed at
 * construction, so every pair from one factory has the same algorithm and transformation.
 * generatePair creates a new pair of keySize bits, and the create overloads rebuild a pair from
 * its encoded public and private bytes.
 */
package com.belnovia.crypto;

/**
 * Builds wJceEncKeys for one key algorithm, cipher transformation and key size, for example
 * ("RSA", "RSA/ECB/PKCS1PADDING", 2048). The key size only applies to generated pairs; keys rebuilt
 * from bytes keep their own size.
 */
public class wJceEncKeysFactory extends wEncKeysFactory {

    private final String keyAlg;
    private final String cipherTransformation;
    private final int keySize;

    public wJceEncKeysFactory(final String keyAlg, final String cipherTransformation, final int keySize) {
        this.keyAlg = keyAlg;
        this.cipherTransformation = cipherTransformation;
        this.keySize = keySize;
    }

    public wEncKeys generatePair() throws wCryptoException {
        // The null last argument asks for no named provider.
        return new wJceEncKeys(keyAlg, cipherTransformation, keySize, null);
    }

    public wEncKeys create(byte[] pubEncodedBytes, byte[] privEncodedBytes) throws wCryptoException {
        // Delegates with a null provider, as generatePair does.
        return create(pubEncodedBytes, privEncodedBytes, null);
    }

    /**
     * As create(pub, priv), with the cipher taken from the named provider ("SunJCE", "BC").
     */
    public wEncKeys create(byte[] pubEncodedBytes, byte[] privEncodedBytes, String provider)
            throws wCryptoException {
        return new wJceEncKeys(keyAlg, cipherTransformation, pubEncodedBytes, privEncodedBytes, provider);
    }
}
