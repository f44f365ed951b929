/*
 * Runs the three command-line tools against the test database and the files under
 * TestEnv.BASEPATH, and each test puts back what it changes. The Archiver tests insert rows dated
 * 1971 that carry a unique marker, then check the zip of three log dumps and that the rows were
 * deleted; the failure cases check the return value and the dump files in /tmp. The password test
 * compares hashes inside SQL. The trust test builds a key store with keytool and compares
 * certificates.
 */
package com.belnovia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;

/** The command-line tools: Archiver, AdminPasswordUpdate and ApiTrustUpdater. */
public class AdminToolsTest
{
	@BeforeAll
	public static void install() throws Exception
	{
		// Runs once before every test, because each test reads or writes the database through
		// TestEnv.
		TestEnv.database();
	}

	@Test
	public void archiverZipsAndDeletesRowsBeforeTheDate() throws Exception
	{
		// nanoTime makes the marker unique, so rows or dumps left by earlier runs can neither
		// satisfy contains nor spoil the count.
		String marker = "archived " + System.nanoTime();
		TestEnv.execute("INSERT INTO access (username, timestamp) VALUES (?, '1971-01-01 10:00')", marker);
		TestEnv.execute("INSERT INTO le (data, ts) VALUES (?, '1971-01-01 10:00')", marker);
		TestEnv.execute("INSERT INTO tomcat_log (message, ts) VALUES (?, '1971-01-01 10:00')", marker);
		// The zip is named after the cutoff date given to Archiver; the rows dated 1971-01-01 lie
		// before 1971-01-02, so they must be archived.
		File zip = new File(TestEnv.BASEPATH + "log/ARCHIVE/WiKID-Log-Archive-1971-01-02.zip");

		Archiver.main(new String[] { "1971-01-02" });

		try (ZipFile z = new ZipFile(zip)) {
			// Each of the three entries must contain the marker; because the marker is in all
			// three tables, this does not pin which table ends up in which entry.
			for (String part : new String[] { "HTTP", "APP", "APPSRVR" })
				assertTrue(new String(z.getInputStream(z.getEntry("WiKID-Archive-" + part + "-1971-01-02.log")).readAllBytes())
						.contains(marker), part);
		} finally {
			// Removed even when an assertion fails, so a later run starts without this archive.
			zip.delete();
		}
		// Adds the three counts so that one query proves all marked rows are gone; TestEnv.query
		// returns text, hence "0".
		assertEquals("0", TestEnv.query("SELECT (SELECT count(*) FROM access WHERE username = ?) + (SELECT count(*) FROM le WHERE data = ?)"
				+ " + (SELECT count(*) FROM tomcat_log WHERE message = ?)", marker, marker, marker));
	}

	@Test
	public void archiverRefusesABadDate() throws Exception
	{
		// archive() reports a date it cannot parse by returning false rather than throwing, and it
		// must then write no zip named after the text.
		assertFalse(new Archiver(new String[] { "not-a-date" }).archive());
		assertFalse(new File(TestEnv.BASEPATH + "log/ARCHIVE/WiKID-Log-Archive-not-a-date.zip").exists());
		// Removes an HTTP dump for the bad date in case the run left one in /tmp.
		new File("/tmp/WiKID-Archive-HTTP-not-a-date.log").delete();
	}

	@Test
	public void archiverKeepsTheDumpWhenTheZipCannotBeWritten() throws Exception
	{
		String marker = "kept " + System.nanoTime();
		TestEnv.execute("INSERT INTO access (username, timestamp) VALUES (?, '1971-01-01 10:00')", marker);
		// Uses a date of its own so its zip and dumps cannot collide with the first Archiver test.
		File zip = new File(TestEnv.BASEPATH + "log/ARCHIVE/WiKID-Log-Archive-1971-01-03.zip");
		File dump = new File("/tmp/WiKID-Archive-HTTP-1971-01-03.log");
		zip.mkdirs(); // a folder where the zip goes: writing it fails
		try {
			assertFalse(new Archiver(new String[] { "1971-01-03" }).archive());
			// When the zip cannot be written, archive() must return false and leave the HTTP dump,
			// with the marker, in /tmp.
			assertTrue(Files.readString(dump.toPath()).contains(marker));
		} finally {
			// The folder made by mkdirs is empty, so File.delete can remove it.
			zip.delete();
			// Deletes every dump for that date, whichever parts were written before the failure.
			for (File f : new File("/tmp").listFiles((d, n) -> n.startsWith("WiKID-Archive-") && n.endsWith("-1971-01-03.log")))
				f.delete();
		}
	}

