/*
 * Runs the authentication daemon. The constructor updates the schema and starts a plain localhost
 * event socket on port 8387 and an IPC listener. It then loads settings from keyList, sets the
 * JSSE system properties (prompting for the keystore passphrase if none is stored) and opens two
 * TLS sockets that require client certificates: 8388 for transactions and 8385 for callbacks. Each
 * run() thread accepts one client, starts the next accept thread and hands the socket to
 * startCommunication. That method reads one XML transaction per line, dispatches on the numeric
 * type, writes an XML reply and may push an event to every stream in callbackClients. That list is
 * shared with both listeners and is always accessed while synchronized on it.
 */
package com.belnovia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.thoughtworks.xstream.XStream;
import com.belnovia.biz.licence.acm.AccessControlManagerFactory;
import com.belnovia.data.PreRegistration;
import com.belnovia.data.RegistrationCode;
import com.belnovia.data.Token;
import com.belnovia.data.User;
import com.belnovia.data.UserHelper;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.db.SchemaManager;
import com.belnovia.log.LogUtil;
import com.belnovia.report.Reporter;
import com.belnovia.server.ipc.IpcTx;
import com.belnovia.server.ipc.WikidIPCCallback;
import com.belnovia.server.ipc.WikidIPCListener;
import com.belnovia.server.transaction.AddPreregistrationTransaction;
import com.belnovia.server.transaction.ConnectTransaction;
import com.belnovia.server.transaction.DeleteDeviceTransaction;
import com.belnovia.server.transaction.DeleteUserTransaction;
import com.belnovia.server.transaction.DomainListTransaction;
import com.belnovia.server.transaction.FindUserTransaction;
import com.belnovia.server.transaction.GroupTransaction;
import com.belnovia.server.transaction.InvalidTransaction;
import com.belnovia.server.transaction.PingTransaction;
import com.belnovia.server.transaction.PreRegisterTransaction;
import com.belnovia.server.transaction.RegCodeListTransaction;
import com.belnovia.server.transaction.RegisterCallbackTransaction;
import com.belnovia.server.transaction.RegisterUserTransaction;
import com.belnovia.server.transaction.ReportDataTransaction;
import com.belnovia.server.transaction.UpdateUserTransaction;
import com.belnovia.server.transaction.UserListTransaction;
import com.belnovia.server.transaction.VerifyTransaction;
import com.belnovia.util.Config;
import com.belnovia.util.keyList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * The wAuth class sets up and runs a server to receive authentication requests and
 * process user registrations for WiKID.
 */
public class wAuth implements Runnable, WiKIDDaemon {


	/**
	 * Static so the static helpers getServerSocketFactory and revealTruststore can log through it
	 * too.
	 */
	static final Logger logger = LogManager.getLogger();

	/**
	 * Declared before wAuthImpl on purpose: fields initialize in declaration order, so erc already
	 * exists when wAuthImpl is built with it. Events raised inside wAuthImpl come back through it
	 * to localEventNotify.
	 */
	private final wAuthEventCallback erc = new EventReportCallback(this);
	private final wAuthImpl wAuthImpl = new wAuthImpl(erc);

	/**
	 * TLS socket on 8388 that every run() thread accepts on. Closing it in stop makes the pending
	 * accept throw, so the chain of accept threads ends.
	 */
	private ServerSocket wauthServerSocket = null;
	/**
	 * TLS socket on 8385, handed to CallBackListener together with callbackClients.
	 */
	private ServerSocket serverCBSocket = null;
	/**
	 * Number of accept threads: newListener increments it and the finally block in run decrements
	 * it.
	 */
	private int threadct = 0;
	/**
	 * Connections accepted and not yet finished; incremented after accept and decremented in run's
	 * finally block.
	 */
	private int clientCount = 0;

	/**
	 * Serial number of the latest client certificate. Every connection thread overwrites this one
	 * instance field.
	 */
	long id_nc = 0L;

	/**
	 * Settings read from the database through keyList. They supply keystore and truststore paths
	 * and passwords, plus the ALLOW_REG_WITHOUT_PASSCODE flag.
	 */
	private keyList<String, String> keys;

	/**
	 * Evaluated once at class load from the BASEPATH setting. getServerSocketFactory loads this
	 * file as PKCS12, whatever javax.net.ssl.keyStore says.
	 */
	private static final String WAUTHKEYSTORE = Config.getValue("BASEPATH") + "private/intCAKeys.p12";

	/**
	 * Receives stop, restart, status and reloadLog commands; stop is the only one that acts on the
	 * server.
	 */
	private final WikidIPCListener ipc;
	private final Thread ipcThread;

	/**
	 * Streams that receive events. EventListener, CallBackListener and transaction type 8 add to
	 * it, and localEventNotify drops streams whose write fails.
	 */
	private final List<OutputStream> callbackClients;

	/**
	 * Used only to parse the JSON map sent with a reloadLog IPC command.
	 */
	private static final Gson gson = new GsonBuilder().create();

	/**
	 * Serves the localhost 8387 socket; stop stops it.
	 */
	private final EventListener el;
	/**
	 * Assigned in newCBListener, which runs at the end of the constructor; stop calls cbl.stop().
	 */
	private CallBackListener cbl;

	/**
	 * Serializes events as XML for ObjectOutputStream callback clients in writeEvent. The static
	 * block limits the types XStream accepts to classes under com.belnovia packages.
	 */
	private static final XStream xs = new XStream();
	static {
		xs.allowTypesByWildcard(new String[]{
				"com.belnovia.**"
		});
	}
	/**
	 * The main class for initializing the WiKID Server daemon.
	 * 
	 * @param args -
	 *            takes command-line parameters from the user. (ignored)
	 */
	public static void main(String[] args) {

		// Passes a null passphrase, so wikidSetup uses the stored wAuthKeyStorePW or prompts on
		// stdin. After the constructor returns, the IPC thread and the accept threads keep the JVM
		// running: they are not daemons, since they inherit that from the main thread.
		try {

			new wAuth(null);
		} catch (WikidException we) {
			// A WikidException, such as a keystore that cannot be opened in
			// getServerSocketFactory, exits with status 255; other exceptions are only logged.
			logger.error("Unable to start wAuthServer: " + we.getMessage(), we);
			System.exit(255);
		} catch (IOException e) {
			logger.error("Unable to start ClassServer: " + e.getMessage(), e);
		} catch (Exception e) {
			logger.error("wAuth err: " + e.getMessage(), e);
		}

	}

