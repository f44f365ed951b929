/*
 * Starts the central logger as a separate JVM with the run log configuration, waits until it
 * answers STATUS over IPC on port 8392, and stops it with STOP once all tests are done. Rows are
 * read through fresh LogPoolManager connections. lastEventId marks the newest LOGGING_EVENT row
 * and messagesAfter returns only rows written after that mark, so each check sees just its own
 * messages whatever else was logged. The tests also cover LogMover carrying legacy rows and their
 * trace lines over, and the logger levels that LogUtil saves, restores, adds and imports in this
 * JVM.
 */
package com.belnovia.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.db.LogPoolManager;
import com.belnovia.server.ipc.wIPCClient;

/**
 * CentralLogger runs as the README starts it, in its own process with the shipped log
 * configuration, for all the tests here; the log database is its Derby server.
 */
public class CentralLoggerTest
{
	private static final Logger log = LogManager.getLogger();
	/**
	 * Taken when the class loads, before the daemon is started, so the startup query with
	 * TIMESTAMP >= started matches only the message of this run and not one left by an earlier run
	 * in the same database.
	 */
	private static final long started = System.currentTimeMillis();
	private static Process daemon;

	@BeforeAll
	public static void start() throws Exception
	{
		TestEnv.database();
		// Uses the same java binary and class path as the test JVM; stderr is merged into stdout
		// and both go to target/CentralLogger.out for inspection.
		daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dlog4j2.configurationFile=" + LogUtil.LOG4J_RUN_CONFIG, "-Dderby.system.home=" + TestEnv.BASEPATH + "log",
				CentralLogger.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/CentralLogger.out")).start();
		// Polls at most 120 times with 500 ms pauses, about 60 seconds in all; if the daemon never
		// answers, setup does not fail here and the tests fail later on their own checks.
		for (int i = 0; i < 120 && !ipc("STATUS", null); i++)
			Thread.sleep(500);
	}

	@AfterAll
	public static void stop() throws Exception
	{
		try {
			// The result of STOP is ignored; the exit within 30 seconds is asserted instead, and
			// destroyForcibly in finally ends the process even when STOP was not delivered or the
			// assertion fails.
			ipc("STOP", null);
			assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
		} finally {
			daemon.destroyForcibly();
		}
	}

