/*
 * Checks whether a client certificate is accepted by the issuing server by making one mutual-TLS
 * POST. main reads four arguments and loads the client key store and the trust store through
 * openKeyStore. It then hands both stores to testConnection, which gets a client from
 * getCloseableHttpClient, sends an empty POST and reads the reply. A handshake failure becomes a
 * RuntimeException, so reaching the final println means the certificate was accepted.
 */
package com.belnovia.test.directissue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * This class sends a test request to the certificate authority server to validate
 * the client's authentication certificate.
 * 
 * First argument must be client key store. Second argument must be JKS client agent
 * password.  
 */
public class ClientAuthTest {

	public static void main(final String[] args) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		
		// Exactly four arguments are required; any other count prints usage and exits with status
		// 1 before any store is opened.
		if (args.length != 4) {
			System.err.println("Usage: ClientAuthTest <client KeyStore> <client password> <trust KeyStore> <trust pass>");
			System.exit(1);
		}

		final URL serverUrl = new URL("https://cadirect.example/CA/issue");

		final String clientKSPath = args[0];
		// This password opens the store and later recovers the private key, so the key entries
		// must share the store password.
		final char[] clientPassword = args[1].toCharArray();
		
		KeyStore clientKeyStore = openKeyStore(clientKSPath, clientPassword);

		final String trustKSPath = args[2];
		final char[] trustPassword = args[3].toCharArray();
		
		KeyStore trustKeyStore = openKeyStore(trustKSPath, trustPassword);
		
		testConnection(clientKeyStore, clientPassword, trustKeyStore, trustPassword, serverUrl);
		System.out.println("Client authenticated successfully.");		
	}

    private static KeyStore openKeyStore(final String keyStorePath, final char[] keyStorePass) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        File kSFile = new File(keyStorePath);
        if (!kSFile.exists()) {
            throw new FileNotFoundException("File " + kSFile.getAbsolutePath() + " not found.");
        }

        // Only JKS-format stores are read; a wrong password or another format makes load throw
        // instead of returning.
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(new FileInputStream(kSFile), keyStorePass);
        // A store that loads but has no entries is rejected here rather than failing later during
        // the handshake.
        if (keystore.size() == 0) {
            throw new KeyStoreException("KeyStore " + kSFile.getAbsolutePath() + " is empty.");
        }
        return keystore;
    }

	private static String testConnection(KeyStore clientKeyStore, char[] clientPassword,
									     KeyStore trustStore, char[] trustStorePass, URL serverUrl) 
			throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException,
		           	KeyStoreException, KeyManagementException, IOException
	{
		StringBuilder sb = new StringBuilder();
		
		try (CloseableHttpClient httpclient = getCloseableHttpClient(clientKeyStore, clientPassword, trustStore, trustStorePass)) {
		    HttpPost httpPost = new HttpPost(serverUrl.toURI());
		    // An empty body is enough, because the client certificate is checked during the TLS
		    // handshake before any request data is sent.
		    httpPost.setEntity(new StringEntity(""));
		    try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
		        HttpEntity entity = response.getEntity();
		        InputStreamReader isr = new InputStreamReader(entity.getContent());
		        BufferedReader br = new BufferedReader(isr);
		        // readLine drops line endings, so a reply with the lines "a" and "b" becomes "ab".
		        // Bytes are decoded with the platform default charset.
		        String line = br.readLine();
		        while(line != null) {
		            sb.append(line);
		            line = br.readLine();
		        }
		        // Draining any remaining content lets the connection be released when the response
		        // closes.
		        EntityUtils.consume(entity);
		    }
		} catch (SSLHandshakeException | URISyntaxException e) {
		    throw new RuntimeException("Client key store is not valid for requesting Exampleco licenses.  Client certificate authentication failed.", e);
		} 
		
		return sb.toString();
	}
	
	private static CloseableHttpClient getCloseableHttpClient(final KeyStore keyStore, final char[] password, final KeyStore trustKeyStore, final char[] trustStorePass) 
	        throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException, KeyManagementException {
        SSLContextBuilder sslContextBuilder = SSLContexts.custom();
        sslContextBuilder.loadKeyMaterial(keyStore, password);
        // A null trust strategy means the server certificate must chain to an entry in the trust
        // store.
        sslContextBuilder.loadTrustMaterial(trustKeyStore, null);

        SSLContext sslContext = sslContextBuilder.build();
		// Null protocol and cipher lists keep the socket defaults, and the default verifier also
		// checks that the server host name matches its certificate.
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, null, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		
		return HttpClients.custom().setSSLSocketFactory(sslsf).build();
	}
	
}
