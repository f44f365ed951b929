/*
 * Answers SAML artifact resolution requests by turning each artifact that TransferService stored
 * into an assertion. request walks the elements of an incoming SOAP body document, parses each one
 * as a SAMLRequest and hands it to resolve. For every artifact, resolve looks up the unexpired
 * saml_sessions row and deletes it, then reads the user and domain rows. It then builds an
 * assertion with an authentication statement and a domaincode attribute. The first unknown,
 * expired or already used artifact ends the loop with a requester status, and all statements in
 * resolve share one pooled connection released in its finally block.
 */
package com.belnovia.saml.ws;

import com.belnovia.db.PooledConnectionManager;

import jakarta.xml.soap.Name;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.jdom2.input.DOMBuilder;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLBrowserProfile;
import org.opensaml.SAMLException;
import org.opensaml.SAMLIdentifier;
import org.opensaml.SAMLIdentifierFactory;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;
import org.opensaml.artifact.Artifact;
import org.opensaml.artifact.SAMLArtifact;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArtifactResolutionService implements SAMLBrowserProfile.ArtifactMapper
{

	private static final Logger log = LogManager.getLogger();

	/**
	 * Resolves the artifacts of the given request into a SAML response with assertions.
	 * 
	 * @param request the SAML request carrying the artifacts
	 * @return the SAML response
	 */
	public SAMLResponse resolve(SAMLRequest request) throws SAMLException
	{
	    // The response is built up across the loop: each valid artifact adds an assertion, and the
	    // last status set is the one returned.
	    SAMLResponse response = new SAMLResponse();
	    Connection con = null;
	    try
	    {
		con = PooledConnectionManager.getConnection();
	    	DocumentImpl doc = new DocumentImpl();
	    	// One identifier source supplies the response id and every assertion id.
	    	SAMLIdentifier idgen = SAMLIdentifierFactory.getInstance();
		System.err.println("SAML ID of request: " + request.getId());
		System.err.println("SAML Time of request: " + request.getIssueInstant().toString());
	    	// InResponseTo echoes the request id so the caller can pair the reply with its
	    	// request.
	    	response.setInResponseTo(request.getId());
	    	response.setId(idgen.getIdentifier());
		System.err.println("SAML response ID: " + response.getId());
	    	String query = "SELECT ss.*,sc.service_url FROM saml_sessions ss LEFT OUTER JOIN saml_consumers sc  ON (ss.consumer_id=sc.id) WHERE ss.artifact=? AND ss.expired_at>NOW()";
		// The LEFT OUTER JOIN keeps a session whose consumer_id has no saml_consumers row, giving
		// a null service_url. The expired_at test drops sessions past the limit set when the
		// artifact was issued.
		PreparedStatement pstmt = con.prepareStatement(
				"SELECT ss.*,sc.service_url " +
				"FROM saml_sessions ss LEFT OUTER JOIN " +
				" saml_consumers sc ON (ss.consumer_id=sc.id) " +
				"WHERE ss.artifact=? AND ss.expired_at>NOW()");

		String query_finduser;
                query_finduser = "select * from usr_dev_dom where id_usermap=?";
		// These statements are prepared once, before the loop, and rebound for each artifact.
		PreparedStatement pstmt_finduser = con.prepareStatement(query_finduser);

		String query_domain;
		query_domain = "select id_domain, code, name, registered_url, use_saml, saml_idp_url, saml_assertion_timelimit  FROM domain where code=? and use_saml=1";
		PreparedStatement pstmt_domain = con.prepareStatement(query_domain);

		// an artifact is resolved once: its session row is removed by the lookup that uses it
		PreparedStatement pstmt_consume = con.prepareStatement("DELETE FROM saml_sessions WHERE artifact=?");

	    	try
	    	{
		    	System.err.println("Looping over request ...");
			for (Iterator it=request.getArtifacts();it.hasNext();)
			{
		    		System.err.println("Checking artifact ...");
			    	SAMLArtifact artifact = (SAMLArtifact)it.next();
		    		// Both statements are bound to the same encoded text that TransferService
		    		// stored.
		    		pstmt.setString(1, artifact.encode());
		    		pstmt_consume.setString(1, artifact.encode());
		    		ResultSet rs = pstmt.executeQuery();
			    	// The delete runs only when a live row was found, and it must remove that row
			    	// for the artifact to count. If another call deleted the row first,
			    	// executeUpdate returns 0 and the artifact is rejected.
			    	if (rs.next() && pstmt_consume.executeUpdate() > 0)
			    	{

		    			System.err.println("Artifact is valid ...");
		    			String service_url = rs.getString("service_url");
		    			String ip = rs.getString("subject_ip");
                	                String id_user = rs.getString("id_user");
		    			// This is set for each artifact, so with several artifacts the recipient
		    			// is the service_url of the last valid one.
		    			response.setRecipient(service_url);

		    			// These defaults stay when no usr_dev_dom row has this id_user.
		    			String domaincode = "";
		    			String username = "unknown";

		    			System.err.println("QUERY: " + query_finduser);
		            		pstmt_finduser.setString(1, id_user); 
		            		ResultSet rs_finduser = pstmt_finduser.executeQuery();
		            		if(rs_finduser.next()) {
              		    			domaincode = rs_finduser.getString("code");
		    			    	username = rs_finduser.getString("userid");
		            		}
		            		System.err.println("id_user = " + id_user);
		            		System.err.println("domain = " + domaincode);
		            		System.err.println("username = " + username);
	
            		    		boolean useSAML = false;
					String idp_url = "http://idp.example/";
			    		// These defaults stay when the domain has no SAML-enabled row. When it has
			    		// one, saml_assertion_timelimit sets the assertion lifetime, and a NULL in
			    		// that column reads as 0 through getInt.
			    		int timelimit = 60;

				    	System.err.println("QUERY: " + query_domain);
            		    	    	pstmt_domain.setString(1, domaincode); 
            		    	    	ResultSet rs_domain = pstmt_domain.executeQuery();
            		    	    	if(rs_domain.next()) {
		              		    	timelimit = rs_domain.getInt("saml_assertion_timelimit");
					        idp_url = rs_domain.getString("saml_idp_url");
		            		    	useSAML = true;
					}

	
			    		SAMLAssertion assertion = new SAMLAssertion();
			    		assertion.setId(idgen.getIdentifier());
			    		assertion.setIssuer("http://idp.example/");
			    		// The assertion is valid from now and names only the consumer's
			    		// service_url as its audience.
			    		assertion.setNotBefore(new Date());
			    		assertion.addCondition(new SAMLAudienceRestrictionCondition(Collections.singleton(service_url)));

            		    		// The lifetime is computed in int milliseconds: 60 gives 60000,
            		    		// but limits above 2147483 seconds overflow before the addition to
            		    		// the long clock value.
            		    		assertion.setNotOnOrAfter(new Date(System.currentTimeMillis() + timelimit*1000));
			    		// The subject names the user found in usr_dev_dom, or unknown, and
			    		// declares artifact confirmation.
			    		SAMLSubject subject= new SAMLSubject(
				    		new SAMLNameIdentifier(
				    			username,
				    			null,
				    			"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"
				    		),
				    		Collections.singleton("urn:oasis:names:tc:SAML:1.0:cm:artifact"),
				    		null,
				    		null
			    		);

				 	SAMLAuthenticationStatement authStatement = new SAMLAuthenticationStatement();
					authStatement.setSubject(subject);
					authStatement.setAuthInstant(new Date());
            				authStatement.setAuthMethod("urn:oasis:names:tc:SAML:1.0:am:SPKI");
            				// subject_ip is the client address TransferService recorded when it
            				// issued the artifact.
            				authStatement.setSubjectIP(ip);

				    	assertion.addStatement(authStatement);

					SAMLAttributeStatement attrStatement = new SAMLAttributeStatement();
					// The attribute statement has its own bearer-confirmed subject naming
					// ExampleIdP rather than the user, and it carries only the domain code.
					SAMLSubject attrSubject = new SAMLSubject(
						new SAMLNameIdentifier( 
							"ExampleIdP", "urn:idp.example",
				    			"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"
                                                       ), 
			    			Collections.singleton("urn:oasis:names:tc:SAML:1.0:cm:bearer"), null, null); 
                              		attrStatement.setSubject(attrSubject);

	      				SAMLAttribute attr = new SAMLAttribute();
		      			attr.setName("domaincode");
			      		attr.setNamespace("urn:idp.example");
				      	attr.setValues(Collections.singleton(domaincode)); 
				      	attrStatement.addAttribute(attr); 
					assertion.addStatement(attrStatement);


					response.addAssertion(assertion);
			    
			    		// Success is set for each valid artifact, and a later invalid artifact
			    		// replaces it.
			    		SAMLException ok = new SAMLException(SAMLException.SUCCESS, "Successfully authenticated request.");
			    		response.setStatus(ok);
	                	    } else {
				    	// return appropriate error status to caller
				    	SAMLException failed = new SAMLException(SAMLException.REQUESTER, "Failed to authenticate request.");
			    		response.setStatus(failed);
			    		// The loop stops at the first failing artifact: assertions already added
			    		// stay in the response, and later artifacts are neither checked nor
			    		// deleted.
			    		break;
		            }
			}
		    	System.err.println("Done with request loop.");
	    	}
	    	catch (Exception ex)
	    	{
		    	// return appropriate error status to caller
		    	SAMLException failed = new SAMLException(SAMLException.RESPONDER, "Unable to authenticate request.",ex);
			    // An error inside the loop becomes a responder status in the returned response
			    // rather than an exception.
			    response.setStatus(failed);
	    	}
	    	// The response is serialized into a scratch document. A failure here, or in the setup
	    	// above the loop, reaches the outer catch and is rethrown.
	    	response.toDOM(doc,false);
        	} 
		catch (Exception exp)
		{
          		  log.error(exp, exp);
			// Only the message carries over to the new SAMLException; the full exception is logged
			// just above.
			throw new SAMLException(exp.getMessage());
        	}
        	finally
        	{

			//close connection
            		PooledConnectionManager.closeConnection(con);
        	}
		return response;
	}

    /**
     * Writes a fixed test reply, a TestNS0 body element with a TestNS1 child holding TEST
     * RESPONSE; req is never read.
     */
    public void example(SOAPEnvelope req, SOAPEnvelope resp) throws SOAPException{
        System.out.println("Running CheckArtifact.example(req, resp) ...");

        SOAPBody body = resp.getBody();
        Name ns0 = resp.createName("TestNS0", "ns0","http://example.com");
        Name ns1 = resp.createName("TestNS1","ns1","http://example.com");
        SOAPElement bodyElmnt = body.addBodyElement(ns0);
        SOAPElement el = bodyElmnt.addChildElement(ns1);
        el.addTextNode("TEST RESPONSE");
    }


	/**
	 * Scans only the top-level children of bodydoc, parsing each element child as a SAMLRequest,
	 * resolving it and appending the response to replydoc. A DOM document takes one root element,
	 * so a second element child makes appendChild throw. That exception, like any other, is only
	 * logged, and replydoc is returned as far as it got, or null if the builder failed.
	 */
	public Document request(Document bodydoc) throws SOAPException 
	{
		System.out.println("Running CheckArtifact.request(req, resp) ...");

		StringBuffer location = new StringBuffer("");
		byte[] handle = null;
		Document replydoc = null;

		try {

			DocumentBuilder builder =
				DocumentBuilderFactory.newInstance().newDocumentBuilder();
			replydoc = builder.newDocument();
			
            		NodeList nl = bodydoc.getChildNodes();
            		int len = nl.getLength();
			for (int i=0; i<len; i++) { 
				Node n = nl.item(i);
				short typ = n.getNodeType();
				System.out.println("Node " + i + " (type " + typ + "): ");
				if(typ == Node.DOCUMENT_NODE) {
					System.out.println("Node is a Document.");
					System.out.println(convertDOMtoJDOM((Document)n).toString());
				} else if(typ == Node.ELEMENT_NODE) {
					System.out.println("Node is a Element.");
					System.out.println(new DOMBuilder().build((Element)n).toString());

					SAMLRequest req = new SAMLRequest((Element)n);
					SAMLResponse resp = this.resolve(req);
					// The response is serialized into replydoc itself so that the node can be
					// appended there.
					Node r = resp.toDOM(replydoc, true);
					replydoc.appendChild(r);
					
				}
				System.out.println("");
			}
			
		} catch(Exception exp) {
			log.error(exp, exp);
		}

		System.out.println("CheckArtifact.request all done!");
		return replydoc;
	}
	
	/** Convert from DOM to JDOM **/
	public org.jdom2.Document convertDOMtoJDOM(org.w3c.dom.Document input) {
		org.jdom2.input.DOMBuilder builder = new org.jdom2.input.DOMBuilder();
		return builder.build(input);
	}

	void printResults(Artifact artifact) throws Exception
	{
	    printResults(artifact, null);
	}

	
	/**
	 * Prints the same report as TransferService.printResults, but to stdout, and prints nothing
	 * for a null artifact.
	 */
	void printResults(Artifact artifact, Object o) throws Exception
	{
	    if (artifact == null)
	    {
		return ;
	    }

	    Artifact.TypeCode typeCode = artifact.getTypeCode();

	    String msg = "Artifact Type " + typeCode.toString();
	    msg += " (size = " + artifact.size() + ")";
	    System.out.println(msg);

	    if (o != null)
	    {
		System.out.println("URI:     " + o.toString());
	    }
	    else
	    {
		System.out.println("URI:     NONE");			
	    }

	    System.out.println("Hex:     " + artifact.toString());	
	    System.out.println("Base64:  " + artifact.encode());		

	    System.out.println("         ----------------------------------------------------------------------");
	    System.out.println("         1234567890123456789012345678901234567890123456789012345678901234567890");
	    System.out.println("                  1         2         3         4         5         6         7");
	    System.out.println("         ----------------------------------------------------------------------");
	}

    	public boolean DEBUG = true;
 

}