	/**
	 * Order matters here: settings are loaded, then the SSL properties are set in wikidSetup, then
	 * the TLS sockets are built from those properties, and only then do the accept and callback
	 * threads start.
	 */
	public wAuth(final String passphrase) throws IOException, WikidException {

		// Brings the database schema up to date before any transaction or keyList read touches it.
		new SchemaManager().update();
		// The returned manager is discarded, so only the call's effect on the factory matters
		// here.
		AccessControlManagerFactory.getAccessControlManager();

		// Created before EventListener, CallBackListener and the transactions so that all of them
		// share this one list.
		callbackClients = new ArrayList<OutputStream>();

		ServerSocketFactory factory = ServerSocketFactory.getDefault();
		// Plain, non-TLS socket bound to the loopback address, port 8387, with a backlog of 5, so
		// only local processes can connect.
		ServerSocket serverSocket = factory.createServerSocket(8387,5, InetAddress.getByName("localhost"));

		el = new EventListener(serverSocket, callbackClients);

		Thread elThread = new Thread(el);
		// Daemon, so this thread alone does not keep the JVM alive after stop.
		elThread.setDaemon(true);
		elThread.setName("Event Listener");
		elThread.start();


		// load up our IPC listener.
		ipc = new WikidIPCListener(WikidIPCListener.WAUTH, new WikidIPCCallback() {

			@Override
			public IpcTx stop(IpcTx tx){
				// stop is the only command that changes state; restart and status below just log
				// and return the transaction unchanged.
				logger.info("Stopping");
				System.out.println("wAuth received IPC stop signal.");
				tx.setData("wAuth Stopping");

				wAuth.this.stop();
				return tx;
			}

			@Override
			public IpcTx restart(IpcTx tx) {
				logger.info("Restarting");
				return tx;
			}

			@Override
			public IpcTx status(IpcTx tx) {
				logger.info("Status");
				return tx;
			}

			@Override
			public IpcTx reloadLog(IpcTx tx) {
				// Without data the log configuration is reloaded from file. Otherwise the data
				// must be a JSON object of string keys to string values, and it is handed to
				// LogUtil.updateCurrentLoggers.
				if(tx.getData() == null) {
					// no command, reload from properties
					LogUtil.reloadLogConfig();
					logger.info("Log configuration reloaded from file.");
				} else {
					HashMap<String, String> updates = gson.fromJson(tx.getData(), new TypeToken<HashMap<String, String>>(){}.getType());
					LogUtil.updateCurrentLoggers(updates);
					logger.info("Log configuration updated.");
				}
				return tx;
			}
		});

		ipcThread = new Thread(ipc);
		// Not a daemon thread, so the process stays up until ipc.stop() lets it finish.
		ipcThread.start();

		logger.debug("Started IPC Listener.");


		try {

			// Failing to load settings is fatal: SQL or class-loading errors exit with status 1.
			keys = new keyList<String, String>("wikidadmin", "");
			if(passphrase != null) {
				// A passphrase given to the constructor replaces the stored keystore password only
				// in this in-memory table, so wikidSetup uses it without prompting.
				keys.getHashtable().put("wAuthKeyStorePW", passphrase);
			}
		}
		catch (SQLException sqle) {
			logger.error("SQL error during initialization.  Quitting.", sqle);
			System.exit(1);
		}
		catch (ClassNotFoundException cnfe) {
			logger.error("Can't load required Java class. Quitting.", cnfe);
			System.exit(1);
		}

		// True only when the setting equals "True", in any case; a missing key or any other value
		// such as "yes" leaves it false.
		wAuthImpl.ALLOW_REG_WITHOUT_PASSCODE = keys.get("ALLOW_REG_WITHOUT_PASSCODE") != null && keys.get("ALLOW_REG_WITHOUT_PASSCODE").equalsIgnoreCase("True");

		// Must run before getServerSocketFactory, because that method reads
		// javax.net.ssl.keyStorePassword, which wikidSetup sets.
		wikidSetup();

		logger.info("WiKID Authentication Secure Network-Client Server Starting...");

		try {
			// One factory serves both TLS sockets. The cast holds because getServerSocketFactory
			// returns the factory of an SSLContext.
			ServerSocketFactory ssf = wAuth.getServerSocketFactory();
			// With client auth required, a handshake without a client certificate fails, so run()
			// can always read the peer certificates of a session that succeeds.
			wauthServerSocket = ((SSLServerSocketFactory) ssf).createServerSocket(8388);
			((SSLServerSocket) wauthServerSocket).setNeedClientAuth(true);

			// now start up the callback socket...
			serverCBSocket = ((SSLServerSocketFactory) ssf).createServerSocket(8385);
			((SSLServerSocket) serverCBSocket).setNeedClientAuth(true);

		} catch (IOException e) {
			logger.error("Unable to start ClassServer: " + e.getMessage());
			logger.error("Unable to start secure socket listener.  Quitting.", e);
			// Failing to open either TLS socket ends the process with status 1.
			System.exit(1);
		}
		logger.info("Server Ready to Accept Secure Client Requests.");
		System.out.println("Server Ready to Accept Secure Client Requests.");

		//the main thread continues..

		newListener();


		// The callback listener starts after the first accept thread; both sockets are already
		// open at this point.
		newCBListener();




		logger.debug("wAuth server started.");

	}

	/**
	 * Each call adds exactly one thread that runs run(), and run() calls this again right after
	 * its accept succeeds, so one thread is always waiting for the next client.
	 */
	private void newListener() {
		// spawn a new thread to handle any additional accepts...
		threadct++;
		(new Thread(this)).start();

	}

	/**
	 * Runs CallBackListener on a daemon thread over the 8385 socket and the shared callbackClients
	 * list.
	 */
	private void newCBListener() {


		cbl = new CallBackListener(serverCBSocket, callbackClients);


		Thread cbThread = new Thread(cbl);
		cbThread.setDaemon(true);
		cbThread.setName("CallBack Listener");
		cbThread.start();

	}

