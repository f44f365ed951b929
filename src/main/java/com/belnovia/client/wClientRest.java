/*
 * Talks to the server over HTTPS instead of a raw socket, reusing wClient's key-store loading and
 * TLS context. Each call to post() opens a new HttpsURLConnection with that context, writes the
 * request serialized by Gson, and deserializes the reply body into the requested class. Only the
 * constructor's ping decides the connected flag.
 */
package com.belnovia.client;

import com.google.gson.Gson;
import com.belnovia.server.transaction.PingTransaction;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client of the REST API of the web application (wAuthRest, https://host:port/wikid/client/api/):
 * HTTPS with a client certificate, one JSON transaction posted per call and one returned. The
 * constructor pings the server; a failure is logged and leaves the client unconnected
 * (isConnected() false).
 */
public class wClientRest implements wClientInf {

	private static final Logger log = LogManager.getLogger();

	private final String apiUrl;
	private SSLContext ctx;
	private boolean connected = false;
	private final Gson gson = new Gson();

	/**
	 * @param p12File the client certificate and key (PKCS12)
	 * @param p12Pass the passphrase of the file and of its key
	 * @param caStore the trust store (JKS) with the CA of the server's certificate
	 * @param caStorePass the passphrase of the trust store
	 */
	public wClientRest(String host, int port, String p12File, String p12Pass, String caStore, String caStorePass) {
		apiUrl = "https://" + host + ":" + port + "/wikid/client/api/";
		try {
			ctx = wClient.tlsContext(wClient.loadKeyStore("PKCS12", p12File, p12Pass), p12Pass,
					wClient.loadKeyStore("JKS", caStore, caStorePass));

			PingTransaction reply = post("ping", new PingTransaction("wClientRest"), PingTransaction.class);
			// Any reply value other than ACK leaves the client unconnected, and the flag never
			// changes after the constructor.
			connected = "ACK".equals(reply.getValue());
			log.debug("Connected to " + apiUrl + ": " + reply.getValue());
		} catch (IOException | GeneralSecurityException e) {
			log.error("Could not connect to the REST API at " + apiUrl + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Posts one transaction as JSON to the endpoint op and reads the reply.
	 *
	 * @throws IOException when the server cannot be reached or answers with an error status
	 */
	private <T> T post(String op, Object t, Class<T> replyType) throws IOException {
		HttpsURLConnection con = (HttpsURLConnection) new URL(apiUrl + op).openConnection();
		// Set per connection, so the client certificate is presented without changing the JVM's
		// default socket factory.
		con.setSSLSocketFactory(ctx.getSocketFactory());
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			// Request and reply are both UTF-8, whatever the platform charset.
			out.write(gson.toJson(t).getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException for an error status, which is how error replies reach
		// the caller.
		try (Reader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
			return gson.fromJson(in, replyType);
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
}
