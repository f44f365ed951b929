/*
 * Handles a device setup exchange over HTTP POST that does not use the request body. The encrypted
 * client data arrives Base64-encoded in a "Payload" request header, and the answer goes back
 * Base64-encoded in a "Payload" response header with an empty body. doPost decodes the header and
 * hands the bytes to process. process reads the query parameters, borrows a pooled database
 * connection, loads the domain keys and a key factory, and routes action 0 to device configuration
 * and action 1 to PIN setup through a DeviceTransactionExec that holds the key list made once in
 * init. Replies from process, including its failures, are written by sendReply.
 */
package com.belnovia.server;

import com.belnovia.client.TokenClientType;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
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

public class InitDevice5AES extends HttpServlet {

	private final static Logger log = LogManager.getLogger();

	Properties wikidCodeProperties = null;
	/**
	 * Built once in init and shared by every request, since each DeviceTransactionExec receives
	 * this same instance.
	 */
	private keyList keys;

	/**
	 * Creates the key list before any request is served; a SQLException or ClassNotFoundException
	 * is rethrown as ServletException, so the servlet does not enter service.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		try {
			this.keys = new keyList("wikidadmin","");
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ServletException(sqle);
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ServletException(cnfe);
		}
	}

	/**
	 * Shuts down the connection pool that process borrows from when the container takes the
	 * servlet out of service.
	 */
	public void destroy() {
		PooledConnectionManager.shutdown();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// read in the incoming encrypted stream and send to process for decryption and action
		String data = request.getHeader("Payload");
		// '@' characters are dropped before decoding, the reverse of sendReply, which turns
		// newlines into '@'; for example "QUJD@" becomes "QUJD", which decodes to 3 bytes.
		data = data.replace("@", "");
		log.debug("encoded data length:" + data.length());
		// Invalid Base64 throws IllegalArgumentException here, before process is called, so
		// process's catch that answers 5 does not apply to it.
		byte[] txData = Base64.getDecoder().decode(data);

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
	 */
	private void process(byte[] txData, HttpServletRequest request, HttpServletResponse response) {
		try {

			int requestAction = -1;
			Connection con = null;
			// An absent "D" becomes -1. A non-numeric "D" or "CT" throws, and the outer catch
			// answers 5.
			Long deviceID = 
				null == request.getParameter("D") ?
						-1 : Long.parseLong(request.getParameter("D"));
			String domainCode = Sanitizer.domainCode(request.getParameter("S"));
			String embedded_id = request.getParameter("EID");
			int id_cryptotype = 
				null == request.getParameter("CT") ? 
						-1 : Integer.parseInt(request.getParameter("CT"));

			// A missing or non-numeric "a" is only logged: requestAction stays -1, so the switch
			// takes the default branch and answers "Invalid Request".
			try {
				requestAction = Integer.parseInt(request.getParameter("a"));
				log.debug("Determined requested action: " + requestAction);
			} catch(NumberFormatException nfe) {
				nfe.printStackTrace();
				log.error("IO error during registration -- received action: " +
						Sanitizer.encodeAsIs(request.getParameter("a")), nfe);
			}

			// Only the exact value "1" marks the token as locked; an absent "lck" or any other
			// value means unlocked.
			boolean lockedToken = request.getParameter("lck") != null && 
				request.getParameter("lck").equals("1");

			try {
				con = PooledConnectionManager.getConnection();
				log.debug("Acquired database connection from the pool.");

				// load up key factory
				wEncKeysFactory[] wkeyfactoryOut= new wEncKeysFactory[1];
				wEncKeys domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut);
				wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];
				log.debug("Successfully loaded domain keys for transaction.");
				
				long clientType = TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));

				DeviceTransactionExec dte = new DeviceTransactionExec(
					this.keys, true, lockedToken);

				switch(requestAction) {
				case 0:
					log.debug("Sending device config ...");
					byte[] reply = dte.sendDeviceConfig(domainCode, txData, con, wkeyfactory, domKeys, id_cryptotype, clientType);
					sendReply(response, reply);
					log.debug("Done sending device config.");
					break;
				case 1:
					log.debug("Beginning device PIN ...");
					reply = dte.setDevicePIN(deviceID, domainCode, txData, con, wkeyfactory, domKeys, embedded_id);
					sendReply(response, reply);
					log.debug("Done with device PIN.");
					break;
				default:
					log.debug("invalid action request: " + String.valueOf(requestAction));
					sendReply(response, "Invalid Request".getBytes());
					break;
				}

			} catch (SQLException e) {

				// Action 0 is logged as phase 1; any other value is logged as phase 2, including
				// -1 from an action that failed to parse.
				if(requestAction == 0) {
					log.error("DB Error in Registration Phase 1", e);
				} else {
					log.error("DB Error in Registration Phase 2", e);
				}
				// A database failure answers the single byte 5, which goes out as the header value
				// "BQ==".
				sendReply(response, new byte[]{5});

			} finally {

				// Runs on every exit from the inner try, so the borrowed connection is handed back
				// even when an action fails.
				PooledConnectionManager.closeConnection(con);
			}
		} catch (Exception e) {
			// Handles failures from key loading or the transaction calls and answers the same byte
			// 5 as a database error.
			log.error(e, e);
			sendReply(response, new byte[]{5});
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

			// The reply travels only in the Payload header: the body is declared empty with length
			// 0, and flushBuffer commits the status and headers at once.
			response.setContentLength(0);			
			response.flushBuffer();

			log.debug("Completed sending reply.");		
		} catch (IOException e) {
			// An IOException while committing is only logged, so the caller gets no sign that the
			// reply failed.
			log.error(e, e);
		}
	}
}