	/**
	 * Turns terminal echo on or off by running stty against /dev/tty through /bin/sh. waitFor
	 * makes the change take effect before the caller reads. Errors are ignored, so without a
	 * terminal the passphrase is still read, only with echo unchanged.
	 */
	public static void echo(boolean on)	{
		try	{

			String[] cmd = new String[3];

			cmd[0]="/bin/sh";
			cmd[1]="-c";
			cmd[2] = "/bin/stty " + (on ? "echo" : "-echo") + " < /dev/tty";

			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();

		}  catch(IOException e) {}
		catch(InterruptedException e) {}

	}

	/**
	 * Copies keystore and truststore locations and passwords from keys into JSSE system
	 * properties; the keystore password comes from keys or from one line typed on stdin.
	 */
	private void wikidSetup() {
		try {
			//convert the passwords

			System.setProperty("javax.net.ssl.keyStore", keys.get("wAuthKeyStore"));
			// Only the password property is reused by getServerSocketFactory; the keyStore path
			// and type properties matter only to default SSL contexts.
			System.setProperty("javax.net.ssl.keyStoreType", keys.get("wAuthKeyStoreType") );

			// A stored or constructor-supplied password wins; the prompt is used only when none
			// exists.
			if(keys.get("wAuthKeyStorePW") != null) {
				System.setProperty("javax.net.ssl.keyStorePassword", keys.get("wAuthKeyStorePW") );
			}
			else {

				// No prompt text is printed; the first line on stdin is taken as the passphrase.
				BufferedReader pmpt = new BufferedReader(new InputStreamReader(System.in));
				String pp;

				// Echo is switched off just around readLine so the typed passphrase is not shown.
				echo(false);
				pp = pmpt.readLine();
				echo(true);

				System.setProperty("javax.net.ssl.keyStorePassword", pp);
			}

			// getServerSocketFactory passes null trust managers to SSLContext.init, so the JSSE
			// default trust manager built from these two properties decides which client
			// certificates are accepted.
			System.setProperty("javax.net.ssl.trustStore", keys.get("wAuthCAStore"));
			System.setProperty("javax.net.ssl.trustStorePassword", keys.get("wAuthCAStorePW"));



		} catch (IOException ioe) {
			// Reading the passphrase failed: echo is restored and the process exits with status 1.
			logger.error("Error reading passphrase from the commandline. Quitting.", ioe);
			echo(true);
			System.exit(1);
		} finally {
			// Runs on every path, so the terminal never stays with echo off.
			echo(true);
		}

	}

	/**
	 * Stops the IPC listener, closes the transaction socket and stops both event listeners, in
	 * that order. An IOException at any step skips the steps after it and is only logged.
	 */
	@Override
	public void stop(){
		try{
			ipc.stop();
			wauthServerSocket.close();
			el.stop();
			cbl.stop();

		} catch (IOException e) {
			logger.error(e);


		}
	}


	/**
	 * This run() method accepts a client connection on the secure socket, starts
	 * the next listener and executes the transactions sent by the client.
	 */
	@Override
	public void run() {

		//used for diagnostic purposes
		System.setProperty("javax.net.debug", "ssl:handshake");

		// Accept threads share wauthServerSocket; each one serves exactly one client.
		Socket socket;


		try {
			// Blocks until a client connects. An IOException, such as the socket being closed by
			// stop, ends this thread without starting another, which ends the chain of accept
			// threads.
			socket = wauthServerSocket.accept();
			socket.setKeepAlive(true);
			// Counted only after a successful accept; the finally block below decrements it again.
			clientCount++;
		} catch (IOException e) {
			return;
		}





		//make sure someone else can receive accepts
		newListener();

		//log the # of active threads
		logger.debug("Thread Count: " + threadct);

		// The next accept thread was already started above, so this thread can spend as long as
		// the client stays connected on this one session.
		try {

			// getSession completes the TLS handshake if needed. Because client auth is required,
			// getPeerCertificates either returns the client chain or throws
			// SSLPeerUnverifiedException, handled below.
			SSLSession sess = ((SSLSocket) socket).getSession();

			Certificate[] certs = sess.getPeerCertificates();

			// certs[0] is the client's own certificate. longValue keeps only the low 64 bits of
			// the serial number, so a longer serial is truncated.
			id_nc = ((X509Certificate) certs[0]).getSerialNumber().longValue();

			// Returns only when the session ends; startCommunication closes the socket itself.
			startCommunication(socket);
		}
		catch (SSLPeerUnverifiedException sslpue) {
			// Certificate problems end this connection only; the other accept threads keep
			// running.
			logger.error("Couldn't validate the client certificate.  Verify the validity and dates of the client cert.", sslpue);
			return;
		}
		catch (Exception e) {
			logger.error("Error creating listener for this thread: " + e, e);
			return;
		}
		catch (Throwable t) {
			logger.error("Throwable error creating listener for this thread: " + t, t);
			return;
		}
		finally {
			// Runs for every connection that was accepted, however the session ended, keeping both
			// counters balanced.
			logger.debug("Client socket closed.");
			logger.debug("Active client connections: " + --clientCount);
			threadct--;

			//log the # of active threads
			logger.debug("Thread Count: " + threadct);
		}

	}

