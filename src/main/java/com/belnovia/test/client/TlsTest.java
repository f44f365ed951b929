/*
 * Runs a local TLS handshake test. main starts a server socket on port 8388 that requires client
 * certificates, using the key in a PKCS12 keystore and trusting a JKS CA store, then waits one
 * second and starts a client thread. The client issues itself a fresh certificate signed by the
 * key from that same keystore, loads it into an in-memory keystore, and connects using the same
 * trust store. The server thread accepts a single connection, requests the peer certificates and
 * closes the socket, printing any failure.
 */
package com.belnovia.test.client;

import com.belnovia.cert.CertUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;

public class TlsTest implements Runnable {
	/**
	 * Read by both sides: the server presents its key, and the client uses it as the signing key
	 * for its own certificate.
	 */
	private static final String WAUTHKEYSTORE = "/opt/WiKID/private/intCAKeys.p12";
	/**
	 * Static so the accept thread started from the constructor can reach the socket the
	 * constructor bound.
	 */
	private static SSLServerSocket wauthServerSocket;

	public static void main(String[] args) {
		// Enables JSSE handshake tracing; it must be set before any SSL context is built to take
		// effect.
		System.setProperty("javax.net.debug","ssl:handshake");
		// The constructor binds the socket and starts the accept thread, so the instance itself is
		// not kept.
		new TlsTest(null);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		TlsClient client = new TlsClient(1024);
		new Thread(client).start();

	}

