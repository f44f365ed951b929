/*
 * Turns a browser GET into a redirect to a registered consumer service, optionally carrying a
 * one-time SAML artifact. doGet maps the USER parameter to a domain through usr_dev_dom and checks
 * whether that domain has SAML enabled. It then finds the consumer whose target_url matches TARGET
 * and builds the redirect from that consumer's service_url and parameter names. When SAML is on it
 * also stores the artifact in saml_sessions with an expiry, which
 * ArtifactResolutionService.resolve later looks up and deletes. All queries share one pooled
 * connection, which the finally block releases.
 */
package com.belnovia.saml;

import com.belnovia.db.PooledConnectionManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.SAMLConfig;
import org.opensaml.SAMLIdentifier;
import org.opensaml.artifact.Artifact;
import org.opensaml.artifact.SAMLArtifact;
import org.opensaml.artifact.SAMLArtifactType0001;
import org.opensaml.artifact.Util;

public class TransferService extends HttpServlet
{
    
    private static final Logger log = LogManager.getLogger();
  
    /**
     * Passing config to the superclass keeps getServletConfig and getServletContext working for
     * this servlet.
     */
    public void init(ServletConfig config) throws ServletException {

        super.init(config);
        
    } // end of init()
  
    public void destroy() {

    } // end of destroy()
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
		StringBuffer location = new StringBuffer("");
		byte[] handle = null;
		SAMLIdentifier idgen = SAMLConfig.instance().getDefaultIDProvider();
		
        log.debug("Received client connection.");
        byte[] body = new byte[0];
		int requestAction = -1;
        
        // getRequestURL leaves out the query string, so every artifact issued through this URL
        // gets the same source id whatever its parameters.
        String providerIdStr = request.getRequestURL().toString();
        String target_url = request.getParameter("TARGET");
        String service_url = null;
        String user = request.getParameter("USER");
        // These sentinels stay in place, and are what gets stored, when the lookups below find no
        // row.
        String id_user = "-1";
        if (user == null) {
            user = "ANONYMOUS";
        }
        int consumer_id = -1;
        Connection con = null;
        PreparedStatement pstmt = null;
        try
        {
	    con = PooledConnectionManager.getConnection();
            String domaincode = "";
            String query;
            query = "select * from usr_dev_dom where userid=?";
            System.err.println("QUERY: " + query);
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, user); 
            ResultSet rs = pstmt.executeQuery();
            // Only the first matching row is read; without one, id_user and domaincode keep their
            // defaults.
            if(rs.next()) {
              id_user = rs.getString("id_usermap");
              domaincode = rs.getString("code");
            }
            System.err.println("id_user = " + id_user);
            System.err.println("domain = " + domaincode);