	/**
	 * This method creates an SSLServerSocketFactory.
	 * @return ServerSocketFactory
	 */
	private static ServerSocketFactory getServerSocketFactory() throws WikidException {
		// Builds a TLS 1.2 server socket factory whose key material comes from WAUTHKEYSTORE;
		// every checked failure becomes a WikidException that reaches main and exits with status
		// 255.
		SSLServerSocketFactory ssf  = null;

		try {
			// set up key manager to do server authentication
			SSLContext ctx;
			KeyManagerFactory kmf;
			KeyStore ks;
			// Set by wikidSetup, which is why it must run before this method.
			char[] passphrase = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();

			ctx = SSLContext.getInstance("TLSv1.2");
			kmf = KeyManagerFactory.getInstance("SunX509");
			ks = KeyStore.getInstance("PKCS12");

			FileInputStream ksfis = new FileInputStream(WAUTHKEYSTORE);

			// The same passphrase opens the PKCS12 file here and unlocks the private keys in
			// kmf.init below.
			ks.load(ksfis,passphrase);

			ksfis.close();

			kmf.init(ks, passphrase);
			// Null trust managers and a null SecureRandom make JSSE use its defaults; the default
			// trust manager comes from the javax.net.ssl.trustStore properties.
			ctx.init(kmf.getKeyManagers(), null, null);

			ssf = ctx.getServerSocketFactory();

		} catch (IOException ioe) {
			// The message names the keystore path so a wrong BASEPATH or a bad password is easy to
			// spot in the log.
			throw new WikidException("Could not open keystore:" + WAUTHKEYSTORE + "\nRoot Cause:" + ioe.getMessage(),ioe);
		} catch (NoSuchAlgorithmException nsae) {
			throw new WikidException("Could not open socket:\nRoot Cause:" + nsae.getMessage(),nsae);
		} catch (KeyStoreException kse) {
			throw new WikidException("Could not open keystore:" + WAUTHKEYSTORE + "\nRoot Cause:" + kse.getMessage(),kse);
		} catch (CertificateException e) {
			throw new WikidException(e);
		} catch (KeyManagementException e) {
			throw new WikidException(e);
		} catch (UnrecoverableKeyException e) {
			throw new WikidException(e);
		}

		// Logged once the factory exists, because the truststore property decides which client
		// certificates will be trusted.
		wAuth.revealTruststore();

		return ssf;
	}


	/**
	 * Logs the truststore configured for the SSL connections.
	 */
	private static void revealTruststore() {
		// Only logs; an undefined truststore is reported as an error but does not stop startup.
		final String trustStore = System.getProperty("javax.net.ssl.trustStore");
		if (trustStore == null) {
			wAuth.logger.error("javax.net.ssl.trustStore is not defined");
		} else {
			wAuth.logger.info("Using Truststore: " + trustStore);
		}
	}

	/**
	 * The String overloads below pass a message along to wAuthImpl; the blocked-mode decisions
	 * themselves are made entirely in wAuthImpl.
	 */
	private boolean isServerInBlockMode(){
		return wAuthImpl.isServerInBlockMode();
	}

	private boolean isServerInBlockMode(String msgOnBlockedMode){
		return wAuthImpl.isServerInBlockMode(msgOnBlockedMode);
	}

	private boolean isAddingUsersBlocked(){
		return wAuthImpl.isAddingUsersBlocked();
	}

	private boolean isAddingUsersBlocked(String msgOnBlockedRegistration){
		return wAuthImpl.isAddingUsersBlocked(msgOnBlockedRegistration);
	}


