/*
 * Servlet that takes a Base64 key-exchange payload from the Payload request header and passes the
 * decoded bytes, with the request, to KeyExchange.exchangeKeys using AES-GCM. The result goes back
 * Base64-encoded in the Payload response header, with an empty body. A missing or empty header is
 * answered 406, an undecodable one 400, and any exchange failure 500 if the response is not yet
 * committed.
 */
package com.belnovia.server;

import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.Config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyUtil extends HttpServlet {
	private static final Logger log = LogManager.getLogger();

	/**
	 * Built once at class load by plain concatenation, so BASEPATH must end with a path separator;
	 * a BASEPATH of /opt/w/ gives /opt/w/conf/WikidCode.properties.
	 */
	public static final String PROPERTIESFILE = Config.getValue("BASEPATH") + "conf/WikidCode.properties";

	public KeyUtil() {
		super();
	}

	public void destroy() {
		PooledConnectionManager.shutdown();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		log.debug("Request Content-Length: " + request.getHeader("Content-Length"));

		byte[] txData; // transaction payload (decoded)

		// retrieve transaction payload.
		String data = request.getHeader("Payload");
		if (data == null || data.length() == 0) {
			log.warn("Token request payload was null or empty");
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
			return;
		}

		try {
			// '@' marks stand where sendReply put line breaks and are stripped first; any other
			// character outside the Base64 alphabet makes decode throw IllegalArgumentException,
			// which is answered 400. Example: "QUJD@" becomes "QUJD" and decodes to 3 bytes.
			data = data.replace("@", "");
			log.debug("encoded data length:" + data.length());

			txData = Base64.getDecoder().decode(data);
			log.debug("un-encoded data length:" + txData.length);
		} catch (Exception e) {
			log.error("Error decoding token payload", e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		try {
			KeyExchange keyExchange = new KeyExchange();
			log.debug("Beginning key exchange processing...");
			byte[] reply = keyExchange.exchangeKeys(txData, request, DeviceTransactionExec.AES_TYPE.AES_GCM);
			sendReply(response, reply);
			log.debug("Passcode request processing successfully completed.");
		} catch (Exception e) {
			log.error("Error processing token request", e);
			// sendReply flushes and commits the response, so a failure after it cannot change the
			// status; sendError on a committed response would throw IllegalStateException.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

    /**
     * Sends a reply to the provided response stream.
     * 
     * @param response
     * @param reply
     *            reply data
     * @throws IOException
     */
	private void sendReply(HttpServletResponse response, byte[] reply) throws IOException {
		response.setContentType("image/vnd.wap.wbmp");
		response.setHeader("Cache-Control", "must-revalidate, no-store");

		log.debug("un-encoded data length:" + reply.length);
		String payload = Base64.getEncoder().encodeToString(reply);

		payload = payload.replace('\n', '@');

		log.debug("encoded data length:" + payload.length());

		response.setHeader("Payload", payload);
		// The reply travels only in the header, so the body length is declared 0.
		response.setHeader("Content-Length", Integer.toString(0));

		response.flushBuffer();
	}
}
