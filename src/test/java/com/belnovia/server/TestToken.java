package com.belnovia.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import com.belnovia.TestEnv;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wJceEncKeysFactory;
import com.belnovia.crypto.wNtruEncKeysFactory;
import com.belnovia.util.AESBlockCrypt;
import com.belnovia.util.wUtil;

/**
 * A token as the servlets expect one: its key pair (NTRU, or RSA with CT=1), its AES seed, and
 * the framing of requests and replies. Each step takes the servlet, so one token serves every
 * protocol generation.
 */
public class TestToken
{
	/** A User-Agent of a handset token, which every domain's default mask (2032) takes. */
	public static final String HANDSET = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
	/**
	 * One HTTP client and one random source serve every token.
	 */
	private static final HttpClient http = HttpClient.newHttpClient();
	private static final SecureRandom random = new SecureRandom();

	public final String domain;
	/** "1" = RSA, null = NTRU (the parameter is then left out). */
	public final String ct;
	public final wEncKeysFactory factory;
	public final wEncKeys keys;
	/**
	 * Filled once in the constructor and never changed afterwards. sealPin hands it to the server
	 * and open decrypts with it, so both sides share it for the token's whole life.
	 */
	public final byte[] seed = new byte[16];
	/**
	 * Public and mutable, so a test can pose as another kind of client before posting.
	 */
	public String userAgent = HANDSET;
	/** Set by register: the device ID and the domain public key the server sent. */
	public long deviceID;
	public byte[] domPub;
	/** The HTTP status of the last request. */
	public int status;

	/** @param oaep the RSA padding of the generations 42AES, 32AES, 6AES */
	public TestToken(String domain, boolean rsa, boolean oaep) throws Exception
	{
		this.domain = domain;
		this.ct = rsa ? "1" : null;
		factory = rsa ? new wJceEncKeysFactory("RSA", oaep ? "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING" : "RSA/ECB/PKCS1PADDING", 1024)
				: new wNtruEncKeysFactory();
		keys = factory.generatePair();
		random.nextBytes(seed);
	}

	/**
	 * Seeds a domain with an NTRU key pair (domain table) and an RSA one (domain_keys, crypto
	 * type 1), as the administration pages would; other columns take their defaults.
	 */
	public static void seedDomain(String code, String name) throws Exception
	{
		wEncKeys ntru = new wNtruEncKeysFactory().generatePair();
		wEncKeys rsa = new wJceEncKeysFactory("RSA", "RSA/ECB/PKCS1PADDING", 1024).generatePair();
		// The NTRU pair lives in full_domain itself; ddname is set to the name.
		TestEnv.execute("INSERT INTO full_domain (code, name, ddname, publickey, privatekey) VALUES (?, ?, ?, ?, ?)",
				code, name, name, ntru.exportPubKey(), ntru.exportPrivKey());
		// The INSERT ... SELECT looks up id_domain by code, so it must run after the full_domain
		// insert; an unknown code inserts no row.
		TestEnv.execute("INSERT INTO domain_keys (id_domain, id_cryptotype, dompublickey, domprivatekey) "
				+ "SELECT id_domain, 1, ?, ? FROM full_domain WHERE code = ?", rsa.exportPubKey(), rsa.exportPrivKey(), code);
	}

