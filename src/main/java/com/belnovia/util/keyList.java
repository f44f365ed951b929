package com.belnovia.util;

import com.belnovia.db.PooledConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class keyList<K, V> {

	Hashtable<String, String> list;

	/**
	 * The user and password arguments are not used, because the connection comes from the pool.
	 * Both columns pass through stringUtils.decode before they are stored.
	 */
	public static Hashtable<String, String> getStaticKeys(String user, String password) throws SQLException, ClassNotFoundException {

		Hashtable<String, String> sList = new Hashtable<String, String>();

		Connection con = null;

		try {
			//get the connection
			con = PooledConnectionManager.getConnection();
			//create the sql
			PreparedStatement pstmt = con.prepareStatement("select key,value from parms1to1");
			ResultSet r = pstmt.executeQuery();

			while (r.next()) {
				// Rows that decode to the same key overwrite earlier ones, so the last row read
				// wins.
				sList.put(stringUtils.decode(r.getString(1)), stringUtils.decode(r.getString(2)));
			}
		} finally {
			// This returns the connection to the pool even when the query throws.
			PooledConnectionManager.closeConnection(con);
		}
		return sList;
	}

	/**
	* Retrieve all the properties from the table as a Properties object.  This is essentially a wrapper method that will let you access them more like you would a properties file.
	* @return Properties the properties object for this keyList
	*/
	public Properties getKeyListAsProperties() {
	  Properties p = new Properties();
	  // The Properties object is a copy, so later changes to list are not reflected in it.
	  Enumeration<String> e = list.keys();
	 
	  while (e.hasMoreElements()) {
	    String key = e.nextElement();
	    p.setProperty(key, list.get(key));
	  }
	  
	  return p;
	}
	
	public keyList(String user, String password) throws SQLException, ClassNotFoundException {
		list = getStaticKeys(user, password);

	}

	public String get(String key) {
		return list.get(key);
	}
	
	/**
	 * Retrieve the actual hash table 
	 * @return the key/value table
	 */
	public Hashtable<String,String> getHashtable() {
	    // This returns the live table, so changes made by the caller are seen by get().
	    return list;
	}

}