	/**
	 * Reads XML transactions from the client socket and writes a reply for each
	 * one until the stream ends, then closes the socket.
	 */
	private void startCommunication(Socket socket) {

		// Serves one client session: each reply is written to out, and out may also be registered
		// as an event stream by transaction type 8.
		BufferedReader br;
		OutputStream out;

		// Need to set up a Socket Input and Output
		try {

			out = socket.getOutputStream();
			// readLine is used throughout, so each transaction must arrive as one line; the
			// 25000-char size only sets the buffer.
			br = new BufferedReader(new InputStreamReader(socket.getInputStream()), 25000);

			logger.debug("Reading from socket ... ");


			// If the client closes without sending anything, transIn is null, the getBytes call
			// below throws, and the outer catch logs it before the finally block closes the
			// socket.
			String transIn = br.readLine();

			logger.debug("string received:" + transIn);

			// In practice the loop ends through the break below when the stream ends, or through
			// an exception.
			while(!socket.isClosed()) {

				logger.debug("Socket open: " + !socket.isClosed());
				
				Connection con = null;
				
				try{
					
					// Each transaction gets its own pooled connection, returned in the inner
					// finally block even when dispatch throws.
					con = PooledConnectionManager.getConnection();
					

  					SAXBuilder sax = new SAXBuilder();
					// reject DTDs so that external entities in client XML are never resolved
					sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					// Together with the doctype feature above, entity references are left
					// unexpanded in the parsed document.
					sax.setExpandEntities(false);
					// Converted with the platform default charset; the parser then reads the bytes
					// as XML.
					byte[] ba = transIn.getBytes();
					logger.debug("bytes received:" + new String(ba));



					Document doc = sax.build(new ByteArrayInputStream(ba));

					// Pretty printing is used only for the debug log; replies are built from the
					// transaction objects.
					XMLOutputter xmlo = new XMLOutputter(Format.getPrettyFormat());
					logger.debug("XML received: " + xmlo.outputString(doc));

					Element root = doc.getRootElement();

					// The root must be named transaction, in any case. The RuntimeException
					// escapes the loop to the outer catch, so one malformed transaction ends the
					// whole session and closes the socket.
					if(!root.getName().equalsIgnoreCase("transaction")) {
						logger.error("Malformed XML transaction");
						throw new java.lang.RuntimeException("Root XML Element must be <transaction>.");
					}

					Element typeElement = root.getChild("type");

					if(typeElement == null) {
						logger.error("Transaction has missing or malformed <type> element.");
						throw new java.lang.RuntimeException("Transaction must contain a valid <type> element.");
					}

					// May be null when the request has no data element; it is passed to each
					// transaction constructor as is.
					Element dataElement = root.getChild("data");


					// Non-numeric type text throws NumberFormatException, which ends the session
					// the same way as a bad root. For example, <type>2</type> selects verify.
					int txType = Integer.parseInt(typeElement.getValue());

					switch (txType) {

					// The format attribute picks the check: base, offline, chap or chapoff. Any
					// other format leaves result false, so the reply is INVALID.
					case 2: { // handle the verify.

						logger.debug("Verify... ");

						VerifyTransaction t = new VerifyTransaction(dataElement, typeElement.getAttributeValue("format"));

						// In blocked mode the reply is BLOCKED and no credentials are checked; the
						// break still reaches the flush and the read of the next line.
						if(isServerInBlockMode("[LICENSE RESTRICTION] User with ID <" + t.getUser_id() + "> authentication rejected: server is in blocked mode")){
							t.setResult("BLOCKED");
							out.write(t.toXml().getBytes());
							logger.debug("returning XML: " + t.toXml());
							logger.debug("Verify Reply: " + t.getResult());
							break;
						}
						boolean result = false;
						
						if("base".equals(t.getFormat())) {
							result = wAuthImpl.checkCredentials(t.getUser_id(), t.getPasscode(), t.getDomaincode(), con);
						} else if("offline".equals(t.getFormat())) {
							result = wAuthImpl.checkOffCredentials(t.getUser_id(), 
									t.getOffline_challenge(), t.getOffline_response(), t.getDomaincode(), con);
						} else if("chap".equals(t.getFormat())) {
							result = wAuthImpl.chapVerify(t.getUser_id(), 
									t.getDomaincode(), t.getChap_password(), t.getChap_challenge(), con);
						} else if("chapoff".equals(t.getFormat())) {
							result = wAuthImpl.chapOffVerify(t.getUser_id(), t.getOffline_challenge(), t.getDomaincode(),
									t.getChap_password(), t.getChap_challenge(), con);
						}
						
						if(result) {
							t.setResult("VALID");
						}
						else {
							t.setResult("INVALID");
						}
						out.write(t.toXml().getBytes());

						logger.debug("returning XML: " + t.toXml());
						logger.debug("Verify Reply: " + t.getResult());
						break;
					}
					// Loads the domain list into the transaction and replies, then sends event 100
					// to the callback clients.
					case 3: { // Domain List
						DomainListTransaction t = new DomainListTransaction(dataElement);

						logger.debug("Domain List... ");

						t.load(con);

						out.write(t.toXml().getBytes());


						logger.debug("returning XML: " + t.toXml());
						logger.debug("Domain List Reply");


						// Events always go out after the reply has been written to this client.
						localEventNotify(new WiKIDEvent(100, null, new java.util.Date()));

						break;
					}
					// Formats new, add and add-no-check register in different ways. Any other
					// format leaves result at -1, giving FAILED with error code -1.
					case 4 : { //Register User

						RegisterUserTransaction t = new RegisterUserTransaction(dataElement, typeElement.getAttributeValue("format"));
						String userId = t.getUser_id();

						logger.debug("Beginning Register User... ");
						int result = -1;
						Object[] returns = null;
						if("new".equals(typeElement.getAttributeValue("format"))) {

							// The adding-users check is skipped once the server block check is
							// true, because || short-circuits.
							if(isServerInBlockMode("[LICENSE RESTRICTION] Cant register user with ID <" + t.getUser_id() + "> : server blocked") || 
									isAddingUsersBlocked("[LICENSE RESTRICTION] Cant register user with ID <" + t.getUser_id() + "> : adding users blocked")){
								t.setResult("BLOCKED");
								t.setError_code("-1");
								out.write(t.toXml().getBytes());
								logger.debug("returning XML: " + t.toXml());
								logger.debug("Verify Reply: " + t.getResult());
								break;
							}

							// returns[0] holds the Integer result code and returns[1] an optional
							// Long device ID, copied into the reply further down.
							returns = wAuthImpl.registerUsername(t.getUser_id(), t.getRegistration_code(), t.getDomaincode(), t.getGroupName(), con);
							result = (Integer)returns[0];

						} else if("add".equals(typeElement.getAttributeValue("format"))) {

							// add passes the client's passcode to wAuthImpl; add-no-check below
							// calls the overload without it.
							result = wAuthImpl.addRegisterUsername(t.getUser_id(), t.getRegistration_code(),
									t.getDomaincode(), t.getPasscode(), con);

						} else if("add-no-check".equals(typeElement.getAttributeValue("format"))) {

							result = wAuthImpl.addRegisterUsername(t.getUser_id(), t.getRegistration_code(),
									t.getDomaincode(), con);
						}


						// The reply is rebuilt from the format alone, then filled only with the
						// code, the result and possibly the device ID.
						t = new RegisterUserTransaction(typeElement.getAttributeValue("format"));

						t.setError_code(result + "");

						// Result strings are sent as written, including the spelling SUCESS, so
						// changing them changes what clients receive.
						t.setResult(result==0 ? "SUCESS" : "FAILED");

						if(returns != null && returns[1] != null) {
							t.setDeviceID((Long)returns[1]);
						}

						out.write(t.toXml().getBytes());


						logger.debug("Register User Reply.");
						if(result==0){logger.info("User [" +  userId + "] registered.");}

						break;
					}
					case 5: { //Find User

						FindUserTransaction t = new FindUserTransaction(dataElement);

						logger.debug("Find user. ");


						// A null user gives FAILED; setUser still receives the null.
						User user = UserHelper.getUserByUserID(con, t.getDomainCode(), t.getUser_id());


						t.setResult(user != null ? "SUCESS" : "FAILED");
						t.setUser(user);

						// Line breaks are stripped and one CRLF is appended, so the reply reaches
						// a line-reading client as exactly one line.
						out.write((t.toXml().replaceAll("\n", "").replaceAll("\r", "") + "\r\n").getBytes());
						break;
					}

					case 6: { //Update User

						UpdateUserTransaction t = new UpdateUserTransaction(dataElement);

						logger.debug("Update user. ");


						// Read before the update so that sendUpdateEvents can compare the old and
						// new status of the user and its tokens.
						User currentUser = UserHelper.getUserByPK(con, t.getUser().getId_usermap());

						int result = UserHelper.updateUser(con, t.getUser());

						// Status-change events are sent only when the update returned 0.
						if(result==0){sendUpdateEvents(currentUser, t.getUser());}

						t.setResult(result==0 ? "SUCESS" : "FAILED");
						t.setReturnCode(result);
						if(result==0){logger.info("User [" +  t.getUser() + "] modified.");}

						out.write((t.toXml().replaceAll("\n", "").replaceAll("\r", "") + "\r\n").getBytes());
						break;
					}
					case 7: { // Delete User

						DeleteUserTransaction t = new DeleteUserTransaction(dataElement);

						logger.debug("Delete user. ");

						// The User passed in is the one parsed from the request; its return code
						// goes into the reply.
						int result = UserHelper.deleteUser(con, t.getUser());

						t.setResult(result==0 ? "SUCESS" : "FAILED");
						t.setReturnCode(result);

						out.write((t.toXml().replaceAll("\n", "").replaceAll("\r", "") + "\r\n").getBytes());

						if(result==0){logger.info("User [" +  t.getUser() + "] deleted.");}

						// Event 3 is sent whether or not the delete succeeded.
						localEventNotify(new WiKIDEvent(3, t.getUser(), new java.util.Date()));
						break;
					}
					case 8: {



						// Registers or unregisters this transaction stream itself as an event
						// target, so events arrive between replies on the same 8388 connection.
						RegisterCallbackTransaction t = new RegisterCallbackTransaction(dataElement);

						logger.debug("Adding callback connection");

						WiKIDEvent event = null;

						if("connect".equals(typeElement.getAttributeValue("format"))) {
							// setup the connection here
							event = new WiKIDEvent(0, null, new java.util.Date());

							synchronized (callbackClients) {
								// The contains check keeps a repeated connect from adding the same
								// stream twice, which would duplicate every event.
								if(!callbackClients.contains(out)){
									callbackClients.add(out);
								}
							}

						} else if("disconnect".equals(typeElement.getAttributeValue("format"))) {
							// remove the connection
							event = new WiKIDEvent(-1, null, new java.util.Date());

							synchronized (callbackClients) {
								// A stream that never sends disconnect stays in the list until
								// localEventNotify fails to write to it after the client is gone.
								callbackClients.remove(out);
							}
						}

						// For a format other than connect or disconnect the event is null and the
						// list is left untouched.
						t.setEvent(event);
						t.setFormat(typeElement.getAttributeValue("format"));
						t.setResult("SUCESS");

						out.write(t.toXml().getBytes());
						break;
					}

					case 0 : { // handle a ping...

						PingTransaction t = new PingTransaction(dataElement);

						logger.debug("Ping: " + t.getValue());

						// Whatever value the client sent is replaced, so the reply always carries
						// ACK.
						t.setValue("ACK");


						out.write(t.toXml().getBytes());

						logger.debug("returning XML: " + t.toXml());
						logger.debug("Ping Reply: ACK");
						break;
					}
					case 1 : { // handle a connect.

						ConnectTransaction t = new ConnectTransaction(dataElement);

						logger.debug("Connection from " + t.getClient_string());

						// A fixed server string is returned, and every connect is accepted without
						// checks.
						t.setServer_string("wAuth 3.2");
						t.setResult("ACCEPT");


						out.write(t.toXml().getBytes());

						logger.debug("returning XML: " + t.toXml());
						logger.debug("Connection ReplyACCEPT");
						break;
					}
					case 10 : { // Pre-register...
						PreRegisterTransaction t = new PreRegisterTransaction(dataElement);

						// Uses the overloads without a message, unlike verify and register.
						if(isServerInBlockMode() || isAddingUsersBlocked()){
							t.setResult("BLOCKED");
							out.write(t.toXml().getBytes());
							logger.debug("returning XML: " + t.toXml());
							logger.debug("Verify Reply: " + t.getResult());
							break;
						}

						logger.debug("Pre-register... ");


						int result = wAuthImpl.preRegister(t.getPre_registration_code(), t.getToken_registration_code(), t.getDomaincode(), con);
						// The reply is a fresh object holding only the error code and result.
						t = new PreRegisterTransaction();

						t.setError_code(result + "");

						t.setResult(result==0 ? "SUCESS" : "FAILED");

						out.write(t.toXml().getBytes());


						logger.debug("returning XML: " + t.toXml());
						logger.debug("Pre-register Reply");


						localEventNotify(new WiKIDEvent(10, null, new java.util.Date()));

						break;
					}
					case 11 : { // Add Pre-registration...
						AddPreregistrationTransaction t = new AddPreregistrationTransaction(dataElement);
						// When blocked, the request is echoed back unchanged, with no result field
						// set.
						if(isServerInBlockMode() || isAddingUsersBlocked()){
							out.write(t.toXml().getBytes());
							logger.debug("returning XML: " + t.toXml());
							break;
						}

						logger.debug("Add Pre-Registration... ");

						// The reply lists the registrations returned by wAuthImpl, not the ones
						// the client sent.
						List<PreRegistration> prs = this.wAuthImpl.addRegistrations(t.getPreRegistrations(), t.isOverrideExisting(), con);

						t = new AddPreregistrationTransaction(prs);


						out.write(t.toXml().getBytes());


						logger.debug("returning XML: " + t.toXml());
						logger.debug("Pre-register Reply");


						// Sends the same event 10 as type 10.
						localEventNotify(new WiKIDEvent(10, null, new java.util.Date()));

						break;
					}

					case 12 : { // Report data request...
						ReportDataTransaction t = new ReportDataTransaction(dataElement);

						logger.debug("Report requested. ");

						String result = null;

						// Report data is read through the same pooled connection, using the
						// separator the client asked for.
						Reporter reporter = new Reporter(t.getSeparator(), con);

						// A data type with no case here leaves result null in the reply.
						switch (t.getDataType()) {

						case USER : {
							result = reporter.getUserReport(t.isIncludeDisabledUsers(), t.isIncludeTokenData());
							break;
						}
						case DOMAIN : {
							result = reporter.getDomainReport(t.isGroupUserData());
							break;
						}
						case DEVICE : {
							result = reporter.getDeviceReport(t.isIncludeDisabledDevices(), t.isIncludeUnregistered());
							break;
						}


						}


						t.setReportData(result);

						out.write(t.toXml().getBytes());

						// A newline follows the XML so a line-reading client can find the end of
						// the report.
						out.write('\n');
						break;
					}
					case 13: { // Delete Device

						DeleteDeviceTransaction t = new DeleteDeviceTransaction(dataElement);

						logger.debug("Delete device. ");

						// Calls wAuthImpl directly rather than through the deleteDevice wrapper
						// below.
						int result = this.wAuthImpl.deleteDevice(con, t.getDeviceID());

						t.setResult(result==0 ? "SUCESS" : "FAILED");
						t.setReturnCode(result);

						out.write((t.toXml().replaceAll("\n", "").replaceAll("\r", "") + "\r\n").getBytes());

						if(result==0){logger.info("Device [" +  t.getDeviceID() + "] deleted.");}

						// Event 4 is sent whether or not the delete succeeded.
						localEventNotify(new WiKIDEvent(4, null, new java.util.Date()));
						break;
					}
					case 14 : { // User List
						UserListTransaction t = new UserListTransaction(dataElement);

						logger.debug("User List... ");

						// Lists the users of the requested domain only.
						List<User> userList = UserHelper.getUsersByDomain(con, t.getDomainCode());

						t.setUser_list(userList);

						out.write(t.toXml().getBytes());


						logger.debug("returning XML: " + t.toXml());
						logger.debug("User List Reply");


						localEventNotify(new WiKIDEvent(11, null, new java.util.Date()));

						break;
					}
					case 15 : { // Registration Code List
						RegCodeListTransaction t = new RegCodeListTransaction(dataElement);

						logger.debug("Registration Code List... ");

						// Reads all registration codes through the wrapper further down; request
						// fields do not filter them.
						List<RegistrationCode> registrationCodeList = this.getRegistrationCodes(con);

						t.setRegCodeList(registrationCodeList);

						out.write(t.toXml().getBytes());


						logger.debug("returning XML: " + t.toXml());
						logger.debug("Registration Code List Reply");


						localEventNotify(new WiKIDEvent(12, null, new java.util.Date()));

						break;
					}
					case 16 : { // Group Add
						
						GroupTransaction t = new GroupTransaction(dataElement);

						if(isServerInBlockMode() || isAddingUsersBlocked()){
							t.setResult("BLOCKED");
							out.write(t.toXml().getBytes());
							logger.debug("returning XML: " + t.toXml());
							logger.debug("Verify Reply: " + t.getResult());
							break;
						}

						logger.debug("Pre-register... ");


						// The invert flag is passed through; the meaning of the group change lives
						// in wAuthImpl.groupAdd.
						int result = wAuthImpl.groupAdd(t.getUser_id(), t.getGroup_name(), t.getDomaincode(), t.isInvert(), con);

						t.setError_code(result + "");

						t.setResult(result==0 ? "SUCESS" : "FAILED");

						out.write(t.toXml().getBytes());


						logger.debug("returning XML: " + t.toXml());
						logger.debug("Pre-register Reply");


						// Event 13 follows every group request that passed the block check,
						// success or not.
						localEventNotify(new WiKIDEvent(13, null, new java.util.Date()));				
						break;
					}

					// An unknown type number gets an InvalidTransaction reply, and the session
					// continues with the next line.
					default : {
						InvalidTransaction t = new InvalidTransaction();

						logger.debug("Ping: " + t.getValue());


						out.write(t.toXml().getBytes());

						logger.debug("returning XML: " + t.toXml());
						logger.debug("Invalid Transaction Reply: 9");
						break;
					}
					}

					// Each reply is flushed before the next request is read, so a client waiting
					// for one answer never stalls on buffering.
					out.flush();


					// Reads the next request, skipping any line whose trimmed text does not start
					// with exactly <transaction>. Blank lines and an XML declaration line are
					// skipped, and so is a root with attributes such as <transaction id="1">.
					transIn = br.readLine();

					while( transIn != null && !transIn.trim().startsWith("<transaction>")){
						transIn = br.readLine();
					}
					// End of stream: the loop ends and the outer finally closes the socket.
					if(transIn == null){
						break;
					}
				} finally{
					// Runs for each transaction, including ones whose dispatch threw, so no pooled
					// connection is held across requests.
					PooledConnectionManager.closeConnection(con);
				}
			}

		} catch (SocketException se) {
			try {
				logger.debug("Closing socket (2)...", se);
				// The outer finally below closes the socket again; closing an already closed
				// Socket has no effect.
				socket.close();
			} catch (IOException e) {

			}

		} catch (Exception e) {
			logger.debug("Exception (2)...", e);

		} catch (Throwable t) {
			logger.debug("Socket throwable error (2)...", t);
		} finally {
			try {
				logger.debug("Closing socket (1)...");
				socket.close();
			} catch (IOException e) {

			}

		}
	}

