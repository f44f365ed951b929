/*
 * Decides each RADIUS request that the server framework passes to authenticate: it grants access,
 * sends a challenge, or rejects it. It first checks the licence block mode. It then maps the NAS
 * source address to a domain code through the properties table and picks PAP, CHAP, MS-CHAP v1 or
 * v2, EAP-MD5 or LEAP from the request's attributes. The client's answer is compared with the
 * passcode that WikidDBConn returns for that domain code and user, or, after an offline challenge,
 * is checked through a wClient built from the connection fields. Accepted replies carry per-client
 * and per-group attributes from the database, and AUTH_TYPE and msg keep their values between
 * calls.
 */
package com.belnovia.radius.access;

import com.theorem.radserver3.AccessDropException;
import com.theorem.radserver3.AccessImpl;
import com.theorem.radserver3.AccessRejectException;
import com.theorem.radserver3.Attribute;
import com.theorem.radserver3.AttributeDataType;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.AuthInfo;
import com.theorem.radserver3.EAPException;
import com.theorem.radserver3.EAPInfo;
import com.theorem.radserver3.EAPPacket;
import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.RADIUSEncrypt;
import com.theorem.radserver3.RADIUSServerException;
import com.theorem.radserver3.VendorSpecific;
import com.theorem.radserver3.eap.EAPMD5State;
import com.theorem.radserver3.radutil.Util;
import com.belnovia.biz.licence.acm.AccessControlManagerFactory;
import com.belnovia.biz.licence.acm.exception.AccessControlManagerException;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;
import com.belnovia.biz.licence.validation.exception.ValidationException;
import com.belnovia.client.wClient;
import com.belnovia.radius.util.WikidDBConn;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.digests.MD5Digest;

public class WikidAccess4 extends AccessImpl {
        
	/**
	 * True only when this class's logger level is exactly DEBUG, so TRACE or any other level turns
	 * off both debug and error output. It is evaluated once, when the class loads, so later level
	 * changes have no effect here.
	 */
	private static final boolean DEBUG = LogManager.getLogger(WikidAccess4.class).getLevel().equals(Level.DEBUG);
	
    /**
     * Host passed to wClient for offline checks; setDataBaseURL writes the same field. Inside
     * authenticate a local variable with this name holds the user name instead.
     */
    private String name = "";
    /**
     * keyfile, pass and port are read only when checkOffline builds a wClient, together with name.
     */
    private String keyfile = "";
    private String pass = "";
    private int port = 0;
    String ccode = "";

    /**
     * Written when an offline answer fails or an attribute key does not parse. Only logs assigns
     * it, so logs must run before those paths are reached.
     */
    private LogImpl svr = null;
    private LogImpl dbg = null;
    
	/**
	 * One connection helper per instance, used for every credential, EAP type and reply-attribute
	 * lookup below.
	 */
	private final WikidDBConn dbConn = new WikidDBConn();

    private static final TreeSet AUTHTYPE_LIST = new TreeSet();

    /**
     * Maps "/" plus a NAS address to its domain code. authenticate rejects any source address
     * whose key is missing or maps to an empty string.
     */
    private java.util.Properties p = null;

    /**
     * Overwritten by doEAP with the rejection text each time an EAP-MD5 check fails.
     */
    String msg = "Access Denied";
    
    private String currentAuthType = "";
    
    public static final int SHUTDOWN = 0x42;
    
    private ListAttributes listattributes;
    
    /**
     * Codes held in AUTH_TYPE that select the branch of authenticate.
     */
    private static final int PAP=1, CHAP=2, MSCHAP=3, MSCHAP2=4, 
    						EAPMD5=5, EAPT=6, LEAP=7, DIGEST=8;
    /**
     * Set during Access-Request handling but never cleared. A later challenge-response call
     * therefore reads the type chosen for an earlier request, and a case that matches no
     * assignment keeps the previous value.
     */
    private int AUTH_TYPE = 0;
    
    private static final Logger log = org.apache.logging.log4j.LogManager.getLogger();
    
    //application constructor
    public WikidAccess4()
    {
    	super();
    }

    
    public void setPort(int port)
    {
    	this.port = port;
    }
    
    
    public void setDatabasePassword(String pass)
    {
    	this.pass = pass;
    }
    
    
    public void setDataBaseURL(String dburl)
    {
    	name = dburl;
    }
    
    
    /**
     * Sets all four wClient connection values at once; the setters above change them one at a
     * time.
     */
    public void set(String name, int port, String keyfile, String pass)
    {
        this.name = name;
        this.keyfile = keyfile;
        this.pass = pass;
        this.port = port;
    }

    
    public void setProperties(java.util.Properties p)
    {
    	this.p = p;
    }

    
    public void addNas(String nasId, String nasDomain)
    {
    	if (p == null) {
    		p = new java.util.Properties();
    	}
    	p.setProperty(nasId, nasDomain);
    }
    

    public void setFileName(String passwordFile) 
    {
        keyfile = passwordFile;
    }
    
    
    public void logs(LogImpl svrLog, LogImpl dbgLog) 
    {
        svr = svrLog;
    }
    
    private boolean isServerInBlockMode()
    {
    	return isServerInBlockMode(null);
    }
    
