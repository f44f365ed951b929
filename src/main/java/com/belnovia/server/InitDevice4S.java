/*
 * Handles device registration for GET and POST in one method: doGet calls doPost, which reads the
 * body, parses the query parameters, loads the domain keys, and runs the config phase (a=0) or the
 * PIN phase (a=1) through a DeviceTransactionExec created with both flags false. The keyList built
 * in init is shared by all requests, and each request borrows a pooled connection that it returns
 * in finally. Only SQL and crypto exceptions are caught around the phase work. Replies go through
 * sendReply, which substitutes a one-byte body when a phase returns null.
 */
package com.belnovia.server;

import com.belnovia.client.TokenClientType;
import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.Sanitizer;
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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitDevice4S extends HttpServlet {

	private static final Logger log = LogManager.getLogger();

    Properties wikidCodeProperties = null;

    private keyList keys; // initialized at start of service


    /**
     * Initialize servlet global values: the key-pair list.
     */
    public void init(ServletConfig config) throws ServletException {

        super.init(config);
        try { 
            // Failures are printed but not rethrown, so init completes normally and keys stays
            // null if keyList cannot be built.
            keys = new keyList("wikidadmin", ""); 
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } catch (ClassNotFoundException e) {
		e.printStackTrace();
		}

    }
    
    
    
    public void destroy() {
    	// Closes the pool reached through PooledConnectionManager's static methods when the
    	// servlet is unloaded.
    	PooledConnectionManager.shutdown();
    }

    

    /**
     *GET requests are handled the same way as POST requests.
     *@param    request - the local request that holds all session data
     *@param    response - packet of data to send back to client
     */
    
    public void doGet(HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException
    {
    	this.doPost(request, response);
    }
    
    
    
    
    
       public void doPost(HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException
    {
    	log.debug("Received client connection.");
        // Starts empty so the byte loop can grow it, and so a read failure still leaves a non-null
        // array for the phase calls.
        byte [] txData = new byte[0]; // just a data holder to hold available bytes from http header
        // Stays -1 when "a" is missing or non-numeric. There is no second parse, so such requests
        // end in the switch default with "Invalid Request".
        int requestAction = -1;
        try {
            requestAction =
			Integer.parseInt(request.getParameter("a"));
	        log.debug("Determined requested action.");

        } catch (NumberFormatException nfe) {
            log.error("IO error during registration phase 1 -- recieved action: " + Sanitizer.encodeAsIs(request.getParameter("a")), nfe);
        }
	    
    	try {
            
            
		    log.debug("Preparing to read from client connection.");
        
         int contentLen = request.getContentLength();
         ServletInputStream is;
                  DataInputStream dis;
		         // Only a positive Content-Length takes the bulk read; zero and -1 (header absent)
		         // use the byte loop.
		         if (contentLen > 0) {
            is = request.getInputStream();
            dis = new DataInputStream(is);
            log.debug("Reading BULK ( " + contentLen + " bytes)...");
            txData = dis.readNBytes(contentLen);
            log.debug("Bulk:: Got " + txData.length + " bytes of POST data");
         }
         else {
		     is = request.getInputStream();
                     dis = new DataInputStream(is);
            // available() is only logged and does not bound the read.
            log.debug("bytes available: " + is.available());
		 	
			/*
		 	 * Without a Content-Length field in the HTTP header, the body
		 	 * is read by looping over a readByte() call in a try/catch
		 	 * waiting for an EOF and then exiting the loop.
		 	 */
		try {
             for(;;) {
               // Each byte builds an array one longer and copies the old one in. A 2-byte body
               // builds arrays of length 1 and 2, copying 0 and then 1 byte.
               byte temp[] = new byte[txData.length + 1];
               System.arraycopy(txData, 0, temp, 0, txData.length);
               temp[txData.length] = dis.readByte();
               txData = temp;
               log.debug("Reading POST data...");
            }
		} catch (EOFException eofe) {
                    // EOFException is the normal end of the loop.
                    log.debug("Byte:: Got " + txData.length + " bytes of POST data");
		} catch (Exception ex) {
                     // Other read errors are logged by phase, and processing continues with the
                     // bytes read so far.
                     String encodedAction = Sanitizer.encodeAsIs(request.getParameter("a"));
                     if(requestAction == 0) {
                         log.error("IO error during registration phase 1 -- recieved action: " + encodedAction, ex);
                     }
                     else{
                         log.error("IO error during registration phase 2 -- recieved action: " + encodedAction, ex);
                     }
                     log.error(ex.getMessage(), ex);
                 }
		 	
            }
        } catch (Exception e) {
                 String encodedAction = Sanitizer.encodeAsIs(request.getParameter("a"));
                 if(requestAction == 0) {
                     log.error("IO error during registration phase 1 -- recieved action: " + encodedAction, e);
                 } else {
                     log.error("IO error during registration phase 2 -- recieved action: " + encodedAction, e);
                 }
            log.error(e.getMessage(), e);
         }
        
        // The parameters below are parsed outside the try, so a non-numeric D throws
        // NumberFormatException out of doPost before a connection is taken.
        Connection con = null;
        
        /*
 		   * DeviceID and DomainCode are needed in the case of
 		   * registration phase 2 so that we can lookup the
 		   * device transaction info the database.
 		   */
        long deviceID = request.getParameter("D") == null ? -1 : Long.parseLong(request.getParameter("D")); 
 		  String domainCode = Sanitizer.domainCode(request.getParameter("S")); 
 		  String embedded_id = request.getParameter("EID");
		
               
                try{
                     
                      // From here the connection belongs to this try, and the finally returns it
                      // to the pool.
                      con = PooledConnectionManager.getConnection();

                        // The one-element array is an out parameter that receives the factory
                        // matching the returned domain keys.
                        wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
                        wEncKeys domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut );
                        wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];
                         
                       	long clientType = TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));
                        // fall back to client type 2032 when the User-Agent does not resolve to a type
                        clientType = clientType == 0 ? 2032L : clientType;
                       	
                        // A non-numeric CT throws NumberFormatException, which is not among the
                        // caught types and leaves doPost; the finally still returns the
                        // connection.
                        int id_cryptotype = null == request.getParameter("CT") ? -1:  Integer.parseInt(request.getParameter("CT"));
                       	// Both flags are false, and the lck parameter is not read anywhere in this
                       	// servlet.
                       	DeviceTransactionExec dte = new DeviceTransactionExec(keys, false, false);
       		
                       	byte[] reply;
       		
                      switch(requestAction) {
                         case 0: // Here returns a byte[] to set to the device - Config File
                         
                            log.debug("Sending device config ...");
                            // Phase 1 uses the body, domain code, crypto type and resolved client
                            // type.
                            reply = dte.sendDeviceConfig( domainCode, txData, con, wkeyfactory, domKeys, id_cryptotype, clientType);
                            sendReply(response, reply);
                            log.debug("Done sending device config.");
                            break;
                         case 1: // a byte[] is sent to the device for their PIN
                            log.debug("Beginning device PIN ...");
                                                        
                            // Phase 2 uses deviceID (-1 when D is absent) and the EID value.
                            reply = dte.setDevicePIN( deviceID, domainCode, txData, con, wkeyfactory, domKeys, embedded_id );
                            sendReply(response, reply);
                           
                             log.debug("Done with device PIN.");
                             break;
                         default:
                            log.debug("invalid action request: " + Integer.toString(requestAction));
                            // Unknown actions get the text "Invalid Request" as a normal reply
                            // body.
                            sendReply(response, "Invalid Request".getBytes());
                      }
                      
                } catch (SQLException e) {
                	// Database failures are logged by phase, but no reply body is written.
                	if(requestAction == 0) {
                		log.error("DB Error in Registration Phase 1", e);
                	} else {
                		log.error("DB Error in Registration Phase 2", e);
                	}
                	e.printStackTrace();
                } catch (wCryptoException e) {
					// Crypto failures from key loading or a phase are logged only, with no reply
					// body written.
					log.error(e, e);
				} finally {
                	// Runs on every path, including when getConnection threw and con is null.
                	PooledConnectionManager.closeConnection(con);
                }
             
       }

       private void sendReply(HttpServletResponse response, byte[] reply) {
           // A null phase result is replaced with a single fixed byte, so a body is still sent.
           if(reply==null){
               reply = new byte[]{(byte)0xff};
           }
           try {
               log.debug("Sending reply to client...");

               // The content length is set from the exact array size before writing.
               response.setContentLength(reply.length);
                 response.setContentType("image/vnd.wap.wbmp");
               response.setHeader("Cache-Control", "must-revalidate, no-store");
               OutputStream out = response.getOutputStream();
               
               out.write(reply);
               out.flush();
               response.flushBuffer();
               log.debug("Completed sending reply. (" + reply.length + " bytes)");
               
           } catch (IOException ioe) {
        	   // Write failures are logged and not rethrown to the caller.
        	   log.error(ioe, ioe);
           }

       }
       
    
}