	/**
	 * User status changes to 0 send event 1 and to any other value event 5. For each token matched
	 * by device ID, a change to 0 sends event 2 and to any other value event 6. For example,
	 * device 7 going from 1 to 0 sends event 2.
	 */
	private void sendUpdateEvents(User currUser, User updatedUser) {
		if(currUser.getStatus() != updatedUser.getStatus()) {
			if(updatedUser.getStatus() == 0) {
				localEventNotify(new WiKIDEvent(1, updatedUser, new java.util.Date()));
			} else{
				localEventNotify(new WiKIDEvent(5, updatedUser, new java.util.Date()));
			} 
		}

		// Every token of the old user is compared with every token of the updated user; tokens
		// found in only one of them produce no event.
		if(currUser.getTokens() != null && currUser.getTokens().size() > 0) {
			Iterator<Token> it = currUser.getTokens().iterator();
			while(it.hasNext()) {
				Token t = it.next();
				Iterator<Token> uit = updatedUser.getTokens().iterator();
				while(uit.hasNext()) {
					Token ut = uit.next();
					if(t.getDeviceID() == ut.getDeviceID()) {
						if(t.getStatus() != ut.getStatus()) {
							if( ut.getStatus() == 0){
								localEventNotify(new WiKIDEvent(2, updatedUser, new java.util.Date()));
							} else{
								localEventNotify(new WiKIDEvent(6, updatedUser, new java.util.Date()));
							}

						}
					}
				}
			}
		}

	}

