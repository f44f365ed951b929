package com.belnovia.test.crypto;

import com.belnovia.crypto.wCryptoException;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Builds key pairs, either freshly generated or rebuilt from encoded key bytes, and reads encoded
 * keys from a stream.
 */
public abstract class TestwEncKeysFactory {
    public abstract TestwEncKeys generatePair(String provider) throws wCryptoException;
    public abstract TestwEncKeys create(byte[] pubEncodedBytes, byte[] privEncodedBytes, String provider)
            throws wCryptoException;

    public abstract byte[] readPubKeyBytes(DataInputStream dis) throws IOException;
    public abstract byte[] readPrivKeyBytes(DataInputStream dis) throws IOException;
}
