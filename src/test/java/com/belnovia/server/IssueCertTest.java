package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.Test;

import com.belnovia.stubs.CAStandIn;

public class IssueCertTest
{
	private static final char[] PW = "password".toCharArray();

	// a key store holding one key and its self-signed certificate, as keytool -genkeypair makes it
	private static KeyStore selfSigned(String type, String cn) throws Exception
	{
		KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X500Name name = new X500Name("CN=" + cn);
		// Self-issued: subject and issuer are the same name, the serial is 1, and it is valid from
		// now for 86400000 ms, which is one day.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance(type);
		// Loading from null gives an empty store ready for entries.
		ks.load(null, null);
		ks.setKeyEntry(cn, kp.getPrivate(), PW, new X509Certificate[] { cert });
		return ks;
	}

	private static void store(KeyStore ks, Path file) throws Exception
	{
		try (OutputStream out = Files.newOutputStream(file)) {
			ks.store(out, PW);
		}
	}

	private static Process java(Path dir, String classPath, String... args) throws Exception
	{
		// The child runs on the same Java installation as the test; stderr is merged into stdout,
		// so a single read gets all of the output.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	/**
	 * Runs IssueCert against the CA stand-in whose certificate names caName, as the README does.
	 * @return IssueCert's output, after checking that it exited 1 and wrote no certificate
	 */
	private static String request(String caName) throws Exception
	{
		// the key stores the command loads as resources, made here (the README makes them with keytool)
		Path dir = Files.createTempDirectory("issuecert");
		Path keys = Files.createDirectory(dir.resolve("keys"));
		KeyStore ca = selfSigned("PKCS12", caName);
		store(ca, dir.resolve("ca-standin.p12"));
		store(selfSigned("JKS", "ca-client"), keys.resolve("wikidcaclient.jks"));
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		// The trust store holds only the CA's certificate.
		trust.setCertificateEntry("ca", ca.getCertificate(caName));
		store(trust, keys.resolve("ca-trust.jks"));
		Files.writeString(dir.resolve("server.csr"), "-----BEGIN NEW CERTIFICATE REQUEST-----\nMIIBCgKCAQEA\n-----END NEW CERTIFICATE REQUEST-----\n");

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String cp = System.getProperty("java.class.path");
		Process caProc = java(dir, cp, CAStandIn.class.getName(), String.valueOf(port), "ca-standin.p12", "password", "keys/wikidcaclient.jks", "password");
		try {
			BufferedReader caOut = new BufferedReader(new InputStreamReader(caProc.getInputStream()));
			assertEquals("CA stand-in listening on port " + port, caOut.readLine());

			Process p = java(dir, cp + File.pathSeparator + keys, IssueCert.class.getName(),
					"-validity", "1", "-users", "10", "-csr", "server.csr", "-ca", "localhost:" + port);
			String out = new String(p.getInputStream().readAllBytes());
			// The output becomes the failure message if the exit code is not 1.
			assertEquals(1, p.waitFor(), out);
			assertFalse(Files.exists(dir.resolve("certificate.cer")));
			return out;
		} finally {
			caProc.destroy();
			caProc.waitFor();
		}
	}

	@Test
	public void reportsTheRefusalOfTheCA() throws Exception
	{
		String out = request("localhost");
		assertTrue(out.contains("System Message:\n\t" + CAStandIn.REFUSAL + "\n"), out);
	}

	/** A trusted certificate that names another host does not make a CA of the server at localhost. */
	@Test
	public void refusesACAWhoseCertificateNamesAnotherHost() throws Exception
	{
		String out = request("ca.elsewhere.example");
		assertTrue(out.contains("SSLPeerUnverifiedException"), out);
		assertFalse(out.contains(CAStandIn.REFUSAL), out);
	}
}