	/**
	 * Binds with a backlog of 3000 and requires a client certificate, so a client that sends none
	 * fails the handshake; an I/O failure while binding ends the process.
	 */
	private TlsTest(String passphrase) {
		try {
			ServerSocketFactory ssf = TlsTest.getServerSocketFactory();
			TlsTest.wauthServerSocket = (SSLServerSocket) ssf.createServerSocket(8388,3000);
			TlsTest.wauthServerSocket.setNeedClientAuth(true);
			System.out.println("Server Ready to Accept Secure Client Requests.");
			this.newListener();
			System.out.println("server started.");
		} catch (IOException e) {
			System.err.println("Unable to start ClassServer: " + e.getMessage());
			System.err.println("Unable to start secure socket listener.  Quitting.");
			System.exit(1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void run() {
		System.setProperty("javax.net.debug","ssl:handshake");
		SSLSocket socket = null;
		try {
			// Accepts exactly one connection, then limits it to TLSv1.2 before the handshake runs.
			socket = (SSLSocket) TlsTest.wauthServerSocket.accept();
			socket.setKeepAlive(true);
			socket.setEnabledProtocols(new String[]{"TLSv1.2"});
		} catch (IOException e) {
			e.printStackTrace();
		}
		SSLSession sess = null;
		try {
			assert socket != null;
			sess = socket.getSession();
			// getSession performs the handshake; getPeerCertificates throws when the client
			// presented no verified certificate, and that is caught and printed below.
			sess.getPeerCertificates();//checking for client certificate.

			// Start handling application content
			this.startCommunication(socket);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				assert socket != null;
				socket.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void startCommunication(Socket socket) {
	}

	/**
	 * Each call starts one thread running run, which serves one connection.
	 */
	private void newListener() {
		try {
			(new Thread(this)).start();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The keystore password also unlocks its private key; passing null for the random source makes
	 * the context use its default.
	 */
	private static ServerSocketFactory getServerSocketFactory()
			throws Exception {

		try {
			char[] passphrase = "passphrase".toCharArray();

			char[] fPassPhrase = passphrase;

			SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			KeyStore ks = KeyStore.getInstance("PKCS12");

			FileInputStream ksfis = new FileInputStream(WAUTHKEYSTORE);
			ks.load(ksfis, fPassPhrase);
			ksfis.close();
			kmf.init(ks, fPassPhrase);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			File caCertFile = new File("/opt/WiKID/private/CACertStore");
			KeyStore caKeyStore = KeyStore.getInstance("JKS");
			caKeyStore.load(Files.newInputStream(caCertFile.toPath()), "changeit".toCharArray());
			tmf.init(caKeyStore);

			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return ctx.getServerSocketFactory();
		} catch (IOException | KeyStoreException ioe) {
			throw new Exception("Could not open keystore:" + TlsTest.WAUTHKEYSTORE
					+ "\nRoot Cause:" + ioe.getMessage(), ioe);
		} catch (NoSuchAlgorithmException nsae) {
			throw new Exception("Could not open socket:" + "\nRoot Cause:"
					+ nsae.getMessage(), nsae);
		} catch (CertificateException | KeyManagementException | UnrecoverableKeyException e) {
			throw new Exception(e);
		}
	}

	/**
	 * The constructor builds the client's keystore and run uses it for one handshake.
	 */
	private static class TlsClient implements Runnable {
		KeyStore ks;

		public TlsClient(int keySize) {
			System.out.println("Client Using "+keySize+" bit key");
			CertUtil certUtil = CertUtil.getInstance();
			try {
				KeyStore incKs = KeyStore.getInstance("PKCS12");
				FileInputStream fIn = new FileInputStream(WAUTHKEYSTORE);
				incKs.load(fIn, "passphrase".toCharArray());
				fIn.close();
				Enumeration<String> aliases = incKs.aliases();
				String keyAlias = null;
				// Stops at the first alias that holds a key; if there is none, keyAlias ends as
				// the last alias seen.
				while( aliases.hasMoreElements() )
				{
					keyAlias = aliases.nextElement();
					if( incKs.isKeyEntry(keyAlias) )
						break;
				}
				X509Certificate  cacert = (X509Certificate) incKs.getCertificate(keyAlias);
				// Only the private half is used later, to sign the client certificate.
				KeyPair cakeys = new KeyPair(cacert.getPublicKey(),(PrivateKey) incKs.getKey(keyAlias, "passphrase".toCharArray()));
				certUtil.getWikidX500Name(cacert.getSubjectDN().getName());
				X500Name subject = certUtil.getWikidX500Name("cn=localhost");
				KeyPair keys = certUtil.generateKeys(keySize);
				// The serial number is a random long from a strong generator, turned into a
				// BigInteger via its decimal string.
				X509Certificate clientCert = certUtil.makeNCcert(keys,subject,cacert,cakeys.getPrivate(),new BigInteger(String.valueOf(SecureRandom.getInstanceStrong().nextLong())));

				X509Certificate [] certs = new X509Certificate[] { clientCert };
				String cn = "localhost";
				// The in-memory keystore holds the new private key under the alias "localhost",
				// with a chain made only of the client certificate.
				ks = CertUtil.makeKeystore(cn,keys.getPrivate(), "passphrase".toCharArray(), certs);
			} catch (UnrecoverableKeyException | OperatorCreationException | CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException | NoSuchProviderException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void run() {
			SSLSocket socket = null;
			try {
				char[] passphrase = "passphrase".toCharArray();

				char[] fPassPhrase = passphrase;

				SSLContext ctx = SSLContext.getInstance("TLSv1.2");
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				// The client trusts the same CA store as the server, so each side's certificate is
				// checked against the same anchors.
				kmf.init(ks, fPassPhrase);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				File caCertFile = new File("/opt/WiKID/private/CACertStore");
				KeyStore caKeyStore = KeyStore.getInstance("JKS");
				caKeyStore.load(new FileInputStream(caCertFile), "changeit".toCharArray());
				tmf.init(caKeyStore);

				ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				SSLSocketFactory factory = ctx.getSocketFactory();
				// startHandshake forces the handshake here instead of on first I/O; any failure is
				// printed and the socket is closed in finally.
				socket = (SSLSocket) factory.createSocket("localhost", 8388);

				socket.setKeepAlive(true);
				System.out.println("Client Starting Handshake");
				socket.startHandshake();
				System.out.println("Client Completed Handshake");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}
