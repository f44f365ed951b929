/*
 * Servlet that reads a binary token payload from a POST body and gives it to DeviceTransactionExec
 * with RSA OAEP SHA-256 and AES-GCM. It writes the returned bytes back as the raw response body.
 * init builds one keyList, and every request uses it; destroy shuts the shared connection pool. A
 * failure while reading the byte stream answers with a single byte 100. Any other read failure
 * answers 400, and a processing failure answers 500.
 */
package com.belnovia.server;

import com.belnovia.crypto.wJceEncKeys;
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
public class WikidCode32AES extends HttpServlet {
  private static final Logger log = LogManager.getLogger();
  public final static String PROPERTIESFILE = Config.getValue("BASEPATH") + "conf/WikidCode.properties";
  
  // Set once in init and read by every request thread.
  keyList keys;
  
  public void destroy() {
    PooledConnectionManager.shutdown();
  }
  
  public void init(ServletConfig config) throws ServletException {
    try {
      keys = new keyList("wikidadmin", "");
    } catch (SQLException sqle) {
      log.error(sqle.getMessage(), sqle);
      // Rethrowing keeps the container from putting the servlet into service without keys.
      throw new ServletException(sqle);
    } catch (ClassNotFoundException cnfe) {
      log.error(cnfe.getMessage(), cnfe);
      throw new ServletException(cnfe);
    }
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      
      byte[] txData = new byte[] {};
      byte[] temp = null;
    
      try {
          int contentLen =  request.getContentLength();
          // getContentLength is -1 when the length is unknown, as with a chunked body, so this
          // branch reads the stream to its end.
          if (contentLen <= 0) {
              ServletInputStream is = request.getInputStream();
              DataInputStream dis = new DataInputStream(is);

              log.debug("bytes available: " + is.available());

              try {
                while (true) { //let the exception handle the exit
                  // Each byte grows the array by one and copies it. Reading 4 bytes copies 0+1+2+3
                  // = 6 bytes, so the cost rises with the square of the payload size.
                  temp = new byte[txData.length + 1];
                  System.arraycopy(txData, 0, temp, 0, txData.length);
                  temp[txData.length] = dis.readByte();
                  txData = temp;
                }
              } catch (EOFException eof) {
                // EOF is the normal way out. An empty body leaves txData at zero length, and that
                // still goes on to processing.
                log.debug("Byte:: Got " + txData.length + " bytes of POST data");
              } catch (Exception ex) {
                log.error("ERROR100:Processing POST input", ex);
                // The status stays at its default; the client sees only the one byte written by
                // sendError.
                sendError(100, response);
                return;
              }
            } else {//content length is known, read it in one go
              DataInputStream dis = new DataInputStream(request.getInputStream());
              txData = new byte[contentLen];
              // If the body is shorter than the declared length, readFully throws EOFException and
              // the outer catch answers 400.
              dis.readFully(txData);
              log.debug("Bulk:: Got "+txData.length+ " bytes of POST data");
            }
          } catch (Exception e) {
                log.error("Error reading token payload", e);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
          }
        
        try {
            // Only the exact value "1" marks a locked token; a missing or different value gives
            // false.
            boolean lockedToken = request.getParameter("lck")!=null && request.getParameter("lck").equals("1");
            DeviceTransactionExec dte = new DeviceTransactionExec(keys, true,lockedToken,wJceEncKeys.RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING);
            
            
            log.debug("Beginning passcode request processing...");
            byte[] reply = dte.processPasscodeRequest(txData, request,DeviceTransactionExec.AES_TYPE.AES_GCM);

 
            sendReply(response, reply);
            log.debug("Passcode request processing successfully completed.");
            return;
        } catch (Exception e) {
            log.error("Error processing token data", e);
            // sendReply handles its own IOExceptions, so write failures never reach this catch.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
  }
  
  private void sendReply(HttpServletResponse response, byte[] reply) {
      try {
          response.setContentType("image/vnd.wap.wbmp");
          // no-store keeps caches from keeping or replaying this reply.
          response.setHeader("Cache-Control", "must-revalidate, no-store");

          OutputStream out = response.getOutputStream();
          out.write(reply);
          // Closing the stream commits the response.
          out.close();
          log.debug("Sent " + reply.length + " bytes to client.");
      } catch (IOException ie) {
          log.error(ie, ie);
      }
  }
  
  private void sendError(int code, HttpServletResponse res)
  {
       try
       {
          OutputStream out = res.getOutputStream();
          // write(int) sends only the low 8 bits, so a code of 100 becomes one byte with value
          // 100.
          out.write(code);
          out.close();      
      }
      catch(IOException ioe)
      {
        log.error("Exception writing error reply", ioe);
      }
  }                  
}
