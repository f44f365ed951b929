/*
 * Servlet for device pre-registration. doPost Base64-decodes the Payload header after dropping '@'
 * marks, and process reads the D, S, a, lck and cv parameters, picks the RSA transform and AES
 * mode from cv, loads the domain keys over a pooled connection and runs
 * DeviceTransactionExec.preRegister for action 0. Every reply, including the single error byte 5
 * and the "Invalid Request" text, goes out Base64-encoded in the Payload response header with an
 * empty body. The keyList built in init is shared by all requests this instance serves.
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
 * PreRegister -- handles the device pre-registration request.
 */
public class PreRegister extends HttpServlet {
	private static final Logger log = LogManager.getLogger();

	Properties wikidCodeProperties = null;
	private keyList keys;

	/* overrides method in HttpServlet */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Built once per servlet instance with fixed arguments; a database or driver-loading
			// failure becomes a ServletException so the container does not put the servlet in
			// service.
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
		byte[] txData = Base64.getDecoder().decode(data);
		log.debug("un-encoded data length:" + txData.length);

		process(txData, request, response);
	}

	/**
	 * Does the business logic to process the data from the comns layer and prepare a response.
	 */
	private void process(byte[] txData, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Stays -1 when "a" is absent or not a number (Integer.parseInt(null) also throws
			// NumberFormatException), which lands in the switch's default branch and answers
			// "Invalid Request".
			int requestAction = -1;
			Connection con = null;
			// A non-numeric "D" throws here, and the outer handler answers 5.
			long deviceID = (request.getParameter("D") == null ? -1 : Long.parseLong(request.getParameter("D")));
			String domainCode = Sanitizer.domainCode(request.getParameter("S"));

			try {
				requestAction = Integer.parseInt(request.getParameter("a"));
				log.debug("Determined requested action: " + requestAction);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				log.error("IO error during registration -- received action: "
						+ Sanitizer.encodeAsIs(request.getParameter("a")), nfe);
			}

			// True only for the exact value "1"; "true" or "01" give false.
			boolean lockedToken = (request.getParameter("lck") == null) ? false
					: (request.getParameter("lck").equals("1")) ? true : false;

			// Defaults to 1, and a non-numeric cv is logged and ignored. Only 2 selects OAEP with
			// SHA-256 and AES-GCM, so cv=2 gives that pair while cv=1 or cv=3 gives PKCS#1 padding
			// and the Default AES type.
			int cryptoVersion = 1;

			try {
				if (request.getParameter("cv") != null)
					cryptoVersion = Integer.parseInt(request.getParameter("cv"));
			} catch (NumberFormatException e) {
				log.debug("Invalid value for request parameter cv");
			}

			wJceEncKeys.RSA_TRANSFORM transform = cryptoVersion == 2
					? wJceEncKeys.RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING
					: wJceEncKeys.RSA_TRANSFORM.RSA_ECB_PKCS1PADDING;

			DeviceTransactionExec.AES_TYPE aesType = cryptoVersion == 2 ? DeviceTransactionExec.AES_TYPE.AES_GCM
					: DeviceTransactionExec.AES_TYPE.Default;

			try {
				con = PooledConnectionManager.getConnection();
				log.debug("Acquired database connection from the pool.");

				// Determine the domain keys and factory.
				wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];

				// The one-slot array is an out parameter: the call returns the domain keys and
				// stores the matching key factory in slot 0, read on the next line.
				wEncKeys domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut, transform);
				wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];
				log.debug("Successfully loaded domain keys for transaction.");

				// Resolve the client type.
				TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));

				// A fresh executor per request, built with the shared keyList and the RSA
				// transform chosen from cv.
				DeviceTransactionExec dte = new DeviceTransactionExec(keys, true, lockedToken, transform);

				switch (requestAction) {
				case 0:
					log.debug("Beginning Pre-register ...");
					byte[] reply = dte.preRegister(deviceID, domainCode, txData, con, wkeyfactory, domKeys, aesType);
					sendReply(response, reply);
					log.debug("Done with Pre-register.");
					break;
				default:
					log.debug("invalid action request: " + requestAction);
					sendReply(response, "Invalid Request".getBytes());
					break;
				}
			} catch (SQLException e) {
				// requestAction only picks the log wording; both cases answer with the single byte
				// 5.
				if (requestAction == 0) {
					log.error("DB Error in Registration Phase 1", e);
				} else {
					log.error("DB Error in Registration Phase 2", e);
				}
				sendReply(response, new byte[]{5});
			} finally {
				// Runs whether the switch completes or throws; con is still null if getConnection
				// itself failed.
				PooledConnectionManager.closeConnection(con);
			}
		} catch (Exception e) {
			// Any other failure is logged and answered 5, as the database errors of preRegister.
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
		// An IOException is logged and swallowed, so it never propagates out of a reply. Example:
		// the error reply {5} is sent as Payload "BQ==" with content length 0.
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