	/**
	 * Synchronized on this instance and on the list, so events from several connection threads are
	 * written one after another, never interleaved on a stream.
	 */
	synchronized void localEventNotify(WiKIDEvent event) {

		// storing dead callbacks so we can remove them if we get an exception writing.
		synchronized (callbackClients) {
			Iterator<OutputStream> it = callbackClients.iterator();
			List<OutputStream> deadCallbacks = new ArrayList<OutputStream>();


			// A failing stream is only recorded here; removing it from the list during this
			// iteration would throw ConcurrentModificationException.
			while (it.hasNext()) {
				OutputStream cco;
				cco = it.next();
				try{
					writeEvent(cco, event);
				} catch (IOException e) {
					logger.error("Caught exception writing to callback, removing.");
					deadCallbacks.add(cco);
				}
			}
			// Removes each failed stream after the loop, so later events skip it.
			if(!deadCallbacks.isEmpty()) {
				for(int i = 0; i < deadCallbacks.size(); i++) {
					callbackClients.remove(deadCallbacks.get(i));
				}
				deadCallbacks.clear();
			}
		}
	}

	/**
	 * Writes the event to one callback client: CallBackListener (8385) registers ObjectOutputStreams,
	 * transaction 8 the raw 8388 stream, whose client reads one line of XML at a time.
	 */
	static void writeEvent(OutputStream cco, WiKIDEvent event) throws IOException {
		// writeUTF can encode at most 65535 bytes; a larger serialized event throws an
		// IOException, and localEventNotify then drops the stream.
		if (cco instanceof ObjectOutputStream) {
			((ObjectOutputStream) cco).writeUTF(xs.toXML(event));
		} else {
			cco.write((event.toXml() + "\n").getBytes());
		}
		// Flushed per event so clients see each one at once.
		cco.flush();
	}

