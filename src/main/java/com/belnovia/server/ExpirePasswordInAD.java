/*
 * Runs on its own thread to set a random password for one user in Active Directory. The connection
 * object is created in the constructor and closed in the finally block of run, so each instance
 * serves one run; failures are logged, not rethrown.
 */
package com.belnovia.server;

import com.belnovia.ad.ADConnectionParameters;
import com.belnovia.ad.ActiveDirectoryConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * ExpirePasswordInAD
 * This thread is started to expire a password in Active Directory
 */
class ExpirePasswordInAD implements Runnable{
    private static final Logger log = LogManager.getLogger();
    ActiveDirectoryConnection adConn;
    String userid;
    
    ExpirePasswordInAD(ADConnectionParameters adcp, String userid){
        adConn = new ActiveDirectoryConnection(adcp);
        this.userid = userid;
    }
    
    public void run(){

        if (adConn == null){
            return;
        }
            
        if (userid == null)
        {
            return;
        }
        
        try{   
            adConn.setRandomPassword(userid);
            log.debug("done expiring password");
        }catch(Exception ex){
            log.error("ExpirePasswordInAD.Unable to expire password",ex);
            return;
        } finally{
            if (adConn != null)
                adConn.close();
            
            // Cleared so that a second call to run returns at the null check instead of using the
            // closed connection.
            adConn = null;
        }
    }
}
