/*
 * Servlet that reads a binary token payload from a POST body and runs DeviceTransactionExec with
 * both flags false, ignoring any lck parameter. It writes the reply bytes as the raw response
 * body. Read failures answer with a single byte: 100 for errors inside the byte loop and 101 for
 * any other read error. Processing has no catch, so its exceptions go to the container.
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

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({ "serial", "unchecked" })
public class WikidCode3S extends HttpServlet {
  private static final Logger log = LogManager.getLogger();
  public final static String PROPERTIESFILE = Config.getValue("BASEPATH") + "conf/WikidCode.properties";

  // Stays null if init fails, because init prints the error without rethrowing.
  keyList keys;

  public void destroy() {
    PooledConnectionManager.shutdown();
  }

  public void init(ServletConfig config) throws ServletException {
    try {
      keys = new keyList("wikidadmin", "");
    } catch (SQLException sqle) {
      sqle.printStackTrace();
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // Always set before it is used: to an empty array on the stream path, or to the declared
    // length otherwise.
    byte[] txData = null;

    try {
      int contentLen =  request.getContentLength();
      if (contentLen <= 0) {
        ServletInputStream is = request.getInputStream();
        DataInputStream dis = new DataInputStream(is);

        try {
          txData = new byte[0];
          while (true) { //let the exception handle the exit
            // Copies the whole array for every byte read, so an n-byte body costs about n*n/2 byte
            // copies.
            byte[] temp = new byte[txData.length + 1];
            System.arraycopy(txData, 0, temp, 0, txData.length);
            temp[txData.length] = dis.readByte();
            txData = temp;
          }
        } catch (EOFException eof) {
          // An empty body gives zero bytes here, and that still goes on to processing.
          log.debug("Read " + txData.length + "bytes of data from client.");
        } catch (Exception ex) {
          log.error("Error processing client input", ex);
          sendError(100, response);
          return;
        }
      } else {//content length is known, read it in one go
        DataInputStream dis = new DataInputStream(request.getInputStream());
        txData = new byte[contentLen];
        dis.readFully(txData);
        log.debug("Got chunk " + txData.length + " bytes of data from client.");
      }
    } catch (Exception e) {
      log.error("Error processing client data", e);
      // This also covers a body shorter than its declared length, because readFully throws
      // EOFException here.
      sendError(101, response);
      return;
    }


    // The lck parameter is never read here, so the locked flag is always false.
    DeviceTransactionExec dte = new DeviceTransactionExec(keys,  false,false);

    log.debug("Beginning passcode request processing...");
    // Any exception thrown here leaves doPost unhandled.
    byte[] reply = dte.processPasscodeRequest(txData, request);
    sendReply(response, reply);
    log.debug("Passcode request processing successfully completed.");
  }

  private void sendReply(HttpServletResponse response, byte[] reply) {
    try {
      response.setContentType("image/vnd.wap.wbmp");
      response.setHeader("Cache-Control", "must-revalidate, no-store");

      OutputStream out = response.getOutputStream();
      out.write(reply);
      out.close();
      log.debug("Sent " + reply.length + " bytes to client.");
    } catch (IOException ie) {
      // Write failures are only logged; the client may get a partial or empty body.
      log.error(ie, ie);
    }
  }

  private void sendError(int code, HttpServletResponse res)
  {
    try
    {
      OutputStream out = res.getOutputStream();
      out.write(code);
      out.close();      
    }
    catch(IOException ioe)
    {
      log.error("Exception writing error reply", ioe);
    }
  }                  
}
