/*
 * Stand-in for the vendor's certificate authority, the licence server that server.IssueCert and
 * test.directissue.ClientAuthTest post to (https://<ca>/CA/issue, client-certificate TLS). That CA
 * can't be had. This one always refuses: it requires a client certificate it trusts, as that CA
 * does, and answers every request with 403 Forbidden and a message, issuing nothing.
 */
package com.belnovia.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class CAStandIn {

	private static final Logger log = LogManager.getLogger();

	public static final String REFUSAL = "Certificate request refused: this certificate authority issues no certificates.";

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("Usage: CAStandIn <port> <server KeyStore> <password> <client trust KeyStore> <password>");
			System.exit(1);
		}
		char[] keyPass = args[2].toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(args[1]), keyPass), keyPass);
		// The certificates in this store (trusted entries or the certificates of key entries) are
		// the clients the CA lets through the handshake.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(KeyStore.getInstance(new File(args[3]), args[4].toCharArray()));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
				sslParams.setNeedClientAuth(true);
				params.setSSLParameters(sslParams);
			}
		});
		server.createContext("/CA/issue", CAStandIn::refuse);
		server.start();
		System.out.println("CA stand-in listening on port " + server.getAddress().getPort());
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			log.info("Refusing " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " from "
					+ exchange.getRemoteAddress() + " (" + in.readAllBytes().length + " bytes)");
		}
		byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(403, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
