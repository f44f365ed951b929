/*
 * Handles RADIUS accounting packets by writing the user name and sending NAS address to the server
 * log, then replying with a fixed message. Call logs before accounting, because accounting writes
 * through the server log set there.
 */
package com.belnovia.radius.accounting;

import com.theorem.radserver3.AccountingImpl;
import com.theorem.radserver3.AccountingInfo;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.LogImpl;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlainAccountingImpl extends AccountingImpl {
    private static final  Logger log = LogManager.getLogger();
    
    /**
     * Server log set by logs; accounting writes to it.
     */
    LogImpl svr;
    LogImpl dbg;

    public void logs(LogImpl svrLog, LogImpl dbgLog) {
        svr = svrLog;
        dbg = dbgLog;
        log.info("Accounting logs set up.");
        }

    public void accounting(AccountingInfo ai) {
        ai.getRequestAttributes();
        String name = ai.getUserName();
        // The source address may be null, in which case an empty NAS address is logged.
        InetAddress sourceIP = ai.getSourceAddress();
        String NASip = "";
        if (sourceIP != null) {
            NASip = sourceIP.getHostAddress();
            }
        svr.write("Accounting packet receive from " + name + " on NAS " + NASip);
        AttributeList rList = new AttributeList();
        // Attribute 18 is the RADIUS Reply-Message, so the reply carries this text to the NAS.
        rList.addAttribute(18, "Accounting Packet Received and Logged");
        ai.setResponseAttributes(rList);
    }


    }
