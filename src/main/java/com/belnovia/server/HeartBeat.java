/*
 * Answers a health probe with the text OK, FAILED or NOT CONFIGURED. init finds a readable
 * certificate file and its passphrase, then sets the static inited flag. doGet runs a query
 * against the pooled database and, when a certificate was found, opens a wClient to the local
 * wAuth server and asks it for its domains. The static fields are written by init and read by
 * every request.
 */
package com.belnovia.server;

import com.belnovia.cert.checkPassphrase;
import com.belnovia.client.wClient;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.Config;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Health check servlet: reports whether the database and the local wAuth server respond.
 */

public class HeartBeat extends HttpServlet
{
    private static final Logger log = LogManager.getLogger();  
    /**
     * Stays null when no readable file was found, which limits doGet to the database check.
     */
    private static String certFile;
    private static String certFilePass = "passphrase";
    private static boolean inited = false;
    
    public void init(ServletConfig config) throws ServletException
    {
      // Verify cert file specified and accessible
      try {
          // The certFile init parameter overrides the default path under BASEPATH/private.
          File cFile = config.getInitParameter("certFile") == null ? new File(Config.getValue("BASEPATH")+"/private/localhost.p12") : new File(config.getInitParameter("certFile"));
          if(cFile.exists() && cFile.canRead()) {
              certFile = cFile.getAbsolutePath();
          }
          log.debug("certFile = " + certFile);
          // Get cert file passphrase from the security config, falling back to the web.xml init parameter if unset, and to the default if neither is set
          certFilePass = Config.getSecurityValue("WAUTH_PASSPHRASE");
          if((certFilePass == null || certFilePass.equals("")) && config.getInitParameter("certFilePass") != null) {
              certFilePass = config.getInitParameter("certFilePass");
          }
          if(certFilePass == null) {
              certFilePass = "passphrase";
          }
          if(certFilePass.equals("passphrase")) {
              log.warn("Passphrase set to the default, which you should've changed. You will want to update HeartBeat's initParameter in "+Config.getValue("BASEPATH")+"/tomcat/webapps/wikid/WEB-INF/web.xml with the correct passphrase.");
          }
          // inited is set only when everything above succeeds; an exception leaves doGet answering
          // NOT CONFIGURED.
          inited = true;
      } catch (Exception e) {
          log.error("Could Not Configure Heartbeat");
      }
      // Verify cert file passphrase is valid
      if(certFile != null) {
          try {
              // This startup check only logs; doGet checks the passphrase again on every request.
              checkPassphrase.checkFile(certFile, certFilePass);
          } catch (Exception e) {
              log.error("Incorrect passphrase provided, heartbeat checks will be incomplete!");
          }
      }
    }

    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        if(!inited) {
            response.getWriter().write("NOT CONFIGURED");
            return;
        }
        
        Connection con = null;
        boolean dbOK   = false;
        boolean wauthOK = false;
        
        try {
            log.debug("getting jdbc driver ...");
            con = PooledConnectionManager.getConnection();
            
            // run test on DB
            log.debug("testing query ...");
            // The database counts as up only if the query returns at least one row; an empty
            // result leaves dbOK false without any exception.
            ResultSet rs = con.createStatement().executeQuery("select name from host_type where type=0");
            if(rs.next()) {
                dbOK = true;
            }
            log.debug("DB tests ok ...");
            
            // run test on WauthS
            if(certFile != null) {
                log.debug("checking wClient passphrase ...");
                // verify cert file passphrase is valid
                try {
                    checkPassphrase.checkFile(certFile, certFilePass);
                } catch (Exception e) {
                    log.error("Incorrect passphrase provided, heartbeat checks will be incomplete!");
                    // Rethrown so that the catch below skips the wClient check, which leaves
                    // wauthOK false.
                    throw e;
                }
                
                log.debug("checking wClient ...");
                // Connects to the local wAuth server on the loopback address at a fixed port;
                // wauthOK becomes true only if getDomains returns without throwing.
                wClient wc = new wClient("127.0.0.1", 8388, certFile, certFilePass);
                if(wc != null) {
                    log.debug("wClient seems ok, running getDomains() ...");
                    wc.getDomains();
                    wc.close();
                    wauthOK = true;
                    log.debug("wAuth tests ok ...");
                }
            }
        } catch(Exception e) {
            // Flags keep whatever was set before the failure, so a good query followed by a failed
            // wAuth check reports dbOK true and wauthOK false.
            log.error("Exception during check: "+e.getMessage(), e);
            e.printStackTrace(System.err);
        } finally {
            // always close the database
            // connection
            PooledConnectionManager.closeConnection(con);
        }
        
        // Without a certificate the answer depends only on the database; with one, both checks
        // must pass. For example, dbOK true and wauthOK false writes FAILED.
        if(certFile == null)
        {
            log.debug("Results: dbOK = "+dbOK+"; wauthOK = N/A");
            
            if(dbOK == true) {
                response.getWriter().write("OK");
            } else {
                response.getWriter().write("FAILED");
            }
        } else {
            log.debug("Results: dbOK = "+dbOK+"; wauthOK = "+wauthOK);
            
            if(dbOK == true && wauthOK == true) {
                response.getWriter().write("OK");
            } else {
                response.getWriter().write("FAILED");
            }
        }
    }
    
    public void destroy() {}
}
