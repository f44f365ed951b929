/*
 * Runs TimeCop the way its main() does, against the test database and TestEnv's directory server,
 * then checks the effects of its passes. Expired passcodes, key-exchange values and temporary
 * registration codes are deleted. tacacs.conf is rewritten with DES-crypted passcodes, and the AD
 * password of a user whose code expired no longer equals that code. Other tests call the private
 * doEnables by reflection, and show that a database error ends the loop while the IPC port 8391
 * still answers with status Stopped. main returns while its thread keeps running, so the tests
 * poll with waitFor and end with a STOP.
 */
package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.UnixCrypt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.ad.ADConnectionParameters;
import com.belnovia.ad.ActiveDirectoryConnection;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.server.ipc.wIPCClient;

/**
 * TimeCop as its main() runs it, with TestEnv's directory server standing in for Active Directory.
 */
public class TimeCopTest
{
	/**
	 * Runs once for the class. The TACACS secret and the directory server must exist before any
	 * domain is pointed at the directory.
	 */
	@BeforeAll
	public static void directory() throws Exception
	{
		TestEnv.tacacsSecret();
		TestEnv.directory();
	}

	@Test
	public void onePassExpiresWhatIsDueRewritesTacacsAndScramblesAd() throws Exception
	{
		// The user names derive from a fresh domain code, so rows from earlier runs never collide.
		String dc = TestEnv.newDomainCode(), current = "tc" + dc + "a", expired = "tc" + dc + "b";
		long domain = value("insert into full_domain(code) values (?) returning id_domain", dc);
		TestEnv.useDirectory(dc);
		long dmCurrent = user(domain, current), dmExpired = user(domain, expired);
		// Each table gets one row for the current user that is still valid and one row for the
		// expired user that is already past its time.
		TestEnv.execute("insert into curr_codes(code, expire, id_devicemap) values ('135791', now() + interval '10 minutes', ?)", dmCurrent);
		TestEnv.execute("insert into curr_codes(code, expire, id_devicemap) values ('246802', now() - interval '1 second', ?)", dmExpired);
		// The expired user's key-exchange row is two minutes old, past the one-minute limit that
		// TimeCop applies.
		TestEnv.execute("insert into key_exchange(update_key_val, deviceid, creation) values (1, ?, now()), (2, ?, now() - interval '2 minutes')", dmCurrent, dmExpired);
		TestEnv.execute("insert into tempregcodes(regcode, id_devicemap, expiration) values (?, ?, now() + interval '1 hour'), (?, ?, now() - interval '1 second')",
				"R" + dc, dmCurrent, "X" + dc, dmExpired);
		File tacacs = new File(TestEnv.BASEPATH + "private/tacacs.conf");
		// The file is deleted so that waitFor only sees a file this run wrote.
		tacacs.delete();

		// The AD password set to the passcode, by the call DeviceTransactionExec makes when it issues one.
		ADConnectionParameters adcp = new ADConnectionParameters("localhost:" + TestEnv.directory().getListenPort(), TestEnv.AD_BASE, "cn=admin," + TestEnv.AD_BASE, "adminpw", false);
		for (String[] u : new String[][] { { current, "135791" }, { expired, "246802" } }) {
			TestEnv.adUser(u[0]);
			ActiveDirectoryConnection adConn = new ActiveDirectoryConnection(adcp);
			// Sets each user's AD password to their passcode. The third argument is true only for
			// the current user, which is the reset case.
			adConn.updatePassword(u[0], u[1], u[0].equals(current));
			adConn.close();
			assertEquals(u[1], TestEnv.adPassword(u[0]));
		}
		// A reset (is_ad_reset) also makes the user change the password at the next logon.
		assertEquals("0", TestEnv.directory().getEntry("cn=" + current + ",ou=people," + TestEnv.AD_BASE).getAttributeValue("pwdLastSet"));
		assertEquals(null, TestEnv.directory().getEntry("cn=" + expired + ",ou=people," + TestEnv.AD_BASE).getAttributeValue("pwdLastSet"));

		TimeCop.main(new String[0]);
		// Waits until the file exists and the expired user's AD password has changed away from its
		// code.
		waitFor(() -> tacacs.exists() && !"246802".equals(TestEnv.adPassword(expired)));
		// The trailer line shows the file is complete before it is read.
		waitFor(() -> Files.readString(tacacs.toPath()).contains("#End of generated config file."));

		// Only the current row of each table is left.
		assertEquals(dmCurrent, value("select sum(id_devicemap) from curr_codes where id_devicemap in (?, ?)", dmCurrent, dmExpired));
		assertEquals(dmCurrent, value("select sum(deviceid) from key_exchange where deviceid in (?, ?)", dmCurrent, dmExpired));
		assertEquals(dmCurrent, value("select sum(id_devicemap) from tempregcodes where regcode in (?, ?)", "R" + dc, "X" + dc));

		String conf = Files.readString(tacacs.toPath());
		assertTrue(conf.contains("key = \"" + TestEnv.tacacsSecret() + "\""), conf);
		// Captures the DES hash on the login line inside the current user's block. The lazy group
		// skips any other tab-indented lines before it.
		Matcher m = Pattern.compile("user = " + current + " \\{ \n(?:\t.*\n)*?\tlogin = des (\\S+)\n").matcher(conf);
		assertTrue(m.find(), conf);
		// With the hash as its own salt, crypt reproduces the hash only for the passcode 135791.
		assertEquals(m.group(1), UnixCrypt.crypt("135791", m.group(1)));
		// The DES salt is the first two characters of the hash, and here it must come from the
		// user name.
		assertTrue(m.group(1).startsWith(current.substring(0, 2)));
		assertFalse(conf.contains("user = " + expired + " "), conf);

		assertEquals("135791", TestEnv.adPassword(current));

		// A code that expires after more passes than the driver takes to prepare the statements on
		// the server (where 'now' would stay fixed) is gone within a few seconds of its expiry.
		TestEnv.execute("insert into curr_codes(code, expire, id_devicemap) values ('975310', now() + interval '8 seconds', ?)", dmCurrent);
		// The sleep covers the 8 seconds to expiry plus 3 seconds for a pass to delete the code.
		Thread.sleep(11000);
		assertEquals(0, value("select count(*) from curr_codes where code='975310' and id_devicemap=?", dmCurrent));

		// The thread is found by name; get() throws if no such thread is running.
		Thread main = Thread.getAllStackTraces().keySet().stream().filter(t -> "TimeCop Main".equals(t.getName())).findFirst().get();
		assertEquals("Running", ipc("STATUS"));
		wIPCClient.ipcCommand(8391, "STOP", null);
		main.join(5000);
		assertFalse(main.isAlive());
		// After STOP the IPC port must no longer accept connections.
		assertFalse(tryConnect(8391));
	}

