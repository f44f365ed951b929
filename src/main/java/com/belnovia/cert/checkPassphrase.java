/*
 * Throws instead of returning a result: a call that completes means the PKCS12 file opened with
 * the passphrase.
 */
package com.belnovia.cert;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class checkPassphrase {

	/**
	 * Opens the PKCS12 file with the passphrase; throws when the file cannot be read or the
	 * passphrase is wrong.
	 */
	public static void checkFile(String p12Path, String pass)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12Path)) {
			// KeyStore.load reports a wrong passphrase as IOException; the file is closed either
			// way.
			ks.load(in, pass.toCharArray());
		}
	}
}