	@Test
	public void archiverWithoutADateShowsItsUsage() throws Exception
	{
		// A child JVM on the same class path gives an exit status the test can read; stderr is
		// merged into stdout, so the usage text is caught whichever stream it goes to.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Archiver.class.getName()).redirectErrorStream(true).start();
		// Reads all the output before waitFor, so the child cannot block on a full pipe.
		String printed = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(printed.startsWith("Usage: Archiver"), printed);
	}

	@Test
	public void adminPasswordIsStoredAsMd5Hex() throws Exception
	{
		// Kept so the finally block can restore the admin's hash whatever happens.
		String before = TestEnv.query("SELECT password FROM tomcat_users WHERE username = 'WiKIDAdmin'");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			AdminPasswordUpdate.main(new String[] { "n3w-Admin-pw" });
			// The comparison runs in the database, and the boolean true comes back as the text
			// "t".
			assertEquals("t", TestEnv.query("SELECT password = md5(?) FROM tomcat_users WHERE username = 'WiKIDAdmin'", "n3w-Admin-pw"));

			System.setOut(new PrintStream(printed));
			// With no argument the tool makes a 10-character password and prints it; System.out is
			// swapped to catch it.
			AdminPasswordUpdate.main(new String[0]); // generates one and prints it
			System.setOut(out);
			String generated = printed.toString().trim();
			assertEquals(10, generated.length());
			assertEquals("t", TestEnv.query("SELECT password = md5(?) FROM tomcat_users WHERE username = 'WiKIDAdmin'", generated));
		} finally {
			// Restores System.out again in case an assertion failed while it was swapped.
			System.setOut(out);
			TestEnv.execute("UPDATE tomcat_users SET password = ? WHERE username = 'WiKIDAdmin'", before);
		}
	}

	@Test
	public void trustStoreGainsTheIntermediateCaCertificate() throws Exception
	{
		File keys = new File(TestEnv.BASEPATH + "private/intCAKeys.p12");
		File trust = new File(TestEnv.BASEPATH + "private/wClientTruststore");
		// Saves any existing files, or null when one is absent, so the finally block can write
		// them back.
		byte[] keysFound = keys.exists() ? Files.readAllBytes(keys.toPath()) : null;
		byte[] trustFound = trust.exists() ? Files.readAllBytes(trust.toPath()) : null;
		try {
			keys.delete();
			trust.delete();
			ApiTrustUpdater.main(new String[] { "ca-pass", "trust-pass" }); // no key file: nothing written
			assertFalse(trust.exists());

			// keytool makes a PKCS12 store holding a self-signed RSA key pair under alias intca,
			// protected by "ca-pass", the tool's first argument.
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "intca",
					"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test Intermediate CA", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", keys.getPath(), "-storepass", "ca-pass").inheritIO().start();
			assertEquals(0, keytool.waitFor());

			ApiTrustUpdater.main(new String[] { "ca-pass", "trust-pass" });

			KeyStore ca = KeyStore.getInstance("PKCS12");
			ca.load(new FileInputStream(keys), "ca-pass".toCharArray());
			KeyStore trustStore = KeyStore.getInstance("JKS");
			trustStore.load(new FileInputStream(trust), "trust-pass".toCharArray());
			// The tool must copy the certificate under intca into a JKS store at
			// wClientTruststore, protected by its second argument, under alias localca.
			assertEquals(ca.getCertificate("intca"), trustStore.getCertificate("localca"));
		} finally {
			// Deletes what the test made first, then writes back only the files that existed
			// before.
			keys.delete();
			trust.delete();
			if (keysFound != null)
				Files.write(keys.toPath(), keysFound);
			if (trustFound != null)
				Files.write(trust.toPath(), trustFound);
		}
	}
}
