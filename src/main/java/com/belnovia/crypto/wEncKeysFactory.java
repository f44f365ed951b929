/*
 * Abstract factory whose implementations decide the algorithm, key size and padding of the
 * wEncKeys they build.
 */
package com.belnovia.crypto;

/**
 * Builds key pairs, either freshly generated or rebuilt from encoded key bytes. Either byte array
 * given to create may be null.
 */
public abstract class wEncKeysFactory {
    public abstract wEncKeys generatePair() throws wCryptoException;
    public abstract wEncKeys create(byte[] pubEncodedBytes, byte[] privEncodedBytes)
            throws wCryptoException;
}