	/**
	 * True whenever the command reached the daemon without an IOException; the reply itself is
	 * never inspected.
	 */
	private static boolean ipc(String command, String data)
	{
		try {
			wIPCClient.ipcCommand(8392, command, data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** @return the first column of every row, as strings */
	private static List<String> column(Connection con, String sql, Object... params) throws Exception
	{
		// The connection passed in is closed in finally, so every caller hands over a fresh
		// LogPoolManager connection and must not use it afterwards.
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			List<String> values = new ArrayList<String>();
			while (rs.next())
				values.add(rs.getString(1));
			return values;
		} finally {
			con.close();
		}
	}

	private static long lastEventId() throws Exception
	{
		String id = column(LogPoolManager.getConnection(), "SELECT MAX(EVENT_ID) FROM LOGGING_EVENT").get(0);
		// MAX over an empty table still returns one row, holding NULL; this maps it to 0, so
		// messagesAfter(0) returns every row.
		return id == null ? 0 : Long.parseLong(id);
	}

	private static List<String> messagesAfter(long eventId) throws Exception
	{
		return column(LogPoolManager.getConnection(),
				"SELECT RENDERED_MESSAGE FROM LOGGING_EVENT WHERE EVENT_ID > ? ORDER BY EVENT_ID", eventId);
	}

	@Test
	public void daemonLogsIntoDerbyAndTakesLevelsOverIpc() throws Exception
	{
		assertEquals(List.of("com.belnovia.log.CentralLogger"), column(LogPoolManager.getConnection(),
				"SELECT LOGGER_NAME FROM LOGGING_EVENT WHERE RENDERED_MESSAGE LIKE 'Logging system started%' AND TIMESTAMP >= ?", started));

		long mark = lastEventId();
		// With com.belnovia set to OFF, neither this RELOAD nor the STATUS after it writes a row.
		// The RELOAD without data restores the file's levels, so exactly two messages are
		// expected: the file reload and the second "Status".
		assertTrue(ipc("RELOAD", "{\"com.belnovia\":\"OFF\"}"));
		assertTrue(ipc("STATUS", null));
		assertTrue(ipc("RELOAD", null)); // back to the levels of the file
		assertTrue(ipc("STATUS", null));
		assertEquals(List.of("Log configuration reloaded from file.", "Status"), messagesAfter(mark));
	}

	@Test
	public void logMoverMovesLegacyRowsWithTheirTrace() throws Exception
	{
		// nanoTime makes the message unique, so the lookups by message below find only the rows of
		// this run.
		String message = "legacy row " + System.nanoTime();
		// The legacy rows are written through TestEnv and the moved rows are read through
		// LogPoolManager; the check at the end shows that the source rows are gone after the move.
		TestEnv.execute("INSERT INTO logging_event (sequence_number, timestamp, rendered_message, logger_name, level_string) "
				+ "VALUES (7, 1000, ?, 'legacy.Logger', 'ERROR')", message);
		int id = Integer.parseInt(TestEnv.query("SELECT event_id FROM logging_event WHERE rendered_message = ?", message));
		// Two trace lines with indexes 0 and 1 for the same event; the expected THROWABLE is their
		// concatenation in index order, with no separator between them.
		TestEnv.execute("INSERT INTO logging_event_exception VALUES (?, 0, 'java.lang.Exception: boom'), "
				+ "(?, 1, '\tat legacy.Logger.run(Logger.java:1)')", id, id);
		TestEnv.execute("INSERT INTO logging_event (sequence_number, timestamp, rendered_message, logger_name, level_string) "
				+ "VALUES (8, 1000, ?, 'legacy.Logger', 'ERROR')", message + " long");
		// A single trace line of 33000 characters; the assertion below expects a THROWABLE length
		// of 32000, so the moved text is cut to 32000 characters.
		TestEnv.execute("INSERT INTO logging_event_exception SELECT event_id, 0, repeat('x', 33000) FROM logging_event WHERE rendered_message = ?",
				message + " long");

		LogMover.main(new String[0]);

		assertEquals(List.of("java.lang.Exception: boom\tat legacy.Logger.run(Logger.java:1)"), column(LogPoolManager.getConnection(),
				"SELECT THROWABLE FROM LOGGING_EVENT WHERE RENDERED_MESSAGE = ?", message));
		assertEquals(List.of("32000"), column(LogPoolManager.getConnection(),
				"SELECT LENGTH(THROWABLE) FROM LOGGING_EVENT WHERE RENDERED_MESSAGE = ?", message + " long"));
		// Sums the remaining event rows and trace lines for the first id; 0 means both went from
		// the source tables.
		assertEquals("0", TestEnv.query(
				"SELECT (SELECT count(*) FROM logging_event WHERE event_id = ?) + (SELECT count(*) FROM logging_event_exception WHERE event_id = ?)", id, id));
	}

	@Test
	public void savedAddedAndImportedLevelsTakeEffect() throws Exception
	{
		// getContext(false) gives this JVM's context. Its config location is pointed at the run
		// configuration so that saveCurrent and loadStartup act on that file, and it is set back
		// in finally.
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		URI before = ctx.getConfigLocation();
		ctx.setConfigLocation(new File(LogUtil.LOG4J_RUN_CONFIG).toURI());
		try {
			// Saves WARN, then changes to INFO; after loadStartup the saved WARN applies again. So
			// the info line is dropped and only the warn of the child logger, which inherits
			// com.belnovia, reaches the table.
			LogUtil.updateCurrentLoggers(Map.of("com.belnovia", "WARN"));
			assertTrue(LogUtil.saveCurrent());
			LogUtil.updateCurrentLoggers(Map.of("com.belnovia", "INFO"));
			assertTrue(LogUtil.loadStartup());

			long mark = lastEventId();
			log.info("below the restored level");
			LogManager.getLogger("com.belnovia.log.Restored").warn("restored logger writes");
			assertEquals(List.of("restored logger writes"), messagesAfter(mark));

			mark = lastEventId();
			Logger runtime = LogManager.getLogger("com.belnovia.log.Runtime");
			// The logger was obtained before addLogger, so the new DEBUG level must also reach
			// existing loggers. The import then raises it to ERROR, and the warn that follows is
			// dropped.
			LogUtil.addLogger("com.belnovia.log.Runtime", "DEBUG");
			runtime.debug("added logger writes");
			LogUtil.importLoggerConfig(Map.of("com.belnovia.log.Runtime", "ERROR"));
			runtime.warn("below the imported level");
			assertEquals(List.of("added logger writes"), messagesAfter(mark));
		} finally {
			// Copies the shipped log4j2.xml back over the run configuration that saveCurrent
			// overwrote, so later tests and the daemon again see the file's own levels.
			Files.copy(Paths.get("src/main/resources/etc/log4j2.xml"), Paths.get(LogUtil.LOG4J_RUN_CONFIG), StandardCopyOption.REPLACE_EXISTING);
			new File(LogUtil.LOG4J_BACKUP_CONFIG).delete();
			ctx.setConfigLocation(before);
		}
	}
}
