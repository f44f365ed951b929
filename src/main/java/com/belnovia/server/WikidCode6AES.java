/*
 * Servlet that receives its token payload in a Payload request header, decodes it from Base64 and
 * gives it to DeviceTransactionExec with RSA OAEP SHA-256 and AES-GCM. The reply goes back
 * Base64-encoded in a Payload response header with an empty body. A missing or empty header
 * answers 406, a decoding failure 400, and a processing failure 500. A 500 is sent only while the
 * response is not yet committed.
 */
package com.belnovia.server;

import com.belnovia.crypto.wJceEncKeys;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.Config;
import com.belnovia.util.keyList;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({ "serial", "unchecked" })
public class WikidCode6AES extends HttpServlet {

  private static final Logger log = LogManager.getLogger();
  public final static String PROPERTIESFILE = Config.getValue("BASEPATH") + "conf/WikidCode.properties";

  keyList keys;

  @Override
  public void destroy() {
    PooledConnectionManager.shutdown();
  }

  @Override
    public void init(ServletConfig config) throws ServletException {
    try {
      keys = new keyList("wikidadmin", "");
    } catch (SQLException | ClassNotFoundException e) {
      log.error("Error initializing " + getClass().getSimpleName(), e);
      // Rethrowing keeps the container from putting the servlet into service without keys.
      throw new ServletException(e);
    }
  }

  @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    log.debug("Request Content-Length: " + request.getHeader("Content-Length"));

    String data =  request.getHeader("Payload");
    // An empty value is refused as well, so decoding always gets at least one character.
    if(data == null || data.length() == 0) {
      log.warn("Token request payload was null or empty");
      response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
      return;
    }

    byte[] txData;
    try {
      data = data.replace("@",""); //strip line-break markers from the header value
      log.debug("encoded data length:"+data.length());
      // An illegal character or bad padding throws IllegalArgumentException, which the catch below
      // turns into 400.
      txData = Base64.getDecoder().decode(data);
      log.debug("un-encoded data length:"+txData.length);

    } catch (Exception e) {
      log.error("Error decoding token payload", e);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    try {

      // Only the exact value "1" marks a locked token.
      boolean lockedToken = request.getParameter("lck") != null && request.getParameter("lck").equals("1");

      DeviceTransactionExec dte = new DeviceTransactionExec(keys, true, lockedToken,wJceEncKeys.RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING);

      log.debug("Beginning passcode request processing...");
      byte[] reply = dte.processPasscodeRequest(txData, request,DeviceTransactionExec.AES_TYPE.AES_GCM);

      sendReply(response, reply);  
      log.debug("Passcode request processing successfully completed.");
      return;
    } catch (Exception e) {
      log.error("Error processing token request", e);
      // sendReply commits the response at flushBuffer; after that, sendError would throw
      // IllegalStateException instead of sending a status.
      if(!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      return;
    }
  }

  private void sendReply(HttpServletResponse response, byte[] reply) throws IOException {
    response.setContentType("image/vnd.wap.wbmp");
    response.setHeader("Cache-Control", "must-revalidate, no-store");

    log.debug("un-encoded data length:"+reply.length);
    // Output is 4 characters per 3 bytes, rounded up: a 32-byte reply gives 44 characters.
    String payload = Base64.getEncoder().encodeToString(reply);

    payload = payload.replace('\n','@'); //mark line breaks so the header stays on one line
    log.debug("encoded data length:"+payload.length());
    response.setHeader("Payload",payload);

    // The reply is carried only in the Payload header, so the body is declared empty.
    response.setHeader("Content-Length", Integer.toString(0));

    //HttpServletResponse.flushBuffer flushes any content in the buffer, 
    //and sets the status contained in the HttpServletResponse. 
    //Any further invocations to HttpServletResponse.sendError will have no effect.
    //i.e. commits the response.
    response.flushBuffer();
  }
}