	/**
	 * This and the following private and protected methods pass their arguments straight to
	 * wAuthImpl and return its result unchanged.
	 */
	private List<RegistrationCode> getRegistrationCodes(Connection con) throws SQLException{
		return this.wAuthImpl.getRegistrationCodes(con);
	}

	private int deleteDevice(Connection con, long deviceID) throws SQLException {
		return this.wAuthImpl.deleteDevice(con, deviceID);
	}

	private byte[] getDomainHash(final Connection con, final String registered_url) throws SQLException {
		return this.wAuthImpl.getDomainHash(con, registered_url);
	}

	private boolean checkCredentials(final String userid, final String passcode, final String domainCode, final Connection con) throws SQLException {
		return this.wAuthImpl.checkCredentials(userid, passcode, domainCode, con);
	}

	private void markActivity(final Connection con, final long id_usermap) throws SQLException	{
		this.wAuthImpl.markActivity(con, id_usermap);
	}

	private void resetBadAttempts(Connection con, String domaincode, String userid) throws SQLException {
		this.wAuthImpl.resetBadAttempts(con, domaincode, userid);
	}

	private void badAttempt(String userid, String servercode, Connection con)  throws SQLException{
		this.wAuthImpl.badAttempt(userid, servercode, con);
	}

	private void incrementBadPasscodeCounter(final Connection con, final String domaincode, final String userID, final int curr_max_count, final boolean disable) 
	throws SQLException {
		this.wAuthImpl.incrementBadPasscodeCounter(con, domaincode, userID, curr_max_count, disable);
	}

	private boolean chapVerify(String userid, String domainCode, byte[] chapPassword, byte[] chapChallenge, Connection con) throws SQLException{		return this.wAuthImpl.chapVerify(userid, domainCode, chapPassword, chapChallenge, con);}

	private boolean checkOffCredentials(final String userid, 
			final String challenge, final String response, 
			final String domainCode, final Connection con) throws SQLException {
		return this.wAuthImpl.checkOffCredentials(userid, challenge, response, domainCode, con);
	}

	private boolean chapOffVerify(String userid, String offlineChallenge, 
			String domainCode, byte[] chapPassword, byte[] chapChallenge, Connection con) 
	throws SQLException {
		return this.wAuthImpl.chapOffVerify(userid, offlineChallenge, domainCode, chapPassword, chapChallenge, con);
	}

	private boolean chapCompare(String generated, byte[] chapPassword, byte[] chapChallenge, String userid) 
	throws NoSuchProviderException, NoSuchAlgorithmException{
		return this.wAuthImpl.chapCompare(generated, chapPassword, chapChallenge, userid);
	}


	protected Object[] registerUsername(final String uname, final String regCode, final String domainCode, 
			final String groupName, final Connection con) throws SQLException {
		return this.wAuthImpl.registerUsername(uname, regCode, domainCode, groupName, con);
	}

	private boolean addNewUserToGroup(Connection con, long id_usermap, String groupName) 
	throws SQLException{
		return this.wAuthImpl.addNewUserToGroup(con, id_usermap, groupName);
	}

	protected int addRegisterUsername(final String uname, final String regCode, final String domainCode, 
			final String passcode, final Connection con) throws SQLException{
		return this.wAuthImpl.addRegisterUsername(uname, regCode, domainCode, passcode, con);
	}

	protected int addRegisterUsername(final String uname, final String regCode, final String domainCode, 
			final Connection con) throws SQLException{
		return this.wAuthImpl.addRegisterUsername(uname, regCode, domainCode, con);
	}

	protected List<PreRegistration> addRegistrations(List<PreRegistration> preRegistrations, boolean overrideExisting, Connection con) {
		return this.wAuthImpl.addRegistrations(preRegistrations, overrideExisting, con);
	}

	private String addPreRegToDB(final Connection con, final String userID, final String preRegistrationCode, 
			final String domainCode, final String group, final boolean overrideExisting) throws SQLException {
		return this.wAuthImpl.addPreRegToDB(con, userID, preRegistrationCode, domainCode, group, overrideExisting);
	}

	protected int groupAdd(final String username, final String group, final String domainCode, boolean invert,  final Connection con) throws SQLException {
		return this.wAuthImpl.groupAdd(username, group, domainCode, invert, con);
	}

	protected int preRegister(final String preRegistrationCode, final String tokenRegistrationCode, final String domainCode, final Connection con) throws SQLException {
		return this.wAuthImpl.preRegister(preRegistrationCode, tokenRegistrationCode, domainCode, con);
	}

	private String computeHashValue(final MessageDigest hash, byte[] dPub, String dPIN, String ccode, byte[] offKey, String scode, byte[] sPub) {
		return this.wAuthImpl.computeHashValue(hash, dPub, dPIN, ccode, offKey, scode, sPub);
	}

	private String debugEncode(byte[] data) {
		return this.wAuthImpl.debugEncode(data);
	}


	/**
	 * Static nested class that holds an explicit wAuth reference; it is created during field
	 * initialization and turns each reportEvent from wAuthImpl into a localEventNotify on that
	 * server.
	 */
	static class EventReportCallback implements wAuthEventCallback {
		private final wAuth wauth;

		EventReportCallback(final wAuth wauth){
			this.wauth = wauth;
		}

		@Override
		public void reportEvent(final WiKIDEvent event) {
			wauth.localEventNotify(event);
		}
	}
}
