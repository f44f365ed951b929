/*
 * Loads the properties file once in readConfig and applies it to the server in a fixed order:
 * ports, then each NAS with its secret, then the two logs, which are opened before they are handed
 * over. The loaded Properties stay available to other readers through getProperties.
 */
package com.belnovia.radius.authserver;

import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.NAS;
import com.theorem.radserver3.RADIUSServer;
import com.belnovia.radius.log.DBDbgLogImpl;
import com.belnovia.radius.log.DBSvrLogImpl;
import com.belnovia.radius.log.PlainSvrLogImpl;
import com.belnovia.util.stringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the RADIUS server's properties file and sets the server up from it:
 * <ul>
 * <li>auth_port, acct_port: the UDP ports (1812 and 1813 when absent);</li>
 * <li>totalNas and NAS1..NASn, each "nasName=/ip,nasdomain=code,nassecret=secret": the NAS table
 * with the shared secrets (nasName and nasdomain are also read by AuthServer);</li>
 * <li>serverLogFile: the server log file (PlainSvrLogImpl, "false" for none); without it the
 * server log goes to log4j (DBSvrLogImpl);</li>
 * <li>debugLog: "false" turns the debug log (DBDbgLogImpl, log4j) off.</li>
 * </ul>
 */
public class AuthServerConfigurator {
	private static final Logger log = LogManager.getLogger();

	private final RADIUSServer rs;
	private final String path;
	private final Properties p = new Properties();

	public AuthServerConfigurator(RADIUSServer rs, String path) {
		this.rs = rs;
		this.path = path;
	}

	public void readConfig() throws IOException {
		try (FileInputStream in = new FileInputStream(path)) {
			p.load(in);
		}
		log.info("RADIUS settings read from " + path);

		String port = p.getProperty("auth_port");
		if (port != null)
			rs.setAuthPort(Integer.parseInt(port.trim()));
		port = p.getProperty("acct_port");
		if (port != null)
			rs.setAcctPort(Integer.parseInt(port.trim()));

		int totalNas = 0;
		try {
			// An unparsable count leaves totalNas at 0, so no NAS is added.
			totalNas = Integer.parseInt(p.getProperty("totalNas", "0").trim());
		} catch (NumberFormatException e) {
			log.error("totalNas is not a number.");
		}
		for (int c = 1; c <= totalNas; c++) {
			Hashtable<String, String> nasEntry = stringUtils.toHash(p.getProperty("NAS" + c));
			String name = nasEntry.get("nasName");
			String secret = nasEntry.get("nassecret");
			if (name == null || secret == null) {
				log.error("NAS" + c + " has no nasName or nassecret.");
				continue;
			}
			InetAddress addr = InetAddress.getByName(name.substring(name.lastIndexOf('/') + 1));
			rs.addNAS(new NAS(addr, name, secret));
		}

		String file = p.getProperty("serverLogFile");
		LogImpl svr = file == null ? new DBSvrLogImpl() : new PlainSvrLogImpl(file.trim());
		LogImpl dbg = new DBDbgLogImpl(p.getProperty("debugLog", "true").trim());
		// Both logs are opened before setLogs, so the server receives them ready for writing.
		svr.open();
		dbg.open();
		rs.setLogs(svr, dbg);
	}

	public Properties getProperties() {
		return p;
	}
}
