/*
 * Servlet with two device actions chosen by the "a" parameter: 0 sends the device public key
 * through DeviceTransactionExec.sendPublicKey, and 1 runs the pre-registration domain lookup
 * through getPreRegDomain. doPost Base64-decodes the Payload header after dropping '@' marks.
 * process reads D, S, CT, lck and cv, loads the domain keys over a pooled connection and resolves
 * the client type from the User-Agent header. Replies, including the error byte 5 and "Invalid
 * Request", go Base64-encoded in the Payload response header with an empty body, and the keyList
 * built in init serves every request.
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

/**
 * PreRegisterLookup -- sends the device public key or performs the pre-registration domain lookup.
 */
public class PreRegisterLookup extends HttpServlet {
	private static final Logger log = LogManager.getLogger();

	Properties wikidCodeProperties = null;
	private keyList keys;

	/* overrides method in HttpServlet */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Built once per instance; SQL or class-loading failures are rethrown as
			// ServletException so the servlet does not enter service.
			keys = new keyList("wikidadmin", "");
		} catch (java.sql.SQLException sqle) {
			sqle.printStackTrace();
			throw new ServletException(sqle);
		} catch (java.lang.ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ServletException(cnfe);
		}
	}

	public void destroy() {
		// Runs the base teardown first, then shuts down the connection pool.
		super.destroy();
		PooledConnectionManager.shutdown();
	}

	/**
	 * Entry point when a POST request is received.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// retrieve transaction payload.
		String data = request.getHeader("Payload");
		data = data.replace("@", "");
		log.debug("encoded data length:" + data.length());
		// A malformed Payload makes decode throw IllegalArgumentException here, before process
		// runs, so it leaves doPost instead of being answered with byte 5.
		byte[] txData = Base64.getDecoder().decode(data);
		log.debug("un-encoded data length:" + txData.length);

		process(txData, request, response);
	}

	/**
	 * Does the business logic to process the data from the comns layer and prepare a response.
	 */
	private void process(byte[] txData, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Stays -1 when "a" is missing or non-numeric, which reaches the default branch and
			// answers "Invalid Request".
			int requestAction = -1;
			Connection con = null;
			long deviceID = (request.getParameter("D") == null ? -1 : Long.parseLong(request.getParameter("D")));
			String domainCode = Sanitizer.domainCode(request.getParameter("S"));
			request.getParameter("EID");

			// -1 when "CT" is absent; a non-numeric value throws, and the outer handler answers 5.
			int id_cryptotype = (null != request.getParameter("CT")) ? Integer.parseInt(request.getParameter("CT")) : -1;

			try {
				requestAction = Integer.parseInt(request.getParameter("a"));
				log.debug("Determined requested action: " + requestAction);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				log.error("IO error during registration -- received action: "
						+ Sanitizer.encodeAsIs(request.getParameter("a")), nfe);
			}

			// True only for the exact string "1".
			boolean lockedToken = (request.getParameter("lck") == null) ? false
					: (request.getParameter("lck").equals("1")) ? true : false;

			// Stays 1 unless cv parses, and a non-numeric value is only logged. Only the value 2
			// changes behaviour below.
			int cryptoVersion = 1;

			try {
				if (request.getParameter("cv") != null)
					cryptoVersion = Integer.parseInt(request.getParameter("cv"));
			} catch (NumberFormatException e) {
				log.debug("Invalid value for request parameter cv");
			}

			try {
				con = PooledConnectionManager.getConnection();
				log.debug("Acquired database connection from the pool.");

				// Determine the domain keys and factory.
				wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];

				wEncKeys domKeys;
				// cv=2 asks for the domain keys under OAEP with SHA-256; any other version uses
				// the overload without a transform argument.
				if (cryptoVersion == 2) {
					domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut,
							wJceEncKeys.RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING);
				} else {
					domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut);
				}
				// getDomKeyAndFactory stores the factory in slot 0 of the array, used as an out
				// parameter.
				wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];

				log.debug("Successfully loaded domain keys for transaction.");

				// Resolve the client type.
				long clientType = TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));

				wJceEncKeys.RSA_TRANSFORM transform;
				DeviceTransactionExec.AES_TYPE aesType;
				// Same cv rule as the key lookup: 2 gives OAEP with SHA-256 and AES-GCM, and
				// anything else gives PKCS#1 padding and Default AES. Only action 1 receives
				// these, together with clientType and the CT value, which is -1 when absent.
				if (cryptoVersion == 2) {
					transform = wJceEncKeys.RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING;
					aesType = DeviceTransactionExec.AES_TYPE.AES_GCM;
				} else {
					transform = wJceEncKeys.RSA_TRANSFORM.RSA_ECB_PKCS1PADDING;
					aesType = DeviceTransactionExec.AES_TYPE.Default;
				}
				// Built with the shared keyList but no transform argument; action 1 is given
				// transform and aesType per call instead.
				DeviceTransactionExec dte = new DeviceTransactionExec(keys, true, lockedToken);

				switch (requestAction) {
				case 0:
					log.debug("Sending device public key ...");
					byte[] reply = dte.sendPublicKey(domainCode, txData, con, wkeyfactory, domKeys, id_cryptotype,
							clientType);
					sendReply(response, reply);
					log.debug("Done sending device public key.");
					break;
				case 1:
					log.debug("Beginning pre-reg domain lookup ...");
					// reply is the variable declared in case 0: the switch body is one scope, so
					// it is visible here and is assigned before use.
					reply = dte.getPreRegDomain(request, txData, con, domKeys, id_cryptotype, clientType, response,
							transform, aesType);
					sendReply(response, reply);
					log.debug("Done with pre-reg domain lookup.");
					break;
				default:
					log.debug("invalid action request: " + requestAction);
					sendReply(response, "Invalid Request".getBytes());
					break;
				}
			} catch (SQLException e) {
				// Action 0 is logged as Phase 1 and anything else as Phase 2; both answer byte 5.
				if (requestAction == 0) {
					log.error("DB Error in Registration Phase 1", e);
				} else {
					log.error("DB Error in Registration Phase 2", e);
				}
				sendReply(response, new byte[]{5});
			} finally {
				// Runs on every exit from the block; con is null if getConnection threw.
				PooledConnectionManager.closeConnection(con);
			}
		} catch (Exception e) {
			// Any other failure is logged and answered 5.
			log.error(e, e);
			sendReply(response, new byte[]{5});
		}
	}

	/**
	 * Sends a reply to the provided response stream.
	 * 
	 * @param response
	 * @param reply
	 */
	private void sendReply(HttpServletResponse response, byte[] reply) {
		// An IOException is logged and dropped, so it never propagates to process. The "Invalid
		// Request" reply's 15 ASCII bytes become a 20-character Base64 value.
		try {
			log.debug("Sending reply to client...");
			response.setContentType("image/vnd.wap.wbmp");
			response.setHeader("Cache-Control", "must-revalidate, no-store");
			log.debug("un-encoded data length:" + reply.length);
			String payload = Base64.getEncoder().encodeToString(reply);
			payload = payload.replace('\n', '@');
			log.debug("encoded data length:" + payload.length());
			response.setHeader("Payload", payload);
			response.setContentLength(0);
			response.flushBuffer();
			log.debug("Completed sending reply.");
		} catch (IOException e) {
			log.error(e, e);
		}
	}
}
