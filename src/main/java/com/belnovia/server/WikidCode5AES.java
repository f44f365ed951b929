/*
 * Servlet that receives its token payload in a Payload request header rather than the body. It
 * removes the '@' markers, decodes the value as Base64 and gives the bytes to
 * DeviceTransactionExec. The reply goes back Base64-encoded in a Payload response header with an
 * empty body. A missing header answers 406. A bad Base64 value or a processing error is not caught
 * and goes to the container.
 */
package com.belnovia.server;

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
public class WikidCode5AES extends HttpServlet {
  
  
  private static final Logger log = LogManager.getLogger();
  public final static String PROPERTIESFILE = Config.getValue("BASEPATH") + "conf/WikidCode.properties";
  
  keyList keys;

  public void destroy() {
    PooledConnectionManager.shutdown();
  }
  
  public void init(ServletConfig config) throws ServletException {
    try {
      keys = new keyList("wikidadmin", "");
    } catch (SQLException sqle) {
      sqle.printStackTrace();
      throw new ServletException(sqle);
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
      throw new ServletException(cnfe);
    }
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        
    log.debug("Request Content-Length: " + request.getHeader("Content-Length"));
    
    String data =  request.getHeader("Payload");
    // Only a missing header is refused; an empty value decodes to zero bytes and goes on to
    // processing.
    if (data == null) {
      response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
      return;
    }
    
    // With the markers gone the value must be plain Base64. For example, "QUJD@" becomes "QUJD",
    // which decodes to 3 bytes.
    data = data.replace("@",""); //strip line-break markers from the header value
    log.debug("encoded data length:"+data.length());
    // An illegal character makes decode throw IllegalArgumentException, and nothing here catches
    // it.
    byte[] txData = Base64.getDecoder().decode(data);
    log.debug("un-encoded data length:"+txData.length);
  
    
    
    boolean lockedToken = request.getParameter("lck")!=null && request.getParameter("lck").equals("1");
        
    DeviceTransactionExec dte = new DeviceTransactionExec(keys, true,lockedToken);
    
    
    log.debug("Beginning passcode request processing...");
    byte[] reply = dte.processPasscodeRequest(txData, request);
   
    sendReply(response, reply);  
    log.debug("Passcode request processing successfully completed.");
    return;
  }
  
  private void sendReply(HttpServletResponse response, byte[] reply)
  {
    try {
      response.setContentType("image/vnd.wap.wbmp");  
      response.setHeader("Cache-Control", "must-revalidate, no-store");
      
      log.debug("un-encoded data length:"+reply.length);
      // Output is 4 characters per 3 input bytes, rounded up: a 20-byte reply gives 28 characters.
      String payload = Base64.getEncoder().encodeToString(reply);
     
      payload = payload.replace('\n','@'); //mark line breaks so the header stays on one line
      log.debug("encoded data length:"+payload.length());
      response.setHeader("Payload",payload);
      
      // The reply lives only in the header, so the declared body is empty.
      response.setHeader("Content-Length", Integer.toString(0));
      
      // Commits the status and headers, including Payload, to the client.
      response.flushBuffer();
    } catch (IOException e) {
      log.error(e, e);
    }
  }
}
