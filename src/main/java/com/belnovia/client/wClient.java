/*
 * Holds one TLS socket to the wAuth server and runs transactions over it as request and reply
 * pairs. A constructor builds the key and trust stores. connect() then opens the socket, wraps its
 * streams and sends a ConnectTransaction, whose ACCEPT reply sets the connected flag. Each
 * CheckCredentials overload fills a VerifyTransaction, sends it through sendTransaction() and
 * rebuilds the reply with the request's format to read its result. sendTransaction() is
 * synchronized because every call shares the socket's single input and output stream.
 */
package com.belnovia.client;

import com.belnovia.server.transaction.ConnectTransaction;
import com.belnovia.server.transaction.DomainListTransaction;
import com.belnovia.server.transaction.VerifyTransaction;
import com.belnovia.server.transaction.WiKIDTransaction;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Client of the wAuth socket (port 8388): TLS with a client certificate, one line of transaction
 * XML per request and one line per reply. The constructors connect and send the connect
 * transaction; a failure is logged and leaves the client unconnected (isConnected() false).
 */
public class wClient implements wClientInf {

	private static final Logger log = LogManager.getLogger();

	/**
	 * Set by connect() and left in place by close(); sendTransaction() checks isClosed() to reject
	 * calls made after close.
	 */
	private SSLSocket socket;
	private BufferedReader in;
	private OutputStream out;
	/**
	 * True only after an ACCEPT reply; cleared when the server closes the stream or close() is
	 * called.
	 */
	private boolean connected = false;

