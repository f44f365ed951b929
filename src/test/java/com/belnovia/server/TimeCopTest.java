package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.UnixCrypt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.ad.ADConnectionParameters;
import com.belnovia.ad.ActiveDirectoryConnection;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.server.ipc.wIPCClient;
import com.belnovia.tacacs.TacPlusWriter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

/**
 * TimeCop as its main() runs it, with an LDAP directory server standing in for Active Directory
 * (schema checks off, so the unicodePwd it is sent can be read back).
 */
public class TimeCopTest
{
	private static final String BASE = "dc=example,dc=test";
	private static InMemoryDirectoryServer ad;
	private static SSLContext defaultSsl;
	private static String secret = "tac" + TestEnv.newDomainCode();

	@BeforeAll
	public static void directory() throws Exception
	{
		TestEnv.database();
		// The tac_plus key: the network client of a host of type 3, read once per JVM.
		long nc = value("insert into full_network_client(name, secret) values ('tacplus', ?) returning id_nc", secret);
		long host = value("insert into host(name, type) values ('tacplus', 3) returning id_host");
		TestEnv.execute("insert into host_nc_map(host, nc) values (?, ?)", host, nc);
		// A passcode request of an earlier test in this JVM may have read it before this row existed.
		Field cached = TacPlusWriter.class.getDeclaredField("tacacsSecret");
		cached.setAccessible(true);
		cached.set(null, "UNSET");
		File ks = File.createTempFile("adcert", ".p12");
		ks.delete();
		ks.deleteOnExit();
		ManageCertificates.main(null, OutputStream.nullOutputStream(), System.err, "generate-self-signed-certificate", "--keystore", ks.getPath(), "--keystore-type", "PKCS12",
				"--keystore-password", "changeit", "--alias", "ad", "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost");
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		cfg.setSchema(null);
		cfg.addAdditionalBindCredentials("cn=admin," + BASE, "adminpw");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("localhost"), 0,
				new SSLUtil(new KeyStoreKeyManager(ks, "changeit".toCharArray(), "PKCS12", null), null).createSSLServerSocketFactory(), null));
		ad = new InMemoryDirectoryServer(cfg);
		ad.add("dn: " + BASE, "objectClass: domain", "dc: example");
		ad.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
		ad.startListening();
		// The JVM must trust the directory's certificate, as it must trust a real AD's.
		defaultSsl = SSLContext.getDefault();
		SSLContext.setDefault(new SSLUtil(new TrustStoreTrustManager(ks, "changeit".toCharArray(), "PKCS12", true)).createSSLContext());
	}

	@AfterAll
	public static void stopDirectory()
	{
		SSLContext.setDefault(defaultSsl);
		ad.shutDown(true);
	}

	@Test
	public void onePassExpiresWhatIsDueRewritesTacacsAndScramblesAd() throws Exception
	{
		String dc = TestEnv.newDomainCode(), current = "tc" + dc + "a", expired = "tc" + dc + "b";
		long domain = value("insert into full_domain(code, use_ad, ad_host, ad_basedn, ad_principal, ad_credentials) values (?,1,?,?,?,?) returning id_domain",
				dc, "localhost:" + ad.getListenPort(), BASE, "cn=admin," + BASE, "adminpw");
		long dmCurrent = user(domain, current), dmExpired = user(domain, expired);
		TestEnv.execute("insert into curr_codes(code, expire, id_devicemap) values ('135791', now() + interval '10 minutes', ?)", dmCurrent);
		TestEnv.execute("insert into curr_codes(code, expire, id_devicemap) values ('246802', now() - interval '1 second', ?)", dmExpired);
		TestEnv.execute("insert into key_exchange(update_key_val, deviceid, creation) values (1, ?, now()), (2, ?, now() - interval '2 minutes')", dmCurrent, dmExpired);
		TestEnv.execute("insert into tempregcodes(regcode, id_devicemap, expiration) values (?, ?, now() + interval '1 hour'), (?, ?, now() - interval '1 second')",
				"R" + dc, dmCurrent, "X" + dc, dmExpired);
		File tacacs = new File(TestEnv.BASEPATH + "private/tacacs.conf");
		tacacs.delete();

		// The AD password set to the passcode, by the call DeviceTransactionExec makes when it issues one.
		ADConnectionParameters adcp = new ADConnectionParameters("localhost:" + ad.getListenPort(), BASE, "cn=admin," + BASE, "adminpw", false);
		for (String[] u : new String[][] { { current, "135791" }, { expired, "246802" } }) {
			ad.add("dn: cn=" + u[0] + ",ou=people," + BASE, "objectClass: person", "cn: " + u[0], "sAMAccountName: " + u[0]);
			ActiveDirectoryConnection adConn = new ActiveDirectoryConnection(adcp);
			adConn.updatePassword(u[0], u[1], u[0].equals(current));
			adConn.close();
			assertEquals(u[1], adPassword(u[0]));
		}
		// A reset (is_ad_reset) also makes the user change the password at the next logon.
		assertEquals("0", ad.getEntry("cn=" + current + ",ou=people," + BASE).getAttributeValue("pwdLastSet"));
		assertEquals(null, ad.getEntry("cn=" + expired + ",ou=people," + BASE).getAttributeValue("pwdLastSet"));

		TimeCop.main(new String[0]);
		waitFor(() -> tacacs.exists() && !"246802".equals(adPassword(expired)));
		waitFor(() -> Files.readString(tacacs.toPath()).contains("#End of generated config file."));

		// Only the current row of each table is left.
		assertEquals(dmCurrent, value("select sum(id_devicemap) from curr_codes where id_devicemap in (?, ?)", dmCurrent, dmExpired));
		assertEquals(dmCurrent, value("select sum(deviceid) from key_exchange where deviceid in (?, ?)", dmCurrent, dmExpired));
		assertEquals(dmCurrent, value("select sum(id_devicemap) from tempregcodes where regcode in (?, ?)", "R" + dc, "X" + dc));

		String conf = Files.readString(tacacs.toPath());
		assertTrue(conf.contains("key = \"" + secret + "\""), conf);
		Matcher m = Pattern.compile("user = " + current + " \\{ \n(?:\t.*\n)*?\tlogin = des (\\S+)\n").matcher(conf);
		assertTrue(m.find(), conf);
		assertEquals(m.group(1), UnixCrypt.crypt("135791", m.group(1)));
		assertTrue(m.group(1).startsWith(current.substring(0, 2)));
		assertFalse(conf.contains("user = " + expired + " "), conf);

		assertEquals("135791", adPassword(current));

		Thread main = Thread.getAllStackTraces().keySet().stream().filter(t -> "TimeCop Main".equals(t.getName())).findFirst().get();
		assertEquals("Running", ipc("STATUS"));
		wIPCClient.ipcCommand(8391, "STOP", null);
		main.join(5000);
		assertFalse(main.isAlive());
		assertFalse(tryConnect(8391));
	}

	@Test
	public void disabledUsersAndDevicesComeBackAfterReEnableHours() throws Exception
	{
		// reEnableHours is read by the constructor from parms1to1 (24 as shipped).
		new TimeCop();
		assertEquals(24, TimeCop.reEnableHours);
		long domain = value("insert into full_domain(code) values (?) returning id_domain", TestEnv.newDomainCode());
		long dmLong = user(domain, "longAgo"), dmRecent = user(domain, "recently");
		TestEnv.execute("update full_usermap set status=0, disable_date=now() - interval '25 hours' where id_devicemap=?", dmLong);
		TestEnv.execute("update full_devicemap set status=0, disable_date=now() - interval '25 hours' where id_devicemap=?", dmLong);
		TestEnv.execute("update full_usermap set status=0, disable_date=now() - interval '23 hours' where id_devicemap=?", dmRecent);
		TestEnv.execute("update full_devicemap set status=0, disable_date=now() - interval '23 hours' where id_devicemap=?", dmRecent);

		Method doEnables = TimeCop.class.getDeclaredMethod("doEnables", Connection.class);
		doEnables.setAccessible(true);
		Connection con = PooledConnectionManager.getConnection();
		try {
			doEnables.invoke(null, con);
		} finally {
			PooledConnectionManager.closeConnection(con);
		}

		assertEquals(1, value("select u.status * d.status from usermap u join devicemap d using (id_devicemap) where id_devicemap=?", dmLong));
		assertEquals(0, value("select u.status + d.status from usermap u join devicemap d using (id_devicemap) where id_devicemap=?", dmRecent));
	}

	/** A registered user: device row, devicemap in the domain, usermap. @return id_devicemap */
	private static long user(long domain, String userid) throws Exception
	{
		long deviceid = Long.parseLong(TestEnv.newDomainCode());
		TestEnv.execute("insert into full_devices(deviceid, init_expire) values (?, now() + interval '1 day')", deviceid);
		long dm = value("insert into full_devicemap(deviceid, domainid, init_expire) values (?, ?, now() + interval '1 day') returning id_devicemap", deviceid, domain);
		TestEnv.execute("insert into full_usermap(id_devicemap, userid) values (?, ?)", dm, userid);
		return dm;
	}

	/** @return the first column of the first row */
	private static long value(String sql, Object... params) throws Exception
	{
		return Long.parseLong(TestEnv.query(sql, params));
	}

	/** @return the password the directory holds for the user, from its unicodePwd */
	private static String adPassword(String userid) throws Exception
	{
		byte[] pwd = ad.getEntry("cn=" + userid + ",ou=people," + BASE).getAttributeValueBytes("unicodePwd");
		String quoted = new String(pwd, StandardCharsets.UTF_16LE);
		assertTrue(quoted.startsWith("\"") && quoted.endsWith("\""), quoted);
		return quoted.substring(1, quoted.length() - 1);
	}

	private static String ipc(String command) throws Exception
	{
		try (Socket s = new Socket(InetAddress.getByName("localhost"), 8391)) {
			new PrintWriter(s.getOutputStream(), true).println("{\"command\":\"" + command + "\"}");
			String reply = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			return reply.replaceAll(".*\"data\":\"([^\"]*)\".*", "$1");
		}
	}

	private static boolean tryConnect(int port)
	{
		try (Socket s = new Socket(InetAddress.getByName("localhost"), port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}
}
