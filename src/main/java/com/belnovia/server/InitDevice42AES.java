/*
 * Receives device-registration requests over POST or PUT, reads the raw request body, and hands it
 * with the query parameters to a shared process step. That step loads the domain's keys and runs
 * either the config phase (a=0) or the PIN phase (a=1) through DeviceTransactionExec. The domain
 * keys are loaded with RSA OAEP SHA-256, and the device exchange is fixed to AES-GCM. The keyList
 * built once in init is shared by every request, while each request borrows its own pooled
 * database connection and returns it in a finally block. Replies go out as raw bytes through
 * sendReply, and failures become HTTP error statuses.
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
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitDevice42AES extends HttpServlet {

	private static final Logger log = LogManager.getLogger();

    Properties wikidCodeProperties = null;

    /**
     * Shared by all request threads and handed to each new DeviceTransactionExec, so it must be
     * set before any request is served.
     */
    private keyList keys; // initialized at start of service

    /**
     * Base64 encoder and decoder instances are thread-safe in the JDK, so one static pair serves
     * all concurrent requests.
     */
    private static final  Base64.Encoder encoder = Base64.getEncoder();
    private static final  Base64.Decoder decoder = Base64.getDecoder();
    /**
     * Initialize servlet global values: the key-pair list.
     */
    public void init(ServletConfig config) throws ServletException {

        // Must run first: GenericServlet.init(config) stores the config, and without it
        // getServletConfig would return null for this servlet.
        super.init(config);
        try { 
            // Built once per servlet instance. A failure is rethrown as ServletException, so the
            // container does not put the servlet into service with a null key list.
            keys = new keyList("wikidadmin", ""); 
        } 
        catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new ServletException(sqle);
        } catch (ClassNotFoundException e) {
		e.printStackTrace();
		throw new ServletException(e);
		}

    }
    
    
    
    public void destroy() {
    	super.destroy();
    	// Closes the pool behind PooledConnectionManager's static methods when the container takes
    	// this servlet out of service.
    	PooledConnectionManager.shutdown();

    }

    
    /**
     *This is the entry point for the REST update call
     *@param    request - the local request that holds all session data
     *@param    response - packet of data to send back to client
     *@throws IOException
     *@throws ServletException
     */
    
     public void doPut(HttpServletRequest request,
             HttpServletResponse response)
     throws IOException, ServletException
     {   
		 // Starts empty so that a failed read still reaches process, which rejects an empty body
		 // with 406.
		 byte[] body = new byte[0];
		 try {
			
			int contentLen = request.getContentLength();
			DataInputStream dis = new
								DataInputStream(request.getInputStream());
			
			 // A negative length means the client sent no Content-Length, so the stream is read to
			 // its end. Otherwise exactly that many bytes are requested, and readNBytes returns
			 // fewer if the stream ends early.
			 body = contentLen < 0 ? dis.readAllBytes() : dis.readNBytes(contentLen);
			
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 	
		 // PUT gets the same parsing, database work and reply writing as POST, including process's
		 // own check of the action parameter.
		 process(body, request, response);
		 response.setStatus(200);
     }
     
     /**
      *This is the entry point for the  POST call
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
        
        
        byte [] txData; // just a data holder to hold available bytes from http header
        int requestAction;
		
	    try {
	    	
            // The action is checked before any body is read, so a bad value costs no I/O. A
            // missing parameter also lands in the catch, because Integer.parseInt(null) throws
            // NumberFormatException.
            requestAction =
			Integer.parseInt(request.getParameter("a"));
	        log.debug("Determined requested action.");

        } catch (NumberFormatException nfe) {
				log.error("IO error during registration -- received action: " + Sanitizer.encodeAsIs(request.getParameter("a")), nfe);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
        }
		
	    
    	try {
            
            
		    log.debug("Preparing to read from client connection.");
        
         int contentLen = request.getContentLength();
         ServletInputStream is = request.getInputStream();
		 // Only a positive Content-Length takes the bulk read. Zero and -1 (header absent) both
		 // fall through to the byte-by-byte loop below.
		 if (contentLen > 0) {                        
            txData = is.readNBytes(contentLen);
        
           
            
            encoder.encodeToString(txData);
            log.debug("Read chunk ( " + txData.length + " bytes)...");
        
		 }
		 else {
		 	
		 	DataInputStream dis = new DataInputStream(is);
            
            log.debug("No Content-Length from client.  Reading from stream ...");
            
            /*
		 	 * Without a Content-Length field in the HTTP header, the body
		 	 * is read by looping over a readByte() call in a try/catch
		 	 * waiting for an EOF and then exiting the loop.
             */
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    try {
	             for(;;) {
	            	 // Each readByte either appends one byte or throws EOFException at end of
	            	 // stream, and that exception is the only way out of this loop.
	            	 baos.write(dis.readByte());
	             }
		    } catch (EOFException eofe) {
		    	// A request with no Content-Length and no body is refused here with 406 before
		    	// process is reached.
		    	if (baos.size() == 0) {
		    		response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
		    		return;
		    	}
                log.debug("Got " + baos.size() + " bytes of data from stream.");
                txData = baos.toByteArray();
		    } 
         }
        } catch (Exception ex) {
        	String msg;
            // requestAction is always assigned here because a parse failure returned earlier.
            // Actions 0 and 1 get phase-specific messages, and any other value gets the
            // exception's own message.
            if(requestAction == 0) {
            	msg = "Error during registration phase 1";
            	log.error(msg + " -- received action: " + Sanitizer.encodeAsIs(request.getParameter("a")), ex);
            	response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
            	return;
            } else if(requestAction == 1) {
            	msg = "Error during registration phase 2";
            	log.error(msg + " -- received action: " + Sanitizer.encodeAsIs(request.getParameter("a")), ex);
            	response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
            	return;
            }
            log.error(ex.getMessage(), ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
            return;
         }
    	
     			
     			// txData is assigned on every path that reaches here: either by the
     			// positive-length branch or by the EOF handler.
     			process(txData, request, response);
		    
     
    }

       
       
       private void process(byte[] txData, HttpServletRequest request,
               HttpServletResponse response)
       throws IOException
       {
          // Checked here because doPut passes its body straight through. For example, a PUT with
          // Content-Length 0 yields an empty array and gets 406.
          if(txData == null || txData.length == 0) {
        	  log.error("Client connection provided no data");
        	  response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
        	  return;
          }
          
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
       		  
       		  log.debug("txtData size: " + txData.length);
       		
       		try {
       	            
       			 // Parsed again because doPut reaches process without doPost's check. A bad value
       			 // is answered with 400 before a connection is taken.
       			 requestAction = Integer.parseInt(request.getParameter("a"));
       	 		 log.debug("Determined requested action: " + requestAction);

       	        } catch (NumberFormatException nfe) {
       	        	log.error("Error processing request action -- received action: " + Sanitizer.encodeAsIs(request.getParameter("a")), nfe);
            		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            		return;
       	        }
       		
       		// Only the exact value "1" marks the token as locked; an absent parameter or any other
       		// value means unlocked.
       		boolean lockedToken = ((request.getParameter("lck") != null) && (request.getParameter("lck").equals("1")));
                try{
                     
                      // Everything from here on runs inside the try whose finally returns con to
                      // the pool, whatever the outcome.
                      con = PooledConnectionManager.getConnection();
                      log.debug("Acquired database connection from the pool.");
                      
                    	  wEncKeys domKeys = null;
                    	  wEncKeysFactory wkeyfactory = null;
                          
                          try { 
                              // The one-element array serves as an out parameter:
                              // getDomKeyAndFactory returns the domain keys and stores the
                              // matching factory in slot 0.
                              wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
                              domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut,wJceEncKeys.RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING);
                              wkeyfactory = wkeyfactoryOut[0];
                          } catch( Exception ex) {
                              log.error("unable to load domain keys and factory: ", ex);
                              // Rethrowing sends the failure to the catch below, which logs it by
                              // phase and answers 400 with the message.
                              throw new WikidException("Could not load WiKID key factory for domain", ex);
                          }
                          
                          // A call that returns without throwing can still leave either value
                          // null. That case is answered as a server fault (500) rather than a bad
                          // request.
                          if( domKeys == null || wkeyfactory == null) {
                              log.debug("Failed to load domain keys for transaction.");
                              response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                              return;
                          }
                        
                          
                       	  log.debug("Successfully loaded domain keys for transaction.");
                      		
                       	  // The client type is derived from the User-Agent header and is passed
                       	  // only to the config phase.
                       	  long clientType = TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));
                       	  
                       	  // An absent CT gives -1. A non-numeric CT throws NumberFormatException,
                       	  // which the catch below answers with 400.
                       	  int id_cryptotype = null == request.getParameter("CT") ? -1:  Integer.parseInt(request.getParameter("CT"));
                       	  
                       	  // A fresh executor is created per request. It carries the shared key
                       	  // list, the lock flag, and the same OAEP transform used to load the
                       	  // domain keys.
                       	  DeviceTransactionExec dte = new DeviceTransactionExec(keys, true, lockedToken, wJceEncKeys.RSA_TRANSFORM.RSA_ECB_OAEPWITHSHA_256ANDMGF1PADDING);
       		
                       	  byte[] reply;
       		
                      switch(requestAction) {
                         case 0: // Here returns a byte[] to set to the device - Config File
                         
                            log.debug("Sending device config ...");
                            
                            // Phase 1 uses the body, domain code, crypto type and client type; the
                            // device ID and EID are not passed.
                            reply = dte.sendDeviceConfig( domainCode, txData, con, wkeyfactory, domKeys, id_cryptotype, clientType, DeviceTransactionExec.AES_TYPE.AES_GCM);
                            sendReply(response, reply);
                            log.debug("Done sending device config.");
                            
                            break;
                         case 1: // a byte[] is sent to the device for their PIN
                            log.debug("Beginning device PIN ...");
                                                        
                            // Unlike phase 1, this call takes deviceID (-1 when D is absent) and
                            // embedded_id, but not the crypto or client type.
                            reply = dte.setDevicePIN( deviceID, domainCode, txData, con, wkeyfactory, domKeys, embedded_id, DeviceTransactionExec.AES_TYPE.AES_GCM );
                            sendReply(response, reply);
                           
                             log.debug("Done with device PIN.");
                             break;
                         // Unknown action numbers are answered with a normal reply whose body is
                         // the text "Invalid Request", not with an error status.
                         default:
                            log.debug("invalid action request: " + Integer.toString(requestAction));
                            sendReply(response, "Invalid Request".getBytes());
                      }
                      
                } catch (Exception e) {
                	// Any action other than 0, including unknown ones, is logged as phase 2.
                	if(requestAction == 0) {
                		log.error("Error in Registration Phase 1", e);
                	} else {
                		log.error("Error in Registration Phase 2", e);
                	}
                	
                	log.debug(e, e);
                	response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                    
                } finally {
                	
                	// Runs on success and failure alike; con is still null here if getConnection
                	// itself threw.
                	PooledConnectionManager.closeConnection(con);

                }

                
             } catch (Exception e) {
            	 // Reached by failures outside the database block, such as a non-numeric D
            	 // parameter in Long.parseLong.
            	 log.error(e.getMessage(), e);
		    	 response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
             }
       
       }
       

       /**
        * Writes the reply as the whole response body with an exact Content-Length and headers that
        * forbid caching. An IOException is only logged, so callers do not see write failures.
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
               // flushBuffer commits the status and headers along with the body written above.
               response.flushBuffer();
               log.debug("Completed sending reply. (" + reply.length + " bytes)");
               
           } catch (IOException ioe) {
        	   log.error(ioe.getMessage(), ioe);
           }

       }
       
    
}