	/**
	 * The server is trusted when its certificate is among the certificates of the client's
	 * PKCS12 file: the chain of the client certificate holds the CA that issued it, whose key the
	 * server uses.
	 *
	 * @param p12File the client certificate and key (PKCS12)
	 * @param p12Pass the passphrase of the file and of its key
	 */
	public wClient(String host, int port, String p12File, String p12Pass) {
		try {
			KeyStore ks = loadKeyStore("PKCS12", p12File, p12Pass);
			// The trust store is built in memory from the client file, so no separate CA store is
			// needed.
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			for (String alias : Collections.list(ks.aliases())) {
				Certificate[] chain = ks.getCertificateChain(alias);
				// getCertificateChain returns null for an entry without a key, so that entry's
				// single certificate is trusted instead.
				if (chain == null) {
					chain = new Certificate[] { ks.getCertificate(alias) };
				}
				for (int i = 0; i < chain.length; i++) {
					// Indexed aliases keep the entries distinct; for example, alias "client" with
					// a two-certificate chain adds "client-0" and "client-1".
					trust.setCertificateEntry(alias + "-" + i, chain[i]);
				}
			}
			connect(host, port, ks, p12Pass, trust);
		} catch (IOException | GeneralSecurityException e) {
			// Connection failures stay inside the constructor; callers learn of them only through
			// isConnected().
			log.error("Could not connect to wAuth at " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @param p12File the client certificate and key (PKCS12)
	 * @param p12Pass the passphrase of the file and of its key
	 * @param caStore the trust store (JKS) with the CA of the server's certificate
	 * @param caStorePass the passphrase of the trust store
	 */
	public wClient(String host, int port, String p12File, String p12Pass, String caStore, String caStorePass) {
		try {
			connect(host, port, loadKeyStore("PKCS12", p12File, p12Pass), p12Pass, loadKeyStore("JKS", caStore, caStorePass));
		} catch (IOException | GeneralSecurityException e) {
			log.error("Could not connect to wAuth at " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}

	static KeyStore loadKeyStore(String type, String file, String pass) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance(type);
		try (FileInputStream fis = new FileInputStream(file)) {
			// A wrong passphrase or an unreadable file surfaces as IOException from load; the
			// stream is closed either way.
			ks.load(fis, pass.toCharArray());
		}
		return ks;
	}

	/**
	 * TLSv1.2 with the client key and certificate of ks, trusting the certificates of trust; also
	 * the context of wClientRest.
	 */
	static SSLContext tlsContext(KeyStore ks, String pass, KeyStore trust) throws GeneralSecurityException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		// The same passphrase unlocks the store and its key entries, so the key's password must
		// equal the file's.
		kmf.init(ks, pass.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		// A null SecureRandom makes the context use the default one.
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	private void connect(String host, int port, KeyStore ks, String pass, KeyStore trust) throws IOException, GeneralSecurityException {
		// createSocket opens the TCP connection. The TLS handshake and the certificate checks run
		// on the first read or write, which is inside the connect transaction below.
		socket = (SSLSocket) tlsContext(ks, pass, trust).getSocketFactory().createSocket(host, port);
		socket.setKeepAlive(true);
		out = socket.getOutputStream();
		// The server reads and writes in the platform default charset.
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		ConnectTransaction t = new ConnectTransaction();
		t.setClient_string("wClient");
		t.setServer_string("");
		t.setResult("");
		ConnectTransaction reply = new ConnectTransaction(sendTransaction(t));
		// Any other result leaves the socket open but connected false, so isConnected() reports
		// failure.
		connected = "ACCEPT".equals(reply.getResult());
		log.debug("Connected to " + reply.getServer_string() + ": " + reply.getResult());
	}

	/**
	 * Sends one transaction and reads the reply, skipping the empty lines some replies end with.
	 *
	 * @return the data element of the reply, for the reply's transaction class to read
	 * @throws IOException when not connected, when the server closed the connection (it does on
	 *             a transaction it cannot read) or on a reply that is not XML
	 */
	public synchronized Element sendTransaction(WiKIDTransaction t) throws IOException {
		if (socket == null || socket.isClosed()) {
			throw new IOException("Not connected to wAuth.");
		}
		// getBytes() without a charset uses the platform default, matching the reader built in
		// connect().
		out.write(t.toXml().getBytes());
		out.flush();
		String line = in.readLine();
		while (line != null && line.trim().isEmpty()) {
			line = in.readLine();
		}
		// End of stream marks the client unconnected at once, before the socket itself is closed.
		if (line == null) {
			connected = false;
			throw new IOException("wAuth closed the connection.");
		}
		try {
			// The whole reply must sit on one line; getChild returns null when the root has no
			// data element.
			return new SAXBuilder().build(new StringReader(line)).getRootElement().getChild("data");
		} catch (JDOMException e) {
			throw new IOException("Malformed reply from wAuth: " + line, e);
		}
	}

	@Override
	public boolean isConnected() {
		// The && short-circuits, so when a constructor failed before creating the socket this
		// returns false instead of touching a null socket.
		return connected && !socket.isClosed();
	}

	/**
	 * @return true when the passcode is a current one of the user in the domain
	 */
	public boolean CheckCredentials(String user, String passcode, String domaincode) throws IOException {
		VerifyTransaction t = new VerifyTransaction(VerifyTransaction.FORMAT_BASE);
		t.setUser_id(user);
		t.setPasscode(passcode);
		t.setDomaincode(domaincode);
		// The reply is read with the request's format, so the fields it expects match what was
		// asked.
		return "VALID".equals(new VerifyTransaction(sendTransaction(t), t.getFormat()).getResult());
	}

	/**
	 * @return true when the response answers the offline challenge for the user in the domain
	 */
	public boolean CheckCredentials(String user, String challenge, String response, String domaincode) throws IOException {
		VerifyTransaction t = new VerifyTransaction(VerifyTransaction.FORMAT_OFFLINE);
		t.setUser_id(user);
		t.setOffline_challenge(challenge);
		t.setOffline_response(response);
		t.setDomaincode(domaincode);
		return "VALID".equals(new VerifyTransaction(sendTransaction(t), t.getFormat()).getResult());
	}

	/**
	 * @return true when the CHAP password answers the CHAP challenge with the response to the
	 *         offline challenge as its secret (verify format chapoff)
	 */
	public boolean CheckCredentials(String user, String challenge, byte[] chapPassword, byte[] chapChallenge, String domaincode) throws IOException {
		VerifyTransaction t = new VerifyTransaction(VerifyTransaction.FORMAT_CHAPOFF);
		t.setUser_id(user);
		t.setOffline_challenge(challenge);
		t.setChap_password(chapPassword);
		t.setChap_challenge(chapChallenge);
		t.setDomaincode(domaincode);
		return "VALID".equals(new VerifyTransaction(sendTransaction(t), t.getFormat()).getResult());
	}

	/**
	 * @return domain name to domain code, for every domain of the server
	 */
	public Hashtable<String, String> getDomains() throws IOException {
		// The request carries no fields; the reply element is parsed into the name-to-code table.
		return new DomainListTransaction(sendTransaction(new DomainListTransaction())).getDomain_list();
	}

	public void close() {
		// Cleared first, so isConnected() is false even if closing the socket fails; closing the
		// socket also closes its streams.
		connected = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			log.debug("Error closing the connection to wAuth.", e);
		}
	}
}
