/*
 * Abstract contract of the key classes. wJceEncKeys implements it with RSA: packagePayload
 * encrypts with the public key and unpackagePayload decrypts with the private one.
 */
package com.belnovia.crypto;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Key pair that can export its encoded keys, encrypt or decrypt a payload with them, and write
 * them to a stream.
 */
public abstract class wEncKeys {
    public abstract byte[] exportPubKey();
    public abstract byte[] exportPrivKey();

    public abstract byte[] unpackagePayload(final byte[] payloadBytes) throws wCryptoException;
    public abstract byte[] packagePayload(final byte[] rawdata) throws wCryptoException;

    /**
     * In wJceEncKeys both write methods put a 4-byte length before the encoded key.
     */
    public abstract void writePubKeyBytes(final DataOutputStream dos) throws IOException;
    public abstract void writePrivKeyBytes(final DataOutputStream dos) throws IOException;

    public abstract String getAlgorithm();
}
