/*
 * Starts a RADIUS authentication and accounting server and lets it be stopped or queried through
 * an IPC listener. Construction starts the IPC listener on its own thread. Then go builds the
 * RADIUSServer, starts SNMP, runs configure to read the properties file and pick an access
 * implementation, applies database-held proxy and separator settings, starts the listeners and
 * sets packet limits. The static STATUS string records startup progress for the IPC status
 * callback. The stop callback clears the static RUNNING flag, which ends the polling loop in
 * waitForServer.
 */
package com.belnovia.radius.authserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.theorem.radserver3.RADIUSServer;
import com.theorem.radserver3.RADIUSServerException;
import com.belnovia.biz.licence.acm.AccessControlManagerFactory;
import com.belnovia.log.LogUtil;
import com.belnovia.radius.access.MakeAccess;
import com.belnovia.radius.accounting.MakeAccounting;
import com.belnovia.radius.extended.MakeExtended;
import com.belnovia.radius.nas.UnknownNASFactory;
import com.belnovia.radius.util.WikidDBConn;
import com.belnovia.server.ipc.IpcTx;
import com.belnovia.server.ipc.WikidIPCCallback;
import com.belnovia.server.ipc.WikidIPCListener;
import com.belnovia.util.Config;
import com.belnovia.util.stringUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthServer
{
	
    static final Logger log         = LogManager.getLogger();
    
	/**
	 * Resolved once at class load from the BASEPATH configuration value.
	 */
	public static final String PROPERTIES_FILE  = Config.getValue("BASEPATH")
			+ "conf/WikidCode.properties";
	
	private String         passwordFile;
	private String         debugLogFile;
	private String         serverLogFile;
	private final int      dbpoolsize      = 5;
	private String         accessClassName;

	/**
	 * Overridden by main or runServer before go reads it through configure.
	 */
	private String propertiesPath = PROPERTIES_FILE;

	private final String   password_encoding = "UTF8";
	private final String   secret_encoding   = "UTF8";
	private final String   domainID          = "1";

	private AuthServerConfigurator ac        = null;

	private static final int DEBUG_LEVEL     = 0;
	private final int        debug           = DEBUG_LEVEL;

	private RADIUSServer rs;

	/**
	 * Fallbacks for radMinPack and radMaxPack when the property is missing, non-numeric or not
	 * positive.
	 */
	private int iMin               = 20;
	private int iMax               = 500;

	private String[] saveArgs;
	private Properties p;

	/**
	 * Source of the proxy-disabled flag and the proxy separator character read in go.
	 */
	private final WikidDBConn dbConn = new WikidDBConn();

	/**
	 * Set to false only by the IPC stop callback, and polled by waitForServer.
	 */
	private static boolean RUNNING = true;
	
	private static WikidIPCListener ipcListener;
	/**
	 * Progress text returned by the status callback; startIPC and go set it as startup proceeds.
	 */
	private static String STATUS;
	private static Thread ipcThread;
	
	private static final Gson gson = new GsonBuilder().create();

	public AuthServer() {
		startIPC();
	}
	
	/**
	 * The callbacks run on the listener's thread named "RADIUS IPC", separate from the thread
	 * calling go.
	 */
	private void startIPC() {
		STATUS = "IPC Starting";
		final WikidIPCCallback wikidIPCCallback = new WikidIPCCallback() {

			@Override
			public IpcTx stop(IpcTx tx) {
				log.info("Stopping");
				System.out.println("RADIUS received IPC stop signal.");
				tx.setData("RADIUS Stopping");
				try {
					// The server stops before the flag and the listener change; if stopServer
					// throws, RUNNING stays true, the listener keeps running and the error is
					// rethrown unchecked.
					rs.stopServer();
					RUNNING = false;
					ipcListener.stop();
				} catch (RADIUSServerException e) {
					throw new RuntimeException(e);
				}
				return tx;
			}

			@Override
			public IpcTx restart(IpcTx tx) {
				log.info("Restarting");
				return tx;
			}

			@Override
			public IpcTx status(IpcTx tx) {
				log.info("Status");
				tx.setData(STATUS);
				return tx;
			}

			@Override
			public IpcTx reloadLog(IpcTx tx) {
				// No data reloads the log configuration from its file; otherwise the data must be
				// a JSON object of string pairs, such as {"name":"DEBUG"}, which is parsed into a
				// map of logger updates.
				if(tx.getData()==null){
					LogUtil.reloadLogConfig();
					log.info("Log configuration reloaded from file.");
				} else {
					HashMap<String, String> updates = gson.fromJson(tx.getData(), new TypeToken<HashMap<String, String>>(){}.getType());
					LogUtil.updateCurrentLoggers(updates);
					log.info("Log configuration updated.");
				}
				return tx;
			}
		};
		
		ipcListener = new WikidIPCListener(WikidIPCListener.RADIUS, wikidIPCCallback);
		ipcThread = new Thread(ipcListener);
		ipcThread.setName("RADIUS IPC");
		ipcThread.start();
	}

	/**
	 * Entry point used.
	 */
	public static void main(String[] args) {
		AuthServer as = new AuthServer();
		// Exactly one argument replaces the default properties path; any other count keeps the
		// default.
		if (args.length == 1)
            as.propertiesPath = args[0];

		as.go(true);
	}

	/**
	 * If no path is passed in the default path is used
	 * @param propertiesPath
	 * @return the radius server
	 */
	public RADIUSServer runServer(String propertiesPath){
		this.propertiesPath = propertiesPath;
		// A null path falls back to PROPERTIES_FILE.
		if (this.propertiesPath == null)
			this.propertiesPath = PROPERTIES_FILE;
		log.debug("properties file is "+this.propertiesPath);
		go(false);

		return getServer();
	}

	public RADIUSServer getServer(){
		return rs;
	}

	/**
	 * Creates, configures and starts the RADIUS server.
	 */
	public void go(boolean waitServer)
	{
		STATUS = "RADIUS server starting";

		log.debug("Creating RADIUSServer object...");
		try {
			// A failure to create the server ends the process with exit status 0.
			rs = new RADIUSServer();
			log.debug("RADIUSServer object created.");
		} catch(RADIUSServerException re) {
			log.fatal("Can't create RADIUS Server "+re);
			System.exit(0);
		}
		InetAddress snmpManager = null;
		log.debug("Can't get snmp manager address, disabling traps.");
		try {
			// SNMP startup errors are logged and startup continues.
			rs.startSNMP();
		} catch(Exception ee) {
			log.error(ee,ee);
		}

		// Must run before the rest of go, because it sets the properties object p that is read
		// below for acct_port and the packet limits.
		configure();

		final boolean proxyDisabled = dbConn.getRadiusProxyDisabled();

		rs.setProxyImplFactory(new MakeProxy(proxyDisabled));

		if (proxyDisabled) {
			log.warn("RADIUS proxy has been disabled by server parameter 'RADIUSProxyDisabled'");
		}
		




		// Registers a callback factory for NAS clients the configuration does not list.
		rs.setNASCallBackFactory(new UnknownNASFactory());
		
		rs.startDebug();
		
		// Immediately log all incoming packets.
		rs.setServerLogAll();
		
		//Determine the domain seperator
		final char domainSeperator = dbConn.getRadiusSeparator();
		log.info("Setting proxy delimiter to '"+domainSeperator+"'");
		// The separator splits user names for proxy routing.
		rs.setProxyCharacter(domainSeperator);

		try{
			rs.startAuthenticationServer();
		} catch(RADIUSServerException re){

			log.fatal("Can't start RADIUS Server ",re);
			System.exit(0);

		}
		// The accounting listener starts only when acct_port is present and not "0".
		String accting = p.getProperty("acct_port");
		if ((accting != null) && (!accting.equals("0"))){
			try{
				rs.startAccountingServer();
			} catch(RADIUSServerException re){
				log.fatal("Can't start RADIUS Accounting Server ",re);
				System.exit(0);
			}
		}


		// Set number of max packets to handle at a time.
		int iSaveMax = iMax;
		try {
			// For example "200" sets 200, while "0" or "-5" keeps 500; a missing property makes
			// parseInt throw NumberFormatException and 500 is used.
			iMax = Integer.parseInt(p.getProperty("radMaxPack"));
			if (iMax > 0) {
				rs.setMaximumPackets(iMax);
			} else {
				rs.setMaximumPackets(iSaveMax);
			}
		} catch(NumberFormatException wnfe2)
		{
			log.error("Bad Max Packet Value " + iMax + " setting to " +  iSaveMax);
			rs.setMaximumPackets(iSaveMax);
		}

		// Set number of min packets to handle at a time.
		int iSaveMin = iMin;
		try {
			// Same rule as the maximum: a non-positive, missing or non-numeric radMinPack falls
			// back to 20.
			iMin = Integer.parseInt(p.getProperty("radMinPack"));
			if (iMin > 0) {
				rs.setMinimumPackets(iMin);
			} else
			{
				rs.setMinimumPackets(iSaveMin);
			}
		} catch(NumberFormatException wnfe3)
		{
			log.error("Bad Min Packet Value " + iMin + " setting to " +  iSaveMin);
			rs.setMinimumPackets(iSaveMin);
		}
		
		STATUS = "RADIUS running";
	}
	
	/**
	 * Blocks in one-second sleeps until the stop callback clears RUNNING; interrupts are ignored
	 * and the loop continues.
	 */
	void waitForServer() {
	    while(RUNNING){
	      try{
	        Thread.sleep(1000);
	      } catch(InterruptedException e) {}
	    }
	  }

	private static void listThreads(String msg) {
		// There's no "getAllThreads()", so the array is sized with activeCount(), which is only an estimate.
		Thread[] t = new Thread[Thread.activeCount()];

		Thread.enumerate(t);

		// Find out how much of that array is REALLY populated.
		int tCount = 0;
		for (int ti = 0; ti < t.length; ti++) {
			if (t[ti] != null) {
				tCount++;
			}
		}

		log.debug(msg + " Active threads: " + tCount);
		for (int ti = 0; ti < t.length; ti++) {
			if (t[ti] !=  null) {
				log.debug(t[ti].getThreadGroup().getName() + ": " + t[ti].getName() );
			}
		}
	}




        private void reconfigure() {
            try {
                // A failure to clear the NAS list is logged and configuration still reruns.
                rs.clearNAS();
                } catch (Exception ed) {
                    log.error("Exception reconfiguring: ", ed);
                    }
            configure();
            }




	private void configure() {

		// Only called for its side effect; the returned manager is discarded.
		AccessControlManagerFactory.getAccessControlManager();
		// Read the server configuration
		try {
			ac = new AuthServerConfigurator(rs,propertiesPath);
			ac.readConfig();
		
		} catch (Exception e) {
			// Configuration errors are logged only at debug level and do not stop startup here.
			log.debug(e,e);
		}
		p = ac.getProperties();
		// Dump server settings to the debug log
		rs.debugLog("");
		rs.debugLog(rs.toString());
		rs.debugLog("");

		accessClassName = p.getProperty("radius_accessclass");
		// The name is checked only after this object is built; a null name exits just below.
		MakeAccess macc = new MakeAccess(accessClassName);
		String dbuser = p.getProperty("user");
		String dburl = p.getProperty("jdbcURL");
		String dbdriver = p.getProperty("jdbcDriver");
		String dbpwd = p.getProperty("password");

		if (accessClassName == null) {
			log.fatal("Unknown access class name " + 
																accessClassName +  ", improperly read.");
			System.exit(0);
		}


		// Each branch passes a different set of settings to the access factory; only the four
		// class names matched here are accepted.
		if (accessClassName.equals("com.belnovia.radius.access.TextFileAccess")) {
			macc.setFileName(passwordFile);
		}
		else if (accessClassName.equals("com.belnovia.radius.access.WikidAccess4")) {
			String wport = p.getProperty("wauth_port");
			int wikidPort = 0;
			try
			{
				// WikidAccess4 needs a numeric wauth_port; a missing or bad value ends the
				// process.
				wikidPort = Integer.parseInt(wport);
			} catch(NumberFormatException wnfe)
			{
				log.fatal("Bad port number for WAUTH access class " + 
																accessClassName);
				System.exit(0);
			}
			String whost = p.getProperty("wauth_host");
			String wkfile = p.getProperty("wauth_kfile");
			String wpass = p.getProperty("wauth_pass");
			macc.setDatabaseURL(whost);
			macc.setPort(wikidPort);
			macc.setFileName(wkfile);
			macc.setDatabasePassword(wpass);
			String totalNas = p.getProperty("totalNas");
			int iTotalNas = 0;
			try
			{
				// A missing or non-numeric totalNas ends the process, while a value of 0 or less
				// adds no NAS entries.
				iTotalNas = Integer.parseInt(totalNas);
			} catch(NumberFormatException nfe1)
			{
				log.fatal("There are no valid NAS entries.");
				System.exit(0);

			}

			// Entries are read as NAS1 through NASn, for example totalNas=2 reads NAS1 and NAS2; a
			// missing name or domain is logged but the entry is still added with a null value.
			for (int c = 1; c <= iTotalNas; c++) {
				String keyString = "NAS" + Integer.toString(c);
				String configString = p.getProperty(keyString);
				Hashtable<String, String> nasEntry = stringUtils.toHash(configString);
				String nasName = nasEntry.get("nasName");
				String nasDomain = nasEntry.get("nasdomain");
				if (nasName != null) {
					nasName = nasName.trim();
				} else {
					log.error("Error read NAS number " + c + ", name null.");
				}
				if (nasDomain != null) {
					nasDomain = nasDomain.trim();
				} else {
					log.error("Error read NAS number " + c + ", domain null.");
				}
				macc.addNas(nasName,nasDomain);
			}
		}

		else if (accessClassName.equals("com.belnovia.radius.access.DBAccess")) {
			// DBAccess and DBAccessNoCP get the same four JDBC settings from the user, password,
			// jdbcDriver and jdbcURL properties.
			macc.setDatabaseUser(dbuser);
			macc.setDatabasePassword(dbpwd);
			macc.setDatabaseDriver(dbdriver);
			macc.setDatabaseURL(dburl);

		}
		else if (accessClassName.equals("com.belnovia.radius.access.DBAccessNoCP")) {
			macc.setDatabaseUser(dbuser);
			macc.setDatabasePassword(dbpwd);
			macc.setDatabaseDriver(dbdriver);
			macc.setDatabaseURL(dburl);

		}
		else {
			log.fatal("Unknown access class " + 
																accessClassName);
			System.exit(0);
		}

		// Access, accounting and extended-packet handling are all supplied to the server as
		// factories.
		rs.setAccessImplFactory(macc);
		rs.setAccountingImplFactory(new MakeAccounting());
		rs.setExtendedPacketImplFactory(new MakeExtended());

		rs.addAuthPacketType(21, 1);
		rs.addAuthPacketType(22, 0);
		rs.addAuthPacketType(23, 1);
		rs.addAuthPacketType(24, 0);
	}

}
