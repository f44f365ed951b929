/*
 * Handles device registration over POST or PUT. The body is read, then process loads the domain
 * keys and runs the config phase (a=0) or the PIN phase (a=1) through a DeviceTransactionExec
 * built without an explicit RSA transform or AES mode. Failures are mostly logged and the flow
 * continues: a bad action falls to the "Invalid Request" reply, missing keys are passed on as
 * null, and exceptions in process are answered with a one-byte reply. The keyList from init is
 * shared by all requests, and each request borrows a pooled connection that a finally block
 * returns.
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

public class InitDevice4AES extends HttpServlet {

	private static final Logger log = LogManager.getLogger();

    Properties wikidCodeProperties = null;

    private keyList keys; // initialized at start of service


    /**
     * Initialize servlet global values: the key-pair list.
     */
    public void init(ServletConfig config) throws ServletException {

        super.init(config);
        try { 
            // Built once per servlet instance. Failures are rethrown as ServletException, so the
            // container does not put the servlet into service with a null key list.
            keys = new keyList("wikidadmin", ""); 
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new ServletException(sqle);
        } catch (ClassNotFoundException e) {
		e.printStackTrace();
		throw new ServletException(e);
		}

    }
    
    
    
    public void destroy() {
    	// Closes the pool reached through PooledConnectionManager's static methods when the
    	// servlet is unloaded.
    	PooledConnectionManager.shutdown();
    }

    


    /**
     *This is the entry point for the AES REST update call
     *@param    request - the local request that holds all session data
     *@param    response - packet of data to send back to client
     *@throws IOException
     *@throws ServletException
     */
    
     public void doPut(HttpServletRequest request,
             HttpServletResponse response)
     throws IOException, ServletException
     {   
		 // Starts empty so that a failed read still reaches process with a non-null array.
		 byte[] body = new byte[0];
		 try {
			
			int contentLen = request.getContentLength();
			DataInputStream dis = new
								DataInputStream(request.getInputStream());
			
			 // A negative length (no Content-Length header) reads the stream to its end. Otherwise
			 // readNBytes asks for exactly contentLen bytes and returns fewer if the stream ends
			 // first.
			 body = contentLen < 0 ? dis.readAllBytes() : dis.readNBytes(contentLen);
			
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 	
		 // The body is not checked for emptiness here or in process, so it reaches
		 // DeviceTransactionExec as is.
		 process(body, request, response);
		 response.setStatus(200);
     }
    
    
      /**
      *This is the entry point for the  POST call for AES key based
      *@param    request - the local request that holds all session data
      *@param    response - packet of data to send back to client
      *@throws IOException
      *@throws ServletException
      */
       public void doPost(HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException
    {
    	log.debug("Received client connection.");
        
        
        // Starts null and stays null only if an exception is thrown before either branch assigns
        // it; process then receives null.
        byte [] txData = null; // just a data holder to hold available bytes from http header
        // Kept at -1 when "a" is missing or non-numeric, so the error logs below report phase 2,
        // while process parses its own value.
        int requestAction = -1;
		
	    try {
	    	
            requestAction =
			Integer.parseInt(request.getParameter("a"));
	        log.debug("Determined requested action.");

        } catch (NumberFormatException  nfe) {
				nfe.printStackTrace();
            	// A parse failure is only logged: the body is still read, and process parses "a"
            	// again.
            	log.error("IO error during registration -- recieved action: " + Sanitizer.encodeAsIs(request.getParameter("a")), nfe);	
        }
		
	    
    	try {
            
            
		    log.debug("Preparing to read from client connection.");
        
         int contentLen = request.getContentLength();
         
		 // Zero and -1 (no Content-Length) both take the byte-by-byte branch.
		 if (contentLen > 0) {
			 ServletInputStream is = request.getInputStream();
			                         
            DataInputStream dis = new DataInputStream(is); 
            
            txData = dis.readNBytes(contentLen);
        
           
            
            log.debug("Read chunk ( " + txData.length + " bytes)...");
        
		 }
		 else {
			 	ServletInputStream is = request.getInputStream();
			 	DataInputStream dis = new DataInputStream(is);
                           
	            log.debug("No Content-Length from client.  Reading from stream ...");
	            
	            // read byte by byte until EOF
	            txData = new byte[0];
	            try {
	            	for(;;)
	            	 {
	            		// Each byte allocates an array one longer and copies the old contents. For
	            		// a 3-byte body, arrays of length 1, 2 and 3 are built, copying 0, 1 and 2
	            		// bytes.
	            		byte temp[] = new byte[txData.length + 1];
		                System.arraycopy(txData, 0, temp, 0, txData.length);
		                temp[txData.length] = dis.readByte();
		           		txData = temp;
            		 }
		    	} catch (EOFException eofe) {
                	// EOFException is the normal exit from the loop above.
                	log.debug("Got " + txData.length + " bytes of data from stream.");
		    	} catch (Exception ex)  {
                     if(requestAction == 0) {
                    	log.error("IO error during registration phase 1 -- recieved action: " + Sanitizer.encodeAsIs(request.getParameter("a")), ex);
                     } else {
                    	log.error("IO error during registration phase 2 -- recieved action: " + Sanitizer.encodeAsIs(request.getParameter("a")), ex);
                     }
                    log.error(ex.getMessage(), ex);
                 }
        
		 }
        } catch (Exception e) {
            // Errors from getContentLength or getInputStream land here, and txData may then still
            // be null.
            if(requestAction == 0) {
            	log.error("IO error during registration phase 1 -- recieved action: " + Sanitizer.encodeAsIs(request.getParameter("a")), e);
            } else {
            	log.error("IO error during registration phase 2 -- recieved action: " + Sanitizer.encodeAsIs(request.getParameter("a")), e);
            }
            log.error(e, e);
         }
    	
     			
     			// Called whatever the outcome of the read, including with a null or partial body.
     			process(txData, request, response);
		    
     
    }

       
       
       /*
        * Shared request handling for doPost and doPut
        */
       private void process(byte[] txData, HttpServletRequest request,
               HttpServletResponse response)
       {
          try {
              int requestAction = -1; // 0=config, 1=pin
              
              Connection con = null;
              
              /*
       		   * DeviceID and DomainCode are needed in the case of
       		   * registration phase 2 so that we can lookup the
       		   * device transaction info the database.
       		   */
              long deviceID = request.getParameter("D") == null ? -1 : Long.parseLong(request.getParameter("D")); 
       		  String domainCode = Sanitizer.domainCode(request.getParameter("S")); 
       		  String embedded_id = request.getParameter("EID");
       		  
       		  log.debug("txtData: " + txData);
       		
       		try {
       	            
       			 // A failure leaves requestAction at -1, which the switch below answers with
       			 // "Invalid Request".
       			 requestAction = Integer.parseInt(request.getParameter("a"));
       			 log.debug("Determined requested action: " + requestAction);

       	        } catch (NumberFormatException  nfe) {
       	        	nfe.printStackTrace();
       	        	log.error("IO error during registration phase 1 -- recieved action: " + Sanitizer.encodeAsIs(request.getParameter("a")), nfe);	
       	        }
       		
       		// Only the exact value "1" marks the token as locked.
       		boolean lockedToken = ((request.getParameter("lck") != null) && (request.getParameter("lck").equals("1")));
                try{
                     
                      // From here the connection is owned by this try; the finally returns it to
                      // the pool on every path.
                      con = PooledConnectionManager.getConnection();
                      log.debug("Acquired database connection from the pool.");
                      
                      
                    	  wEncKeysFactory wkeyfactory = null;
                    	  wEncKeys domKeys = null;
                          
                          try {
                              // fetch domain keys from storage
                              wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
                              // Slot 0 of the one-element array receives the factory. No RSA
                              // transform is passed here, unlike the call that takes one.
                              domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut);
                              wkeyfactory = wkeyfactoryOut[0]; // out param: back to local
                          } catch( Exception ex) {
                              // A key-loading failure is only logged; domKeys and wkeyfactory stay
                              // null and are still passed to DeviceTransactionExec below.
                              log.error("unable to load domain keys and factory: " + ex);
                          }
                          
                          // A null result is logged at debug level only and does not stop the
                          // request.
                          if( domKeys == null || wkeyfactory == null) {
                              log.debug("Failed to load domain keys for transaction.");
                          }
                        else	log.debug("Successfully loaded domain keys for transaction.");
                      		
                       	  long clientType = TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));
                       	  
                       	  // An absent CT gives -1. A non-numeric CT throws, and the catch below
                       	  // answers with the one-byte error reply.
                       	  int id_cryptotype = null == request.getParameter("CT") ? -1:  Integer.parseInt(request.getParameter("CT"));
                       	  
                       	  // Built per request with the shared key list and the lock flag; no RSA
                       	  // transform or AES mode is given.
                       	  DeviceTransactionExec dte = new DeviceTransactionExec(keys, true, lockedToken);
       		
                       	  byte[] reply;
       		
                      switch(requestAction) {
                         case 0: // Here returns a byte[] to set to the device - Config File
                         
                            log.debug("Sending device config ...");
                            
                            // Phase 1 receives the body, domain code, crypto type and client type,
                            // but not the device ID.
                            reply = dte.sendDeviceConfig( domainCode, txData, con, wkeyfactory, domKeys, id_cryptotype, clientType);
                            sendReply(response, reply);
                            log.debug("Done sending device config.");
                            
                            break;
                         case 1: // a byte[] is sent to the device for their PIN
                            log.debug("Beginning device PIN ...");
                                                        
                            // Phase 2 takes deviceID (-1 when D is absent) and the EID value
                            // instead of the crypto and client type.
                            reply = dte.setDevicePIN( deviceID, domainCode, txData, con, wkeyfactory, domKeys, embedded_id );
                            sendReply(response, reply);
                           
                             log.debug("Done with device PIN.");
                             break;
                         // Unknown actions, including -1 from a failed parse, get the text
                         // "Invalid Request" as a normal reply.
                         default:
                            log.debug("invalid action request: " + Integer.toString(requestAction));
                            sendReply(response, "Invalid Request".getBytes());
                      }
                      
                } catch (Exception e) {
                	// Any action other than 0 is logged as phase 2.
                	if(requestAction == 0) {
                		log.error("Error in Registration Phase 1", e);
                	} else {
                		log.error("Error in Registration Phase 2", e);
                	}
                	
                	log.debug(e, e);
                	// Errors reach the client as a one-byte body with a normal status rather than
                	// an HTTP error code.
                	sendReply(response, new byte[]{5});
                    
                } finally {
                	
                	// Also runs when getConnection threw, in which case con is still null.
                	PooledConnectionManager.closeConnection(con);

                }

                
             } catch (Exception e) {
            	 // Catches failures outside the database block, such as a non-numeric D parameter.
            	 log.error(e, e);
            	 sendReply(response, new byte[]{5});
             }
       
       }
       

       /**
        * Sends the bytes as the entire body with an exact Content-Length and headers that forbid
        * caching. Write failures are logged and not rethrown.
        */
       private void sendReply(HttpServletResponse response, byte[] reply) {
           
           try {
               log.debug("Sending reply to client...");

               response.setContentLength(reply.length);
                 response.setContentType("image/vnd.wap.wbmp");
               response.setHeader("Cache-Control", "must-revalidate, no-store");
               OutputStream out = response.getOutputStream();
               
               out.write(reply);
               out.flush();
               response.flushBuffer();
               log.debug("Completed sending reply. (" + reply.length + " bytes)");
               
           } catch (IOException ioe) {
        	   log.error(ioe, ioe);
           }

       }
       
    
}