	/**
	 * Posts to a servlet with S, CT and, once registered, D added to the query; the data goes in
	 * the body, or Base64 in the Payload header (inHeader; null data leaves the header out).
	 * @return the reply body, or the decoded Payload header
	 */
	public byte[] post(String servlet, String query, byte[] data, boolean inHeader) throws Exception
	{
		// For example, domain "123" with CT "1", deviceID 0 and query "a=0" gives
		// "S=123&CT=1&a=0". After registration "&D=<id>" follows CT. An empty query adds no
		// trailing "&".
		String q = "S=" + domain + (ct == null ? "" : "&CT=" + ct) + (deviceID == 0 ? "" : "&D=" + deviceID) + (query.isEmpty() ? "" : "&" + query);
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(TestEnv.WEBAPP + "/" + servlet + "?" + q)).header("User-Agent", userAgent);
		// With inHeader the Payload header carries the data and the body stays empty. Null data
		// sends neither.
		if (inHeader && data != null)
			b.header("Payload", Base64.getEncoder().encodeToString(data));
		b.POST(inHeader || data == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(data));
		HttpResponse<byte[]> r = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
		// The status is kept before the reply is parsed, so a test can read it for any reply.
		status = r.statusCode();
		if (!inHeader)
			return r.body();
		// A missing Payload header decodes as an empty array. Every "@" is removed before Base64
		// decoding.
		return Base64.getDecoder().decode(r.headers().firstValue("Payload").orElse("").replace("@", ""));
	}

	/** Registration phase 1 (a=0): sends the token's public key (and 16 more bytes with AES). */
	public byte[] sendKey(String servlet, boolean aes, boolean inHeader) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(keys.exportPubKey());
		// With AES, 16 zero bytes follow the public key.
		if (aes)
			body.write(new byte[16]);
		return post(servlet, "a=0", body.toByteArray(), inHeader);
	}

	/**
	 * Reads the reply of phase 1: sets deviceID and domPub.
	 * @return ddname, minPIN, valid, deviceID, registered URL, as sent
	 */
	public String[] readConfig(byte[] reply) throws Exception
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
		// The reply holds an int length and the sealed configuration, then an int length and the
		// domain public key. readNBytes returns fewer bytes if the reply is short.
		byte[] sealed = in.readNBytes(in.readInt());
		domPub = in.readNBytes(in.readInt());
		// Only the token's private key can open the configuration.
		DataInputStream conf = new DataInputStream(new ByteArrayInputStream(keys.unpackagePayload(sealed)));
		// Read order: UTF ddname, int minPIN, int valid, UTF deviceID, UTF URL. The two ints
		// become decimal strings.
		String[] c = { conf.readUTF(), "" + conf.readInt(), "" + conf.readInt(), conf.readUTF(), conf.readUTF() };
		// The fourth field must be a decimal number, otherwise parseLong throws. From now on post
		// adds D.
		deviceID = Long.parseLong(c[3]);
		return c;
	}

	/** @return PIN [, seed] as the domain key seals them: phase 2 and passcode requests */
	public byte[] sealPin(String pin, boolean aes) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeUTF(pin);
		if (aes) {
			// The seed is written length-prefixed, as an int 16 followed by the 16 bytes, after
			// the UTF PIN.
			out.writeInt(seed.length);
			out.write(seed);
		}
		return toDomain(b.toByteArray());
	}

	/** @return the data sealed with the domain public key of phase 1 */
	public byte[] toDomain(byte[] data) throws Exception
	{
		// The domain key object is created afresh on each call from domPub, which must be set
		// first.
		return factory.create(domPub, null).packagePayload(data);
	}

	/**
	 * Opens a reply sealed for the token: the AES layer with the seed (GCM or ECB) if aes, then
	 * the token's key.
	 */
	public DataInputStream open(byte[] reply, boolean aes, boolean gcm) throws Exception
	{
		if (aes)
			reply = gcm ? AESBlockCrypt.AES6Decrypt(seed, reply) : AESBlockCrypt.AESDecrypt(seed, reply);
		return new DataInputStream(new ByteArrayInputStream(keys.unpackagePayload(reply)));
	}

	/**
	 * The registration code the token shows its user for the number phase 2 sends: base 62 of 1
	 * plus the sixth powers of the bytes of SHA-1 over the number and the domain public key.
	 */
	public String regCode(String number) throws Exception
	{
		// The digest covers the bytes of number and then domPub; digest(domPub) adds domPub before
		// finishing. getBytes uses the platform default charset.
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(number.getBytes());
		long total = 1;
		// The even power makes every term non-negative: byte -3 gives 729 and byte 2 gives 64.
		// Even 20 bytes of -128 give 20 × 4398046511104, which still fits in a long. The sum
		// starts at 1.
		for (byte x : md.digest(domPub))
			total += (long) Math.pow(x, 6);
		return wUtil.b62(total);
	}
}