	@Test
	public void disabledUsersAndDevicesComeBackAfterReEnableHours() throws Exception
	{
		// reEnableHours is read by the constructor from parms1to1 (24 as shipped).
		new TimeCop();
		// reEnableHours is static, so the constructor's read is visible on the class.
		assertEquals(24, TimeCop.reEnableHours);
		long domain = value("insert into full_domain(code) values (?) returning id_domain", TestEnv.newDomainCode());
		long dmLong = user(domain, "longAgo"), dmRecent = user(domain, "recently");
		// One user and device were disabled 25 hours ago, past the 24-hour limit; the other 23
		// hours ago, before it.
		TestEnv.execute("update full_usermap set status=0, disable_date=now() - interval '25 hours' where id_devicemap=?", dmLong);
		TestEnv.execute("update full_devicemap set status=0, disable_date=now() - interval '25 hours' where id_devicemap=?", dmLong);
		TestEnv.execute("update full_usermap set status=0, disable_date=now() - interval '23 hours' where id_devicemap=?", dmRecent);
		TestEnv.execute("update full_devicemap set status=0, disable_date=now() - interval '23 hours' where id_devicemap=?", dmRecent);

		Method doEnables = TimeCop.class.getDeclaredMethod("doEnables", Connection.class);
		doEnables.setAccessible(true);
		Connection con = PooledConnectionManager.getConnection();
		try {
			// doEnables is static, hence the null receiver. The connection goes back to the pool
			// in finally even if the call throws.
			doEnables.invoke(null, con);
		} finally {
			PooledConnectionManager.closeConnection(con);
		}

		// A product of 1 needs both statuses back at 1. A sum of 0 needs both still at 0.
		assertEquals(1, value("select u.status * d.status from usermap u join devicemap d using (id_devicemap) where id_devicemap=?", dmLong));
		assertEquals(0, value("select u.status + d.status from usermap u join devicemap d using (id_devicemap) where id_devicemap=?", dmRecent));
	}

	@Test
	public void aDatabaseErrorThatEndsTheCleanUpIsToldByStatus() throws Exception
	{
		// a stop in another test leaves the flag down
		Field running = TimeCop.class.getDeclaredField("running");
		running.setAccessible(true);
		// The flag is raised so main's loop starts again.
		running.set(null, true);
		// Renaming the table makes TimeCop's next access to key_exchange fail.
		TestEnv.execute("alter table key_exchange rename to key_exchange_away");
		try {
			TimeCop.main(new String[0]);
			Thread.sleep(2000);
			// After the error the thread has ended, but the listener still answers, reporting
			// Stopped and acknowledging STOP.
			assertEquals("Stopped", ipc("STATUS"));
			assertEquals("TimeCop Stopping", ipc("STOP"));
		} finally {
			// The table name and the flag are restored even if an assertion fails, so later tests
			// see a normal database.
			TestEnv.execute("alter table key_exchange_away rename to key_exchange");
			running.set(null, true);
		}
		// Waits until the STOP has closed the port.
		waitFor(() -> !tryConnect(8391));
	}

	/** A registered user: device row, devicemap in the domain, usermap. @return id_devicemap */
	private static long user(long domain, String userid) throws Exception
	{
		// A fresh domain code is numeric and doubles as a unique device id.
		long deviceid = Long.parseLong(TestEnv.newDomainCode());
		// The device and its devicemap expire a day from now, so they stay current during the
		// test.
		TestEnv.execute("insert into full_devices(deviceid, init_expire) values (?, now() + interval '1 day')", deviceid);
		long dm = value("insert into full_devicemap(deviceid, domainid, init_expire) values (?, ?, now() + interval '1 day') returning id_devicemap", deviceid, domain);
		TestEnv.execute("insert into full_usermap(id_devicemap, userid) values (?, ?)", dm, userid);
		return dm;
	}

	/** @return the first column of the first row */
	private static long value(String sql, Object... params) throws Exception
	{
		// TestEnv.query returns the first column as a string; a null value makes parseLong throw.
		return Long.parseLong(TestEnv.query(sql, params));
	}

	private static String ipc(String command) throws Exception
	{
		try (Socket s = new Socket(InetAddress.getByName("localhost"), 8391)) {
			s.setSoTimeout(10000);
			// Sends one JSON line and reads one line back. The regex keeps only the value of the
			// data field; a reply without one is returned whole.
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
		// Polls up to 100 times, 100 ms apart (about 10 seconds), then asserts the condition once
		// more.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}
}
