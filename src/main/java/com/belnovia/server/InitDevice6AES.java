/*
 * Serves the same exchange as the other servlet: action 0 is device configuration, action 1 is PIN
 * setup, and data moves as a Base64 "Payload" header in both directions. It requests RSA with OAEP
 * SHA-256 padding when loading the domain keys and building the DeviceTransactionExec, and AES-GCM
 * in both transaction calls. Failures are reported with HTTP status codes rather than a reply
 * byte. A missing or empty payload gets 406, undecodable Base64 or a non-numeric action gets 400,
 * and any other exception in process gets 500. Successful replies and unknown-action replies still
 * go through sendReply with an empty body.
 */
package com.belnovia.server;

import com.belnovia.client.TokenClientType;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wJceEncKeys;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.Sanitizer;
import com.belnovia.util.keyList;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitDevice6AES extends HttpServlet {

	private final static Logger log = LogManager.getLogger();

	Properties wikidCodeProperties = null;
	/**
	 * Created once in init and passed to the DeviceTransactionExec of every request.
	 */
	private keyList keys;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Any failure to build the key list is rethrown as ServletException, so the servlet does
		// not enter service.
		try {
			this.keys = new keyList("wikidadmin","");
		} catch (SQLException | ClassNotFoundException sqle) {
			sqle.printStackTrace();
			throw new ServletException(sqle);
		} 
	}

	/**
	 * Calls the superclass first, then shuts down the connection pool that process uses.
	 */
	public void destroy() {
		super.destroy();
		PooledConnectionManager.shutdown();
	}

	/**
	 * One decoder instance is shared by all requests instead of being created on each call.
	 */
	private final static java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
	private final static java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();

	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		byte[] txData;
		// read in the incoming encrypted stream and send to process for decryption and action
		String data = request.getHeader("Payload");
		
		// Rejects the request before any decoding, so process never receives empty input; a
		// missing header returns 406 and no Payload header.
		if(null == data || data.length() == 0) {
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
			return;
		}
		// Strips the '@' characters that sendReply uses in place of newlines.
		data = data.replace("@", "");

		log.debug("encoded data length:" + data.length());

		// Malformed Base64 is answered with 400 here and never reaches process.
		try {
			txData = decoder.decode(data);
		} catch (Exception e) {
			log.error("Error decoding payload", e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		log.debug("un-encoded data length:" + txData.length);

		// Send the data off for processing
		process(txData, request, response);
	}
	
	/**
	 * Validate and process the parameters of the request.  After validating and
	 * preparing, then route to the appropriate action based on the requested
	 * action.
	 * 
	 * @param txData Client data that will be processed.
	 * @param response Servlet response to return data.
	 * @throws IOException if an error response cannot be sent.
	 */
	private void process(byte[] txData, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {

			int requestAction = -1;
			Connection con = null;
			// An absent "D" or "CT" becomes -1; a non-numeric value throws NumberFormatException,
			// which the outer catch turns into 500.
			Long deviceID = 
				null == request.getParameter("D") ?
						-1 : Long.parseLong(request.getParameter("D"));
			String domainCode = Sanitizer.domainCode(request.getParameter("S"));
			String embedded_id = request.getParameter("EID");
			int id_cryptotype = 
				null == request.getParameter("CT") ? 
						-1 : Integer.parseInt(request.getParameter("CT"));

			// A bad action is answered at once with 400. This return comes before a connection is
			// borrowed, so nothing needs closing.
			try {
				requestAction = Integer.parseInt(request.getParameter("a"));
				log.debug("Determined requested action: " + requestAction);
			} catch(NumberFormatException nfe) {
				log.error("IO error during registration -- received action: " +
						Sanitizer.encodeAsIs(request.getParameter("a")), nfe);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// Only the exact value "1" marks the token as locked.
			boolean lockedToken = request.getParameter("lck") != null && 
				request.getParameter("lck").equals("1");

			try {
				con = PooledConnectionManager.getConnection();
				log.debug("Acquired database connection from the pool.");

				// load up key factory
				wEncKeysFactory[] wkeyfactoryOut= new wEncKeysFactory[1];
				wEncKeys domKeys;
				wEncKeysFactory wkeyfactory;
				// Any failure while loading the keys is logged and rethrown as WikidException,
				// which the outer catch answers with 500. The factory is read from slot 0 only
				// after the call returns normally.
				try {
					domKeys =  ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut, wJceEncKeys.RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING);
					wkeyfactory = wkeyfactoryOut[0];
				} catch (Exception ex) {
					log.error("unable to load domain keys and factory: ", ex);
					throw new WikidException("Could not load WiKID key factory for domain", ex);
				}
				log.debug("Successfully loaded domain keys for transaction.");
				long clientType = TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));

				// Uses the same RSA transform as the key loading above.
				DeviceTransactionExec dte = new DeviceTransactionExec(
						this.keys, true, lockedToken, wJceEncKeys.RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING);

				switch (requestAction) {
				case 0:
					log.debug("Sending device config ...");
					byte[] reply = dte.sendDeviceConfig(domainCode, txData, con, wkeyfactory, domKeys, id_cryptotype, clientType, DeviceTransactionExec.AES_TYPE.AES_GCM);
					sendReply(response, reply);
					log.debug("Done sending device config.");
					break;
				case 1:
					log.debug("Beginning device PIN ...");
					reply = dte.setDevicePIN(deviceID, domainCode, txData, con, wkeyfactory, domKeys, embedded_id, DeviceTransactionExec.AES_TYPE.AES_GCM);
					sendReply(response, reply);
					log.debug("Done with device PIN.");
					break;
				// Only actions that parsed as numbers but are neither 0 nor 1 reach this branch,
				// because a parse failure has already returned 400.
				default:
					log.debug("invalid action request: " + requestAction);
					sendReply(response, "Invalid Request".getBytes());
					break;
				}

			} finally {
				// There is no SQLException branch, so database errors go to the outer catch after
				// the connection is handed back here.
				PooledConnectionManager.closeConnection(con);
			}
		} catch (Exception e) {
			log.error(e, e);
			// Parameter, pool, key-loading and transaction failures all end here with status 500
			// and no Payload header.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
	}

	private void sendReply(HttpServletResponse response, byte[] reply) {
		try {
			log.debug("Sending reply to client...");

			response.setContentType("image/vnd.wap.wbmp");
			response.setHeader("Cache-Control", "must-revalidate, no-store");

			log.debug("un-encoded data length:" + reply.length);
			String payload = Base64.getEncoder().encodeToString(reply);
			payload = payload.replace('\n', '@');
			log.debug("encoded data length:" + payload.length());
			response.setHeader("Payload", payload);

			// The answer is carried only by the Payload header: the body length is 0, and
			// flushBuffer commits the headers immediately.
			response.setContentLength(0);			
			response.flushBuffer();

			log.debug("Completed sending reply.");		
		} catch (IOException e) {
			// A failure while committing is only logged, using the exception message as the log
			// text, and the caller is not told.
			log.error(e.getMessage(), e);
		}
	}
}