            boolean useSAML = false;
            String timelimit = "60";
            // The use_saml=1 filter means a row comes back only for SAML-enabled domains, so
            // finding one is what switches useSAML on; otherwise timelimit stays 60.
            query = "select id_domain, code, name, registered_url, use_saml, saml_idp_url, saml_assertion_timelimit from domain where code=? and use_saml=1";
            System.err.println("QUERY: " + query);
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, domaincode); 
            rs = pstmt.executeQuery();

            if(rs.next()) {
              timelimit = rs.getString("saml_assertion_timelimit");
              useSAML = true;
            }

            // Both sides are lowercased, so TARGET matches the registered target_url without
            // regard to case.
            query = "select id, service_url, p_name_target, p_name_artifact from saml_consumers where lower(target_url)=?";
            System.err.println("QUERY: " + query);
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, target_url.toLowerCase()); 
            rs = pstmt.executeQuery();

            String t_key = "TARGET";
            String a_key = "SAMLart";
            // A consumer may rename the target and artifact parameters; null or empty columns keep
            // the defaults TARGET and SAMLart.
            if(rs.next()) {
                service_url = rs.getString("service_url");
                consumer_id = rs.getInt("id");
                String temp = rs.getString("p_name_target");
                if (temp != null && temp.length() > 0) {
                    t_key = temp;
                }
                temp = rs.getString("p_name_artifact");
                if (temp != null && temp.length() > 0) {
                    a_key = temp;
                }

            }
	    
            location.append(service_url);
	    // The separator depends on whether service_url already has a query string: app?x=1 becomes
	    // app?x=1&TARGET=..., while app becomes app?TARGET=....
	    if (location.indexOf("?") >= 0){
                location.append("&");
            } else {
    	        location.append("?");
            }
            location.append(t_key + "=");
            location.append(URLEncoder.encode(target_url,"UTF-8"));

	    if(useSAML) {
            // Twenty random bytes form the handle, the source id comes from this servlet's URL,
            // and SAMLArtifactType0001 joins the two.
            handle = idgen.generateRandomBytes(20);
            byte[] sourceId = Util.generateSourceId(providerIdStr);

            SAMLArtifact artifact = new SAMLArtifactType0001(sourceId, handle);

            location.append("&");
            // The artifact is URL-encoded for the query string, but the plain encode() text is
            // what gets stored below, and that is the text resolve looks sessions up by.
            location.append(a_key + "=" + URLEncoder.encode(artifact.encode(),"UTF-8"));

            System.err.println( a_key + " parameter added");

            // The session expires timelimit seconds after insertion; for example, 60 gives NOW() +
            // INTERVAL '60s', and resolve ignores rows past expired_at. subject_ip records the
            // client address that later appears in the authentication statement.
            query = "INSERT INTO saml_sessions (created_at, artifact, id_user, expired_at, consumer_id, subject_ip) VALUES (NOW(),?,?,NOW() + INTERVAL '"+timelimit+"s' ,?, ?)";
            System.err.println("QUERY: " + query);
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, artifact.encode());
            pstmt.setString(2, id_user);
            pstmt.setInt(3, consumer_id);
            pstmt.setString(4, request.getRemoteAddr());
            System.err.println("Running with parameters: " +
                               "id_user=" + id_user + "; " +
                               "consumer_id=" + String.valueOf(consumer_id) + "; " +
                               "remoteAddr=" + request.getRemoteAddr()
            );
            pstmt.execute();
	    System.err.println("done.");
            }
            // Because con is closed here and then nulled, the finally block receives null rather
            // than this connection a second time.
            con.close();
            con=null;
        } catch(Exception e)  {

            System.err.flush();

            if (requestAction == 0){
                log.error("At requestAction=0", e);
            } else {
                log.error(e, e);
            }

            e.printStackTrace();
            // On any failure the client gets a 500 and the method returns before the redirect, so
            // the partly built location is never sent.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            PooledConnectionManager.closeConnection(con);
        }
        System.err.println("Sending redirect ...");
        response.sendRedirect(location.toString());
        System.err.println("All done!");
    }
    
    private void sendError(int code, HttpServletResponse response) throws IOException {
        OutputStream out = response.getOutputStream();
        out.write(code);
        out.flush();
    }

    /**
     * Prints the artifact's type, size, optional URI, and its hex and base64 forms to stderr. A
     * 70-column ruler follows, whose second row gives each column's units digit and whose third
     * row marks every tenth column.
     */
    void printResults(Artifact artifact) throws Exception
    {
        printResults(artifact, null);
    }

	
    void printResults(Artifact artifact, Object o) throws Exception
    {
        if (artifact == null)
        {
            return ;
        }

        Artifact.TypeCode typeCode = artifact.getTypeCode();

        String msg = "Artifact Type " + typeCode.toString();
        msg += " (size = " + artifact.size() + ")";
        System.err.println(msg);

        if (o != null)
        {
            System.err.println("URI:     " + o.toString());
        }
        else
        {
            System.err.println("URI:     NONE");			
        }

        System.err.println("Hex:     " + artifact.toString());	
        System.err.println("Base64:  " + artifact.encode());		

        System.err.println("         ----------------------------------------------------------------------");
        System.err.println("         1234567890123456789012345678901234567890123456789012345678901234567890");
        System.err.println("                  1         2         3         4         5         6         7");
        System.err.println("         ----------------------------------------------------------------------");
    }

    public boolean DEBUG = true;
 

	
} // end of TransferService class
