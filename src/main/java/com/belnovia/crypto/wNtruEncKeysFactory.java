/*
 * Produces NTRU key pairs, either freshly generated or rebuilt from their encoded public and
 * private bytes, and holds no settings of its own.
 */
package com.belnovia.crypto;

/**
 * Builds wNtruEncKeys, with the parameter set wNtruEncKeys names.
 */
public class wNtruEncKeysFactory extends wEncKeysFactory {

    public wEncKeys generatePair() throws wCryptoException {
        return new wNtruEncKeys();
    }

    public wEncKeys create(byte[] pubEncodedBytes, byte[] privEncodedBytes) throws wCryptoException {
        return new wNtruEncKeys(pubEncodedBytes, privEncodedBytes);
    }
}
