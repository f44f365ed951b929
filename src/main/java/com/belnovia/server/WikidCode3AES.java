/*
 * Servlet that reads a binary token payload from a POST body and gives it to DeviceTransactionExec
 * with its default transforms. It writes the reply bytes as the raw response body. If the length
 * is unknown, the body is buffered until the stream ends, and an empty stream is refused with 406.
 * A read error answers 400 and a processing or write error answers 500. init only logs a keyList
 * failure, so the servlet can still serve requests while keys is null.
 */
package com.belnovia.server;

import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.Config;
import com.belnovia.util.keyList;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({ "serial", "unchecked" })
public class WikidCode3AES extends HttpServlet {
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
      // On failure, keys stays null and the null is later passed to DeviceTransactionExec.
      keys = new keyList("wikidadmin", "");
    } catch (SQLException | ClassNotFoundException e) {
      log.error("Error initializing " + getClass().getSimpleName(), e);
    }
  }

  @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    Timer.getTimer();

    byte[] txData = new byte[]{};

    try {
      Timer.getTimer();
      int contentLen =  request.getContentLength();
      if (contentLen <= 0) {
        // No content length set, so read the stream until it ends
        ServletInputStream is = request.getInputStream();
        DataInputStream dis = new DataInputStream(is);
        // The buffer grows in chunks, which avoids copying the whole array for each byte.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
          while (true) {
            baos.write(dis.readByte());
          }
        } catch (EOFException eof) {
          //expected behavior when we have read the size of the byte stream
          if (baos.size() == 0) {
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
            return;
          }
          log.debug("Byte:: Got " + baos.size() + " bytes of data from stream.");
          txData = baos.toByteArray();
        }
      } else {//content length is known, read it in one go
        DataInputStream dis = new DataInputStream(request.getInputStream());
        txData = new byte[contentLen];
        // A short body makes readFully throw EOFException, which the outer catch turns into 400.
        dis.readFully(txData);
        log.debug("Bulk:: Got "+txData.length+ " bytes of POST data");
      }
    } catch (Exception e) {
      log.error("Error reading token payload", e);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }


    try {
      boolean lockedToken = request.getParameter("lck") != null && request.getParameter("lck").equals("1");

      // Takes no RSA transform, unlike the other constructor call, so the defaults of
      // DeviceTransactionExec apply.
      DeviceTransactionExec dte = new DeviceTransactionExec(keys, true, lockedToken);

      log.debug("Beginning passcode request processing...");
      byte[] reply = dte.processPasscodeRequest(txData, request);

      sendReply(response, reply);
      log.debug("Passcode request processing successfully completed.");
      return;
    } catch (Exception e) {
      log.error("Error processing token data", e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
  }

  // Write errors are thrown, not logged, so they reach the catch in doPost and give the 500 path.
  private void sendReply(HttpServletResponse response, byte[] reply) throws IOException {
    response.setContentType("image/vnd.wap.wbmp");
    response.setHeader("Cache-Control", "must-revalidate, no-store");

    OutputStream out = response.getOutputStream();
    out.write(reply);
    // Closing commits the response.
    out.close();
    log.debug("Sent " + reply.length + " bytes to client.");
  }

  private void sendError(int code, HttpServletResponse res) {
    try {
      OutputStream out = res.getOutputStream();
      out.write(code);
      out.close();      
    }
    catch(IOException ioe) {
      log.error("Exception writing error reply", ioe);
    }
  }                  
}
