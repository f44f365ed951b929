/*
 * Holds the database, port, file and NAS settings that start-up passes in through the setters and
 * addNas, then creates one access object per call to getAccessImpl. Only a WikidAccess4 instance
 * receives these settings: every NAS entry and, for a NAS loaded from the database, that NAS's own
 * domain. Any other class gets only the logs. The settings must be in place before the first
 * request, because each instance receives them when it is created.
 */
package com.belnovia.radius.access;

import com.theorem.radserver3.AccessImpl;
import com.theorem.radserver3.AccessImplFactory;
import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.NAS;
import com.belnovia.radius.nas.WikidNAS;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The access factory: a fresh instance of the configured access class for every request, so no
 * per-request state is shared. The settings read at start are handed to each instance, then the
 * logs.
 */
public class MakeAccess implements AccessImplFactory {
	private static final Logger log = LogManager.getLogger();

	private final String className;
	private String fileName;
	private String databaseURL;
	private String databaseUser;
	private String databasePassword;
	private String databaseDriver;
	private int port;
	/**
	 * Maps each NAS key, always starting with "/", to its domain code; adding the same NAS twice
	 * keeps the last domain.
	 */
	private final Properties nasTable = new Properties();

	public MakeAccess(String className) {
		this.className = className;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setDatabaseURL(String databaseURL) {
		this.databaseURL = databaseURL;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setDatabasePassword(String databasePassword) {
		this.databasePassword = databasePassword;
	}

	public void setDatabaseUser(String databaseUser) {
		this.databaseUser = databaseUser;
	}

	public void setDatabaseDriver(String databaseDriver) {
		this.databaseDriver = databaseDriver;
	}

	/**
	 * NAS entries are keyed as the access class looks them up: "/" and the address, so "/10.1.1.1"
	 * and "10.1.1.1" name the same NAS. An entry without name or domain is skipped.
	 */
	public void addNas(String nasName, String domain) {
		if (nasName == null || domain == null) {
			log.error("NAS entry " + nasName + " skipped: name or domain missing.");
			return;
		}
		nasTable.setProperty(nasName.startsWith("/") ? nasName : "/" + nasName, domain);
	}

	/**
	 * A NAS found in the database (a WikidNAS) brings its domain along, so it is known to the
	 * instance as the NAS entries of the properties file are.
	 */
	public AccessImpl getAccessImpl(NAS nas, LogImpl svrLog, LogImpl dbgLog) {
		AccessImpl impl;
		try {
			// The class is looked up by name on every call. A missing class, or one without an
			// accessible no-argument constructor, ends in a RuntimeException with the cause
			// attached.
			impl = (AccessImpl) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Can't create access class " + className, e);
		}
		if (impl instanceof WikidAccess4) {
			WikidAccess4 w = (WikidAccess4) impl;
			w.setDataBaseURL(databaseURL);
			w.setPort(port);
			w.setFileName(fileName);
			w.setDatabasePassword(databasePassword);
			for (String name : nasTable.stringPropertyNames())
				w.addNas(name, nasTable.getProperty(name));
			// Added after the table entries, under the same "/" key form as they use.
			if (nas instanceof WikidNAS)
				w.addNas("/" + nas.getAddress().getHostAddress(), ((WikidNAS) nas).getDomain());
		}
		impl.logs(svrLog, dbgLog);
		return impl;
	}
}
