package com.belnovia.radius.nas;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.NAS;
import com.theorem.radserver3.NASCallBack;
import com.theorem.radserver3.NASInfo;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.radius.access.SimpleDBAccess;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Callback for requests from a NAS that is not yet in the list. It builds a WikidNAS from the
 * database row for the source address and registers it.
 */
public class UnknownNAS extends NASCallBack {
	static Logger log = LogManager.getLogger();
	LogImpl dbg;
	LogImpl svr;


	/**
	 * Must be called before unknownNAS, which writes to both logs.
	 */
	public void logs(LogImpl svrLog, LogImpl dbgLog) {
		dbg = dbgLog;
		svr = svrLog;
		log.debug("NASCallBack logs set up.");
	}

	public NAS unknownNAS(NASInfo info) {
		// get information about the NAS
		InetAddress source = info.getSourceAddress();
		AttributeList inList = info.getRequestAttributeList();

		// NAS-IP-Address from the packet is preferred for the log message. The database lookup
		// below still uses the UDP source address.
		InetAddress sourceIP = inList.getIPAttribute (4); // NAS-IP-Address
		if (sourceIP == null)
			sourceIP = source;
		String sourceID = inList.getStringAttribute (32); // NAS-Identifier
		String sourceIPName = sourceIP.getHostAddress();
		if (sourceID == null)
			sourceID = "";

		String msg = "UnknownNAS: NAS packet from " + sourceIPName;

		svr.write (msg);
		dbg.write (msg);
		System.out.println (msg);

		// Look up the secret and domain for the source address.
		String newSecret = "";
		String newDomain = "";

		Connection conn = null;
		try {
			SimpleDBAccess db = new SimpleDBAccess("org.postgresql.Driver",
					"jdbc:postgresql://127.0.0.1:5432/wikid", "wikidradserver",
					"changeme");
			conn = PooledConnectionManager.getConnection();
			Statement stat = conn.createStatement();
			ResultSet hostinfo = null;
			try {
				hostinfo = db.select(stat,"select secret,domain from radius_nc_view where ip='"+source.getHostAddress()+"'");
			}
			catch (Exception hnp) {
				System.out.println("A host of null pointers " + hnp);
				// The NAS is not added, so this packet is dropped and the next one looks it up again.
				return null;
			}

			// Only the first matching row is used. With no row, the secret and domain stay empty
			// strings.
			if (hostinfo.next()) {
				newSecret = hostinfo.getString ("secret");
				newDomain = hostinfo.getString ("domain");
			}
			db = null;
		} catch (Exception sqlE) {
			System.out.println("SQL exception: " + sqlE);
			// As above: not added, so the next packet looks it up again.
			return null;
		}
		finally {
			PooledConnectionManager.closeConnection(conn);
		}
		WikidNAS nas = new WikidNAS (source, sourceIPName, newSecret.trim(), newDomain.trim());
		
		svr.write ("Creating a new nas for " + sourceIP);
		// Add it back to the NASList
		try {
			info.addNAS (nas);
		}
		catch (Exception addExcep) {
			svr.write ("Unexpected inability to add this new NAS to the server."+addExcep);
			// A NAS that cannot be added is reported as null.
			return null;
		}
		return nas;
	}
}
