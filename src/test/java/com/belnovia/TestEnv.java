package com.belnovia;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import com.belnovia.db.PooledConnectionManager;

/**
 * What the tests share: the machine prepared as the README's setup step prepares it, and rows
 * seeded in the database.
 */
public class TestEnv
{
	public static final String BASEPATH = "/opt/WiKID/";
	/** Where the tests reach the web application: the context and port the code names. */
	public static final String WEBAPP = "http://localhost/wikid";
	private static boolean databaseReady = false;
	private static Tomcat tomcat;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Runs src/main/scripts/setup.sh --fresh once per test run: folders, settings, a new database
	 * with the shipped schema. Call it before anything opens a database connection.
	 */
	public static synchronized void database() throws Exception
	{
		if (databaseReady)
			return;
		Process p = new ProcessBuilder("bash", new File("src/main/scripts/setup.sh").getAbsolutePath(), "--fresh")
				.inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("setup.sh failed");
		databaseReady = true;
	}

	/**
	 * Deploys src/main/webapp (its WEB-INF/web.xml) at /wikid on port 80 in an embedded Tomcat, once
	 * per test run; the classes come from the test class path.
	 */
	public static synchronized void webapp() throws Exception
	{
		if (tomcat != null)
			return;
		database();
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(80);
		tomcat.getConnector();
		Context ctx = tomcat.addWebapp("/wikid", new File("src/main/webapp").getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanManifest(false);
		tomcat.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
			} catch (Exception e) {
			}
		}));
	}

	/** @return a 12-digit domain code that no other test uses */
	public static String newDomainCode()
	{
		return String.format("%012d", (random.nextLong() & Long.MAX_VALUE) % 1000000000000L);
	}

	/** Runs one statement with the given parameters on a pooled connection. */
	public static int execute(String sql, Object... params) throws Exception
	{
		Connection con = PooledConnectionManager.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}
}