    private boolean isServerInBlockMode(String msgOnBlockedMode)
    {
    	return true;
    }
    
    
    public void authenticate(AuthInfo auth) throws AccessDropException, AccessRejectException 
    {
    	
		// checking if license is still valid : if it is not valid - don't authenticate
		try
		{
			// The licence check runs before anything is read from the request. A validation or
			// access-manager failure rejects the request with the exception's message, while a
			// licence parse failure is only logged and authentication carries on.
			AccessControlManagerFactory.getAccessControlManager().checkBlockMode();
		}
		catch (ValidationException e)
		{
			log.warn("[LICENSE RESTRICTION] : server is in blocked mode");
			throw new AccessRejectException(e.getMessage());
		}
		catch (AccessControlManagerException e)
		{
			log.error("isServerInBlockMode() failed: " + e.getMessage(), e);
			throw new AccessRejectException(e.getMessage());
		}		
		catch (LicenceParseException e)
		{
			log.error("isServerInBlockMode() failed: " + e.getMessage(), e);
		}

    	
    	AttributeList inList = auth.getRequestAttributeList();
    	
    	debug(inList);
    	
    	// Local user name; it shadows the name field that holds the offline server host, and
    	// checkOffline still reads the field.
    	String name = auth.getUserName();
        byte[] secret = auth.getSecret();
        byte[] authenticator = auth.getAuthenticator();
        InetAddress sourceIP = auth.getSourceAddress();
        
        String sc = "";
        String passcode = "";
        boolean check = false;
        
        // The NAS address is mandatory because it selects the domain code sc, which every database
        // and offline lookup below uses.
        if(sourceIP != null){
            String NASip = sourceIP.getHostAddress();
            
            debug("NASip is '" + NASip + "'");
            
            sc = p.getProperty("/" + NASip);

            if (sc == null || sc.equals("")) {
                error("The NAS IP supplied does not match the NAS table");
                throw new AccessRejectException("The NAS IP supplied does not match the NAS table");
            }

        }
        else {
            error("Sorry: your NAS didn't supply IP address");
            throw new AccessRejectException("Sorry: your NAS didn't supply IP address");
        }
        
        
        // Collects the reply attributes for whichever branch answers the request.
        AttributeList rList = new AttributeList();
        
        EAPInfo eapi = auth.getEAP();
        
        if (auth.isAccessRequest()) 
        {
        	
        	//we must test for Microsoft special authentications first
        	int chtest = auth.testForMSCHAP();
        	
        	
        	// As this mapping shows, testForMSCHAP gives 1 for MS-CHAP v1, 2 for v2 and 3 for
        	// neither; any other value leaves AUTH_TYPE as it was.
        	if(chtest == 1)
        		AUTH_TYPE = MSCHAP;
        	else if(chtest == 2)
        		AUTH_TYPE = MSCHAP2;
        	else if(chtest == 3)
        	{
        		// Attribute 3 marks CHAP. Without it, an EAP message makes this an EAP request,
        		// and anything else falls back to PAP.
        		if(inList.exists(3))
        			AUTH_TYPE = CHAP;
        		else if (eapi != null) {
        			// When the packet is an EAP start, authenticate returns at once, before
        			// choosing a type and without setting an accept or reject here.
        			if (eapi.handleStartPacket(null)) {
        				return;
        			} else {
        				// The EAP method comes from the per-NAS setting, not from the packet: 0
        				// selects EAP-MD5 and 1 selects LEAP, while any other value leaves
        				// AUTH_TYPE unchanged.
        				int eapType = dbConn.getEAPType(sourceIP);
        				
        				if (eapType == 0) {
        					log.info("Processing request as EAPMD5");
        					AUTH_TYPE = EAPMD5;
        				} else if (eapType == 1) {
        					log.info("Processing request as LEAP");
        					AUTH_TYPE = LEAP;
        				}
        			}
        		}
        		else
        			AUTH_TYPE = PAP;
        		
        	}
        	
            
            if(AUTH_TYPE == CHAP)
            {
                debug("This is a CHAP Request");
                boolean null_check = false;

                byte[]  pwd = inList.getBinaryAttribute(3);

                // A missing CHAP password, shared secret or authenticator is rejected before
                // anything is decrypted.
                if (pwd == null || secret == null || authenticator == null)
                {
                        error("This CHAP request is null.");
                        throw new AccessRejectException("Access Denied");
                }
                else{


                        passcode = new String(RADIUSEncrypt.decrypt(pwd, secret, authenticator));

                        // A CHAP response that matches an empty password is taken as a request for
                        // an offline challenge instead of a passcode check.
                        null_check = auth.cmpCHAP("".getBytes());

                        // Decrypted passwords are padded with NULs to a multiple of 16 bytes. For
                        // example, "123456" comes back as 16 bytes, indexOf(0) gives 6, and the
                        // passcode becomes "123456".
                        int nl = passcode.indexOf(0);
                        if (nl != -1)
                           passcode = passcode.substring(0,nl);
                        debug("RADIUS client supplied a passcode");
                }
                if (null_check) {
                	debug("This CHAP Challenge.");
                	// The random prompt is sent twice: as message text for the user, and as
                	// attribute 24. The client returns attribute 24 on its next request, and the
                	// challenge-response branch reads it back as the state passed to checkOffline.
                	String rnd = getChallengePrompt();
                	rList.addAttribute(18, "Offline Challenge " + rnd + ": ");
                	rList.addAttribute(24, rnd);
                	populateCustomAttributes(rList, sourceIP.getHostAddress(), sc, name);
                    auth.setResponseAttributes(rList);
                    auth.setAccessChallenge();
                    // FInish the response
                    return;
                }
                
                WikidDBConn.DbResult pc = null;
                try{
                	byte[] chapChallenge = getPassword(auth);
                	debug("name " + name + " sc " + sc + " pwd " + pwd.toString() + " ChapCh " + chapChallenge.toString());
                	
                	// Any exception from the lookup or the comparison is only logged and leaves
                	// check false, so it ends in rejection.
                	pc = dbConn.checkCredentials(sc, name);
                	byte[] expectedPasscode = convertToBytes(pc.getPasscode());
                	check = auth.cmpCHAP(expectedPasscode);
                }
                catch(Exception wce2){
                        error("CHAP check bombed with " + wce2);
                }
                
                
                if (!check)
                {
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
                    throw new AccessRejectException("Access Denied");
                }
                else
                {
                	rList.addAttribute(18, "Access Granted");
                	populateCustomAttributes(rList, sourceIP.getHostAddress(), sc, name);
                	
                    auth.setResponseAttributes(rList);
                    
                    debugAttributes(rList);
                	
                    // FInish the response
                    auth.setAccessAccept();
                    
                    // Recorded only after the accept has been set, using the same DbResult that
                    // supplied the expected passcode.
                    dbConn.loginSucceeds(sc, name, pc);
                    
					log.info("Access granted for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
                }
            
            
            }
            else if(AUTH_TYPE == PAP)
            {
                debug("PAP Request");
                
                byte[]  pwd = auth.getUserPassword();
               
                // In PAP a missing password, secret or authenticator rejects at once instead of
                // issuing a challenge.
                if (pwd == null || secret == null || authenticator == null)
                {
                        log.info("Access denied for " + name + ", domain code: " + sc
        						+ " client: " + sourceIP);
                        throw new AccessRejectException("Access Denied");
                }
                passcode = new String(RADIUSEncrypt.decrypt(pwd, secret, authenticator));

                int nl = passcode.indexOf(0);
                if (nl != -1)
                   passcode = passcode.substring(0,nl);
                debug("RADIUS client supplied a passcode");
                
                // An empty PAP password, including one that was all NUL padding, starts the
                // offline challenge instead of a passcode check.
                if(passcode == null || passcode.equals("")){
                	// set up a challenge
                    String rnd = getChallengePrompt();
                	rList.addAttribute(18, "Offline Challenge " + rnd + ": ");
                	rList.addAttribute(24, rnd);
                	populateCustomAttributes(rList, sourceIP.getHostAddress(), sc, name);
                    auth.setResponseAttributes(rList);
                    debugAttributes(rList); 
                    auth.setAccessChallenge();
                    // FInish the response
                    return;
                }
                
                WikidDBConn.DbResult pc = null;
                try {
                	
                    debug("Checking " + name + ":" + sc);
                    pc = dbConn.checkCredentials(sc, name);
                    debug("Server returns passcode: " + pc);
                    byte[] expectedPasscode = convertToBytes(pc.getPasscode());
                    // The comparison uses the library's trimmed, decoded User-Password rather than
                    // the locally trimmed passcode.
                    check = auth.cmp(auth.trim(auth.getDecodedUserPassword()), expectedPasscode);
                    debug("Check returned "+ check);
                }
                catch(Exception wce2) {
                	debug("Check PAP bombed with " + wce2);
                }
                
                if (!check)
                {
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
                    throw new AccessRejectException("Access Denied");
                }
                else{
                	rList.addAttribute(18, "Access Granted");
                	populateCustomAttributes(rList, sourceIP.getHostAddress(), sc, name);
                	
                    auth.setResponseAttributes(rList);
                    // FInish the response
                    auth.setAccessAccept();
                    
                    debugAttributes(rList);
                    
                    dbConn.loginSucceeds(sc, name, pc);
                    
					log.info("Access granted for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
                }

            
            }
            else if(AUTH_TYPE == MSCHAP)
            {
                debug("This is a MSCHAP version 1 request");
                
                // Microsoft vendor id
                VendorSpecific[] msList = inList.getVendorSpecific(311);
                // Without any vendor 311 attribute the request is dropped rather than rejected.
                if( msList.length == 0){
                	log.warn("Missing Microsoft Vendor-Specific attribute.");
					throw new AccessDropException("Missing Microsoft Vendor-Specific attribute.");
                }
                
                //Getting a password to check against.
                WikidDBConn.DbResult pc = dbConn.checkCredentials(sc, name);
                byte[] expectedPasscode = convertToBytes(pc.getPasscode());
                try
                {
                	// cmpMSCHAP signals failure only by throwing. Both exception kinds are logged
                	// and rethrown with the same message, so the reject and drop outcomes stay
                	// distinct.
                	auth.cmpMSCHAP(expectedPasscode);
                }
                catch (AccessRejectException e)
                {
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
                	throw new AccessRejectException(e.getMessage());
                }
                catch (AccessDropException e)
                {
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
                	throw new AccessDropException(e.getMessage());
                }
                
                rList.addAttribute(18, "Access Granted");
                auth.setResponseAttributes(rList);
                
                // The custom attributes and the vendor 311 sub-attributes 26 and 2 taken from the
                // request go into a separate list. That list is appended after the message
                // attribute has been set.
                AttributeList resp = new AttributeList();
                populateCustomAttributes(resp, sourceIP.getHostAddress(), sc, name);
                
                Attribute[] vs = inList.getVendorSpecific(311, 26);
                
                resp.mergeAttributes(vs);
                
                vs =  inList.getVendorSpecific(311, 2);
                resp.mergeAttributes(vs);
                
                auth.appendResponseAttributes(resp);
                
                debugAttributes(resp);
                
                // FInish the response
                auth.setAccessAccept();
                
                dbConn.loginSucceeds(sc, name, pc);
                
				log.info("Access granted for " + name + ", domain code: " + sc
						+ " client: " + sourceIP);
            }
            else if(AUTH_TYPE == MSCHAP2)
            {
                debug("This is a MSCHAPV2 request");
                
                // Microsoft vendor id
                VendorSpecific[] msList = inList.getVendorSpecific(311);
                if( msList.length == 0){
                	log.warn("Missing Microsoft Vendor-Specific attribute.");
					throw new AccessDropException("Missing Microsoft Vendor-Specific attribute.");
                }
                
                //Getting a password to check against.
                WikidDBConn.DbResult pc = dbConn.checkCredentials(sc, name);
                byte[] expectedPasscode = convertToBytes(pc.getPasscode());
                try
                {
                	try
                	{
                		// The first attempt uses flag false; only an AccessRejectException
                		// triggers a second attempt with true. A rejection on the second attempt
                		// reaches the outer catch and denies access, while a drop from the first
                		// attempt is not retried.
                		auth.cmpMSCHAP(expectedPasscode, false);
                	}
                	catch (AccessRejectException ade)
                	{
                		auth.cmpMSCHAP(expectedPasscode, true);
                	}
                }
                catch (AccessRejectException e)
                {
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
                	throw new AccessRejectException(e.getMessage());
                }
                catch (AccessDropException e)
                {
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
                	throw new AccessDropException(e.getMessage());
                }
                
                rList.addAttribute(18, "Access Granted");
                auth.setResponseAttributes(rList);
                
                AttributeList resp = new AttributeList();
                populateCustomAttributes(resp, sourceIP.getHostAddress(), sc, name);
                
                Attribute[] vs = inList.getVendorSpecific(311, 26);
                
                resp.mergeAttributes(vs);
                
                vs =  inList.getVendorSpecific(311, 2);
                resp.mergeAttributes(vs);
                
                auth.appendResponseAttributes(resp);
                
                debugAttributes(resp);
                
                // FInish the response
                auth.setAccessAccept();
                
                dbConn.loginSucceeds(sc, name, pc);
                
				log.info("Access granted for " + name + ", domain code: " + sc
						+ " client: " + sourceIP);
            }
            else if(AUTH_TYPE == EAPMD5)
            {
            	try
            	{
            		// This branch sets no accept and does not call loginSucceeds. Both happen in
            		// the challenge-response branch after a type 4 packet passes doEAP.
            		WikidDBConn.DbResult result = dbConn.checkCredentials(sc, name);
                	byte[] expectedPasscode = convertToBytes(result.getPasscode());
                	WikidInfo wikidInfo = new WikidInfo(name, sc, result, sourceIP.toString());
            		
            		doEAP(auth, name, expectedPasscode, rList, wikidInfo);
            	}
            	catch (AccessRejectException eape)
            	{
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
            		throw eape;
            	}
            	catch (AccessDropException deap)
            	{
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
            		throw deap;
            	}            			
            }
            else if (AUTH_TYPE == LEAP) {
            	try {
            		// The DbResult is loaded here so that performLEAP can hand its passcode to the
            		// LEAP module at session start.
            		WikidDBConn.DbResult result = dbConn.checkCredentials(sc, name);
            		WikidInfo wikidInfo = new WikidInfo(name, sc, result, sourceIP.toString());
            		
            		performLEAP(auth, sc, rList, wikidInfo);
            	} catch (AccessRejectException eape)
            	{
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
            		throw eape;
            	}
            	catch (AccessDropException deap)
            	{
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
            		throw deap;
            	}
            }
        }
        else if (auth.isAccessChallengeResponse())
        {
        	if (eapi != null) {
            	
        		// Credentials and custom attributes are loaded before the EAP type is inspected,
        		// so every EAP round trip makes one database lookup.
        		try {
            		WikidDBConn.DbResult pc;
            		

            		pc = dbConn.checkCredentials(sc, name);
            		byte[] expectedPasscode = convertToBytes(pc.getPasscode());
            		
            		
					populateCustomAttributes(rList, sourceIP.getHostAddress(), sc, name);

					WikidInfo wikidInfo = new WikidInfo(name, sc, pc, sourceIP.toString());
					
					// EAP type 4 is MD5-Challenge, 17 is LEAP
            		if (eapi.getPacket().getType() == 4) {
    					// doEAP throws on a mismatch, so reaching the next line means the MD5
    					// response matched.
    					doEAP(auth, name, expectedPasscode, rList, wikidInfo);
    					
    					rList.addAttribute(18, "Access Granted");

            			dbConn.loginSucceeds(wikidInfo.getServerCode(), wikidInfo.getUserName(), wikidInfo.getDbResult());
                        
    					log.info("Access granted for " + name + ", domain code: " + wikidInfo.getServerCode()
    							+ " client: " + wikidInfo.getSourceIP());
    					
            		} else if (eapi.getPacket().getType() == 17) {
            			performLEAP(auth, sc, rList, wikidInfo);	            			
            		} else {
            			// The expected type comes from AUTH_TYPE, which was left by an earlier
            			// Access-Request. For example, with AUTH_TYPE set to EAPMD5 and an
            			// incoming type of 25, expected becomes 4 and the rejection names both
            			// type names.
            			int expected = 0;
            			
            			if (AUTH_TYPE == EAPMD5) {
            				expected = 4;
            			} else if (AUTH_TYPE == LEAP) {
            				expected = 17;
            			}
            			
	            		if (eapi.getPacket().getType() != expected) {
			            	throw new AccessRejectException("Client expected as " + eapi.getPacket().getTypeName(expected) + " but sent another EAP type (" + eapi.getPacket().getTypeName() +").");
			            	
	            		}
            		}
            	}
            	catch (AccessRejectException eape)
            	{
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
            		throw eape;
            	}
            	catch (AccessDropException deap)
            	{
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
            		throw deap;
            	}
            } else {
            
	            // Attribute 24 returns the prompt that was sent with the challenge and is passed
	            // to checkOffline as the challenge.
	            String state = inList.getStringAttribute(24);
	            
	            debug("state is " + state);
	            
	            //Get the response
	            byte[] pwd = auth.getUserPassword();
	            // A decryption failure is treated as a wrong answer and rejects the request.
	            try {
	                passcode = new String(RADIUSEncrypt.decrypt(pwd, secret, authenticator));
	            }catch (Exception rande) {
					log.info("Access denied for " + name + ", domain code: " + sc
							+ " client: " + sourceIP);
	                throw new AccessRejectException("Access Denied");
	            }
	            

	            debug("Checking " + name + " :: " + state + " :: " + sc);

	            // Without attribute 3 the answer is a PAP-style password, trimmed at its first NUL
	            // and sent to checkOffline as plain text.
	            if (!inList.exists(3)) {

	                int nl = passcode.indexOf(0);
	                
	                if (nl != -1)
	                   passcode = passcode.substring(0,nl);

	                check = checkOffline(name, state, passcode, null, null, sc);
	                if (!check) {
	                    svr.write("Bad offline challenge response for user " + name);
	                    
						log.info("Access denied for " + name + ", domain code: " + sc
								+ " client: " + sourceIP);
	                    
	                    throw new AccessRejectException("Access Denied");
	                }
	            }
	            else {

	                // A CHAP answer sends the CHAP password together with getPassword's result
	                // (User-Password, else CHAP-Challenge, else a copy of the authenticator) as
	                // the CHAP challenge.
	                check = checkOffline(name, state, null, inList.getBinaryAttribute(3), getPassword(auth), sc);
	                
	                if (!check) {
	                    svr.write("Bad offline challenge response for user " + name);
	                    
						log.info("Access denied for " + name + ", domain code: " + sc
								+ " client: " + sourceIP);
	                    
	                    throw new AccessRejectException("Access Denied");
	                }
	            }
	            
	            // An offline success sets the accept but does not call loginSucceeds.
	            rList.addAttribute(18, "Access Granted");
            	populateCustomAttributes(rList, sourceIP.getHostAddress(), sc, name);
	            auth.setResponseAttributes(rList);

	            // FInish the response
	            auth.setAccessAccept();
	            
				log.info("Access granted for " + name + ", domain code: " + sc
						+ " client: " + sourceIP);

            }

        }
        else {
            // Any packet that is neither an Access-Request nor a challenge response is rejected.
            debug("Unknown/Unsupported request");
            throw new AccessRejectException("Unknown/Unsupported request");
        }
    }


	/**
	 * Advances one EAP-MD5 round. On a start packet it returns quietly. Otherwise EAPMD5Auth.MD5
	 * checks the packet against password and adds its reply attributes to rList. A false result
	 * requests a NAK, stores the rejection text in msg and throws an AccessRejectException that
	 * carries an EAP failure with the incoming packet identifier.
	 */
	private void doEAP(AuthInfo auth, String name, byte[]password, AttributeList rList, WikidInfo wikidInfo) throws AccessRejectException, AccessDropException 
	{
		debug("This is a EAPMD5 request");
		EAPInfo eapic = auth.getEAP();
		
		// A missing EAP message is a drop, not a reject, so no EAP failure packet is attached.
		if (eapic == null)
			throw new AccessDropException("Expecting an EAP-MD5 authentication. No EAP-Message attribute found in packet.");				
				
		if (eapic.handleStartPacket(null))
		{
			return;
		}
		
		// test password here
		EAPPacket ep = eapic.getPacket();
		com.theorem.radserver3.eap.EAPMD5Auth  md5Auth = new com.theorem.radserver3.eap.EAPMD5Auth(auth, ep);
		if (! md5Auth.MD5(password, rList))
		{
			debug("Call to EAPMD5Auth.MD5() returned false.  Password was not verified.");
			md5Auth.getNAK();
			
			msg = "Unknown EAP authentication  type requested: " + ep.getTypeName();

    		AccessRejectException areeap = new AccessRejectException(msg);
    		// The failure attributes are attached to the exception so the reply still carries an
    		// EAP failure with the identifier the client used.
    		areeap.setAttributes(ep.createFailure(ep.getPacketIdentifier()));
    		throw areeap;
		}
	}
    
    private void testEAP(AuthInfo auth, String name, byte[] password, EAPPacket ep, WikidInfo wikidInfo) throws AccessDropException, AccessRejectException {

		EAPPacket eapIn = ep;
		AuthInfo ai = auth;
		
		AttributeList inList = ai.getRequestAttributeList();
		
		// EAP type 4 is MD5-Challenge
		if(eapIn.getType() == 4){
			EAPMD5State esmd5 = (EAPMD5State) ai.getStateObject();
			
			// eap response is in eapIn
			
			if (! RADIUSEncrypt.cmp(inList.getBinaryAttribute(1), Util.toUTF8(name)))
			{
            	throw new AccessDropException("EAP Packet reply to EAP-MD5 response packet Identity doesn't match User-Name attribute");
			}
			
			int pwdLen = password.length;
			int chLen = esmd5.challenge.length;
			
			System.out.println("pwdLen: \t" + pwdLen + "\n" + "chLen: \t" + chLen + "\n" + "md5Id: \t" + DatatypeConverter.printByte((byte) esmd5.identifier) + "\n" + "password: \t" + DatatypeConverter.printHexBinary(password) + "\n" + "challenge: \t" + DatatypeConverter.printHexBinary(esmd5.challenge) + "\n");
			
			byte [] d = new byte [(1 + pwdLen + chLen)];
			
			d[0] = (byte) esmd5.identifier;
			System.arraycopy(password, 0, d, 1, pwdLen);
			System.arraycopy(esmd5.challenge, 0, d, 1 + pwdLen, chLen);
			
			MD5Digest md5 = new MD5Digest();
			md5.update(d, 0, d.length);
			byte[] digest = new byte[md5.getDigestSize()];
			md5.doFinal(digest, 0);
			
			EAPPacket eapOut = new EAPPacket();
			
			System.out.println("Comparing: ["+ DatatypeConverter.printHexBinary(digest) + "] to: [" + DatatypeConverter.printHexBinary((Arrays.copyOfRange(eapIn.getData(),1,eapIn.getData().length))) + "]");

			System.out.println("Data: " + DatatypeConverter.printHexBinary(eapIn.getData()));
			
			com.theorem.radserver3.radutil.Util.cmp(digest,0, eapIn.getData(),0, digest.length);
			
			if (ai.cmp(digest,0, eapIn.getData(),0, digest.length)) 
			{
				AccessRejectException are = new AccessRejectException("EAP-Packet: MD5 Response failed to match.");
				are.setAttributes(eapOut.createFailure(esmd5.identifier));
		        throw are;
		    }		   
		}
	}
	
	
	
	/**
	 * Runs one step of a LEAP session through the framework's LEAP module. In state 1 it checks
	 * that the user exists and loads the stored passcode. It then lets the module process the
	 * packet, and once the module reports state 3 it appends the grant message, records the login
	 * and logs it. Every EAPException becomes an AccessRejectException with the same message.
	 */
	private void performLEAP(AuthInfo auth, String serverCode, AttributeList rList, WikidInfo wikidInfo) throws AccessRejectException, AccessDropException {
		//LEAP
		com.theorem.radserver3.module.LEAP leap = null;
		try
		{
			// The module is looked up for every call. If the lookup fails, the message is printed
			// and the null leap leads to a drop just below.
			leap = (com.theorem.radserver3.module.LEAP) auth.getModule("LEAP", auth);
		}
		catch (RADIUSServerException rse)
		{
			System.out.println("RadiusServerException: " + rse.getMessage());
		}
            			
		if (leap == null)
		{
        	throw new AccessDropException("Can't create EAP-LEAP session.");
		}

		String userName = auth.getUserName();

		// state 1: session start
		if (leap.getState() == 1)
		{
			// The user is looked up by name and domain code before any passcode is handed over. An
			// unknown user gets an identity failure from the module, and the method returns
			// without throwing.
			boolean test = dbConn.findUser(userName, serverCode);
			if (!test)
			{
				try
				{
					leap.createIdentityFailure(auth.getRequestAttributeList(), userName);
				}
				catch (EAPException ee)
				{
					throw new AccessRejectException(ee.getMessage());
				}
				return;
			}				            				
			String password = wikidInfo.getDbResult().getPasscode();
			com.theorem.radserver3.radutil.Util.toUTF8(password);
						
			try
			{
				// The module is given the user name and the stored passcode as UTF-8 bytes; the
				// second argument is passed as null.
				leap.setParameters(userName, (String) null, com.theorem.radserver3.radutil.Util.toUTF8(password));
			}
			catch (EAPException ee)
			{
				throw new AccessRejectException(ee.getMessage());
			}
		}
		
		try
		{
			// process runs in every state; grant handling happens only when the state afterwards
			// is 3.
			leap.process(auth);

			int state = leap.getState();
			
			// state 3: session finished
			if (state == 3)
			{
						
				rList.addAttribute(18, "Access Granted");
				auth.appendResponseAttributes(rList);

				dbConn.loginSucceeds(wikidInfo.getServerCode(), wikidInfo.getUserName(), wikidInfo.getDbResult());
		        
				log.info("Access granted for " + wikidInfo.getUserName() + ", domain code: " + wikidInfo.getServerCode()
						+ " client: " + wikidInfo.getSourceIP());
			}
		}
		catch (EAPException ee)
		{
			throw new AccessRejectException(ee.getMessage());
		}
	}

    private void debugAttributes(AttributeList rList)
    {
    }
    
	/**
	 * Fills rList for an accepted or challenged user. Depending on the database flag, it uses
	 * either list mode or hash mode, and it then adds the group vendor attributes in both modes.
	 */
	private void populateCustomAttributes(AttributeList rList, String hostAddress, String domainCode, String user) {
		if (dbConn.isUseListAttributes())
		{
			addListAttributes(rList, hostAddress, domainCode, user); 
		}
		else
		{
			addHashedAttributes(rList, hostAddress, domainCode, user);
		}
		
    	//Get the vendor specific
		List<Attribute> vendorAttribs = dbConn.getGroupVendorReturnAttributes(domainCode, user);
		
		// Vendor attributes arrive already built, so no key parsing or type conversion is needed.
		for (Attribute a : vendorAttribs)
		{
			rList.addAttribute(a);
		}
	
	}
	
	/**
	 * Adds client attributes for the NAS first, then group attributes for the user. Order and
	 * duplicates are kept, so a key present in both lists is added twice.
	 */
	private void addListAttributes(AttributeList rList, String hostAddress, String domainCode, String user)
	{
		//Get all client attributes first
    	List<WikidDBConn.AttributePair> clientAtts = dbConn.getReturnAttributeList(hostAddress);
    	
    	for (WikidDBConn.AttributePair attP : clientAtts)
    	{
    		createAttribute(rList, attP.getKey(), attP.getVal(), hostAddress);
    	}
    	
		
		//Get all associated group attributes
    	List<WikidDBConn.AttributePair> groupAtts = dbConn.getGroupReturnAttributeList(domainCode, user);

    	for (WikidDBConn.AttributePair attP : groupAtts)
    	{
    		createAttribute(rList, attP.getKey(), attP.getVal(), hostAddress);
    	}
		
}
	
	/**
	 * Merges client and group attributes into one Hashtable before converting them. A group value
	 * replaces a client value with the same key string, and the order in which attributes are
	 * added is the table's iteration order.
	 */
	private void addHashedAttributes(AttributeList rList, String hostAddress, String domainCode, String user)
	{
		//Get all client attributes first
        Hashtable<String, String> custAttribs = dbConn.getReturnAttributes(hostAddress);

        //Get all associated group attributes
        custAttribs.putAll(dbConn.getGroupReturnAttributes(domainCode, user));
        
        //Start adding the attributes
        for (Map.Entry<String, String> ent : custAttribs.entrySet()) {
        	
        	// MIN_VALUE marks a key that did not parse. The final else-if checks for it, so an
        	// unparsable key is never added as a string attribute.
        	int attibKey = Integer.MIN_VALUE;
        	try
        	{
        		attibKey = Integer.parseInt(ent.getKey().trim());
        	}
        	catch (Exception e)
        	{
        		svr.write("Invalid RADIUS attribute key for NAS " + hostAddress + ": " + ent.getKey());
        	}
        	// data types: 16 and 512 take an IP address, 1 integer, 2 octets, 8 date
        	if ((AttributeDataType.getDataType(attibKey) == AttributeDataType.IPADDR) || 
        			(AttributeDataType.getDataType(attibKey) == AttributeDataType.IPV6ADDR))
        	{
        		try {
        		rList.addAttribute(attibKey, stringToIP(ent.getValue()));
        		} catch (UnknownHostException e)
        		{
        			log.debug("Invalid IP address for attribute " + attibKey);
        		}        		
        	}
        	else if (AttributeDataType.getDataType(attibKey) == AttributeDataType.INTEGER)
        	{
        		try {
        			rList.addAttribute(attibKey, Integer.parseInt(ent.getValue()));
        		} catch (NumberFormatException e)
        		{
        			log.debug("Invalid Integer value for attribute " + attibKey);
        		}
        	}
        	else if (AttributeDataType.getDataType(attibKey) == AttributeDataType.OCTETS)
        	{
        		try {
        			rList.addAttribute(attibKey, stringToOctets(ent.getValue()));
        		} catch (Exception e)
        		{
        			log.debug("Invalid Octet value for attribute " + attibKey);
        		}
        	}
        	else if (AttributeDataType.getDataType(attibKey) == AttributeDataType.DATE)
        	{
        		try {
        			rList.addAttribute(attibKey, stringToDate(ent.getValue()));
        		} catch(java.text.ParseException e)
        		{
        			log.debug("Invalid Date value for attribute " + attibKey + " Date format is yyyy/MM/dd HH:mm");
        		}
        	}
        	//Exhausted conversion possibilities. String it is
        	else if (attibKey != Integer.MIN_VALUE)
        	{
        		rList.addAttribute(attibKey, ent.getValue());
        	}
    	}
	}
	
	/**
	 * Converts and adds one key/value pair using the same rules as a single entry of
	 * addHashedAttributes: parse the key, pick a conversion by data type, skip values that fail
	 * conversion, and add the raw string for other types.
	 */
	private void createAttribute(AttributeList rList, String key, String value, String hostAddress)
	{
    	int attibKey = Integer.MIN_VALUE;
    	try
    	{
    		attibKey = Integer.parseInt(key.trim());
    	}
    	catch (Exception e)
    	{
    		svr.write("Invalid RADIUS attribute key for NAS " + hostAddress + ": " + key);
    	}
    	// data types: 16 and 512 take an IP address, 1 integer, 2 octets, 8 date
    	if ((AttributeDataType.getDataType(attibKey) == AttributeDataType.IPADDR) || 
    			(AttributeDataType.getDataType(attibKey) == AttributeDataType.IPV6ADDR))
    	{
    		try {
    		rList.addAttribute(attibKey, stringToIP(value));
    		} catch (UnknownHostException e)
    		{
    			log.debug("Invalid IP address for attribute " + attibKey);
    		}
    	}
    	else if (AttributeDataType.getDataType(attibKey) == AttributeDataType.INTEGER)
    	{
    		try {
    			rList.addAttribute(attibKey, Integer.parseInt(value));
    		} catch (NumberFormatException e)
    		{
    			log.debug("Invalid Integer value for attribute " + attibKey);
    		}
    	}
    	else if (AttributeDataType.getDataType(attibKey) == AttributeDataType.OCTETS)
    	{
    		try {
    			rList.addAttribute(attibKey, stringToOctets(value));
    		} catch (Exception e)
    		{
    			log.debug("Invalid Octet value for attribute " + attibKey);
    		}
    	}
    	else if (AttributeDataType.getDataType(attibKey) == AttributeDataType.DATE)
    	{
    		try {
    			rList.addAttribute(attibKey, stringToDate(value));
    		} catch(java.text.ParseException e)
    		{
    			log.debug("Invalid Date value for attribute " + attibKey + " Date format is yyyy/MM/dd HH:mm");
    		}
    	}
    	//Exhausted conversion possibilities. String it is
    	else if (attibKey != Integer.MIN_VALUE)
    	{
    		rList.addAttribute(attibKey, value);
    	}
	}
	
	/**
	 * A new SimpleDateFormat is created per call because the class keeps parse state; values must
	 * follow "yyyy/MM/dd HH:mm".
	 */
	private Date stringToDate(String value) throws java.text.ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		return sdf.parse(value);
	}
	
    /**
     * Encoded with the platform default charset.
     */
    private byte[] stringToOctets(String value) {
		return value.getBytes();
	}

    private InetAddress stringToIP(String value) throws UnknownHostException {
    	String[] parts = value.trim().split("\\.");
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	for (String s: parts)
    	{
    		baos.write(Integer.parseInt(s));
    	}
    	
		return InetAddress.getByAddress(baos.toByteArray());
	}

	/**
	 * Supplies the challenge bytes for the CHAP form of the offline check.
	 */
	byte[] getPassword(AuthInfo auth) 
    {
        // Returns the User-Password attribute, else the CHAP-Challenge attribute,
        // else a copy of the request authenticator.

        byte[] a = null;
        
        AttributeList aList = auth.getRequestAttributeList();
				
        a = aList.getBinaryAttribute(2);
       
        if (a == null) {
            a = aList.getBinaryAttribute(60);
            if (a == null) {
            	a = new byte[16];
            	System.arraycopy(auth.getAuthenticator(),0,a,0,16);
            }
        }
                
		return a;

    }
 
    
    /**
     * Asks wAuth (wauth_host and wauth_port, with the client certificate wauth_kfile and its
     * passphrase wauth_pass) whether the response answers the offline challenge: the PAP response
     * as it is, or a CHAP password with the response as its secret. Any failure, a missing setting
     * or a failed connection among them, is false.
     */
    private boolean checkOffline(String user, String challenge, String response, byte[] chapPassword, byte[] chapChallenge, String sc)
    {
        wClient wc = null;
        try {
            // A fresh wClient is built for each check from the name, port, keyfile and pass
            // fields; the finally block closes it even when CheckCredentials throws.
            wc = new wClient(name, port, keyfile, pass);
            // A null chapPassword selects the plain-response overload; otherwise the CHAP overload
            // is called with both byte arrays.
            return chapPassword == null ? wc.CheckCredentials(user, challenge, response, sc)
                    : wc.CheckCredentials(user, challenge, chapPassword, chapChallenge, sc);
        }
        catch (Exception wce) {
            error("Offline check bombed with " + wce);
            return false;
        }
        finally {
            if (wc != null)
                wc.close();
        }
    }

    /**
     * Written to both the log and standard output, but only when DEBUG is set.
     */
    void debug(String st)
    {
    	if (DEBUG) {
    		log.debug(st);
    		System.out.println(st);
    	}
    	
    }
    
    /**
     * Unlike debug and error, always written to both the log and standard output.
     */
    void info(String st)
    {
		log.info(st);
		System.out.println(st);
    }
    
    /**
     * Error text is dropped entirely unless DEBUG is set.
     */
    void error(String st)
    {
    	if (DEBUG) {
    		log.error(st);
    		System.out.println(st);
    	}
    	
    }
    
    
    void debug(AttributeList al)
    {
    	if (DEBUG) {
    		log.debug(al.toString());
    		System.out.println(al.toString());
    	}
    	
    }
    

    /**
     * Returns the last ten characters of a random double's string form. For example,
     * "0.123456789012345" (17 characters) becomes "6789012345", while a short value such as "0.5"
     * is returned whole.
     */
    private static String getChallengePrompt() {
    	SecureRandom sr = new SecureRandom();
    	
    	int nb = 12;
    	
    	sr.generateSeed(nb);
    	double rnum = sr.nextDouble();
    	
		String rnd = Double.toString(rnum);

		if (rnd.length() > 10)
		{
            rnd = rnd.substring(rnd.length()-10);
		}
		return rnd;
    }
    
    
    /**
     * Carries the user name, domain code, database result and source address into the EAP and LEAP
     * helpers so they can record a success and log it. sourceIP holds InetAddress.toString(),
     * which puts a slash before the address.
     */
    private class WikidInfo{
    	String userName;
    	String serverCode;
    	WikidDBConn.DbResult dbResult;
    	String sourceIP;
    	
    	public WikidInfo(String userName, String serverCode, WikidDBConn.DbResult dbResult, String sourceIP) { 
    		this.userName = userName;
    		this.serverCode = serverCode;
    		this.dbResult = dbResult;
    		this.sourceIP = sourceIP;
    	}
    	
    	public String getUserName() {
			return userName;
		}

		public String getServerCode() {
			return serverCode;
		}

		public WikidDBConn.DbResult getDbResult() {
			return dbResult;
		}

		public String getSourceIP() {
			return sourceIP;
		}
    }


    
    
    private AttributeList extractMSCHAPSuccess(AttributeList inList)
    {
    	AttributeList resp = new AttributeList();
    	
    	Attribute[] vs = inList.getVendorSpecific(311, 26);    	
   	    resp.mergeAttributes(vs); 	   
   	
    	vs =  inList.getVendorSpecific(311, 2);
    	 resp.mergeAttributes(vs);
  
    	 return resp;
    }
    
    /**
     * A null passcode passes through as null. Other passcodes use the platform default charset, so
     * "123456" becomes six bytes.
     */
    private byte[] convertToBytes(String passcode)
    {
		return passcode == null ? null : passcode.getBytes();
    }

    
}
