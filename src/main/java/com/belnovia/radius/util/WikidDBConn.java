/*
 * Reads and updates a PostgreSQL-style database (note the `?::text` and `inet` casts) through a
 * pooled connection, serving a RADIUS server's lookups. It finds reply attributes for a network
 * client by IP, and plain and vendor-specific attributes for a user's groups within a domain. It
 * also handles passcode lookup and one-time consumption, counts bad attempts (which can disable a
 * user), and reads settings from parms1to1. Every public method except consume obtains its own
 * connection and closes it in finally, while consume works on the caller's connection. The group
 * methods share findGroupsForUser, which yields group ids with the highest precedence first. A
 * login runs checkCredentials, and on a match loginSucceeds deletes the code row and resets the
 * bad-attempt count.
 */
package com.belnovia.radius.util;

import com.theorem.radserver3.Attribute;
import com.theorem.radserver3.VendorSpecific;
import com.belnovia.db.PooledConnectionManager;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance state beyond the shared logger, so calls are independent and share data only
 * through the database.
 */
public class WikidDBConn {
	private static final Logger log = 
			LogManager.getLogger();

	/**
	 * Null input returns an empty map without touching the pool. When several rows share a key,
	 * the row read last wins, and the query sets no ordering.
	 */
	public Hashtable<String,String> getReturnAttributes(String ipaddress) {

		Hashtable<String,String> attribs = new Hashtable<String,String>();
		if (ipaddress == null) return attribs;

		Connection con = null;
		try {
			con = PooledConnectionManager.getConnection();

			// `inet(?::text)` turns the string into an address for comparison with the ip column;
			// text that is not an address makes the query fail and surfaces as a RuntimeException.
			PreparedStatement pstmt = con.prepareStatement(
					"select akey,avalue,ip from nc_return_attrib, network_client where "
							+ "nc_return_attrib.id_nc = network_client.id_nc and ip=inet(?::text)");
			pstmt.setString(1, ipaddress);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {

				String key = rs.getString("akey");
				String value = rs.getString("avalue");

				// Hashtable rejects null keys and values, so skipping such rows also keeps put
				// from throwing.
				if (key != null && value != null)
					attribs.put(key, value);
			}
		} catch (SQLException e) {
			// Only the message text is carried into the unchecked exception; the connection is
			// still returned by finally.
			throw new RuntimeException(e.getMessage());
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
		return attribs;
	}
	
	/**
	 * Same query as getReturnAttributes, but every row is kept as a pair, so repeated keys survive
	 * instead of collapsing into one map entry.
	 */
	public List<AttributePair> getReturnAttributeList(String ipaddress) {

		List<AttributePair> attribs = new ArrayList<AttributePair>();
		if (ipaddress == null) return attribs;

		Connection con = null;
		try {
			con = PooledConnectionManager.getConnection();

			PreparedStatement pstmt = con.prepareStatement(
					"select akey,avalue,ip from nc_return_attrib, network_client where "
							+ "nc_return_attrib.id_nc = network_client.id_nc and ip=inet(?::text)");
			pstmt.setString(1, ipaddress);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {

				String key = rs.getString("akey");
				String value = rs.getString("avalue");

				if (key != null && value != null)
					attribs.add(new AttributePair(key, value));
			}
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage());
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
		return attribs;
	}

	/**
	 * Merges the non-vendor attributes of all the user's groups. Groups arrive in descending
	 * precedence and later puts overwrite earlier ones, so for a shared key the lowest-precedence
	 * group wins. For example, with precedences 10 and 5 both setting a key, the value from 5
	 * remains.
	 */
	public Hashtable<String,String> getGroupReturnAttributes(String domainCode, String user) {

		Hashtable<String,String> attribs = new Hashtable<String,String>();
		Connection con = null;
		try {
			con = PooledConnectionManager.getConnection();

			// A null user makes findGroupsForUser throw NullPointerException, which is not caught
			// here.
			List<Long> wikid_groups = findGroupsForUser(con, domainCode, user);

			for (Long id_wikid_group : wikid_groups) {

				PreparedStatement pstmt = con.prepareStatement(
						"select akey,avalue from group_radius_attrib where "
								+ "id_wikid_group=? and vendor_id is null");
				pstmt.setLong(1, id_wikid_group);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {

					String key = rs.getString("akey");
					String value = rs.getString("avalue");

					if (key != null && value != null)
						attribs.put(key, value);
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage());
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
		return attribs;
	}
	
	/**
	 * A missing row, a null value or any text other than "true" (case-insensitive) yields false.
	 */
	public boolean isUseListAttributes() {
		
		boolean result = false;
		Connection con = null;
		try {
			con = PooledConnectionManager.getConnection();
			
			PreparedStatement pstmt = con.prepareStatement(
					"select \"value\" from parms1to1 where \"key\"=?");
			pstmt.setString(1, "radDupeAttributes");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
				result = Boolean.parseBoolean(rs.getString(1));
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage());
			
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
		return result;
	}

	/**
	 * Keeps every pair from every group, grouped by group in descending precedence, so duplicates
	 * across groups all remain.
	 */
	public List<AttributePair> getGroupReturnAttributeList(String domainCode, String user) {

		List<AttributePair> attribs = new ArrayList<AttributePair>();
		Connection con = null;
		try {
			con = PooledConnectionManager.getConnection();

			List<Long> wikid_groups = findGroupsForUser(con, domainCode, user);

			for (Long id_wikid_group : wikid_groups) {

				PreparedStatement pstmt = con.prepareStatement(
						"select akey,avalue from group_radius_attrib where "
								+ "id_wikid_group=? and vendor_id is null");
				pstmt.setLong(1, id_wikid_group);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {

					String key = rs.getString("akey");
					String value = rs.getString("avalue");

					if (key != null && value != null)
						attribs.add(new AttributePair(key, value));
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage());
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
		return attribs;
	}

	/**
	 * Each row becomes a separate VendorSpecific wrapper holding one sub-attribute.
	 */
	public List<Attribute> getGroupVendorReturnAttributes(String domainCode, String user) {

		List<Attribute> attribs = new ArrayList<Attribute>();
		Connection con = null;

		try {
			con = PooledConnectionManager.getConnection();

			List<Long> wikid_groups = findGroupsForUser(con, domainCode, user);

			for (Long id_wikid_group : wikid_groups) {

				PreparedStatement pstmt = con.prepareStatement(
						"select akey,avalue,vendor_id from group_radius_attrib where "
								+ "id_wikid_group=? and vendor_id is not null");
				pstmt.setLong(1, id_wikid_group);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {

					String key = rs.getString("akey");
					String value = rs.getString("avalue");
					int vendor_id = rs.getInt("vendor_id");
					if (key != null && value != null) {

						VendorSpecific vsattib = new VendorSpecific(vendor_id);
						// The key must be integer text after trimming; otherwise
						// NumberFormatException escapes the method, since only SQLException is
						// caught.
						vsattib.addAttribute(Integer.parseInt(key.trim()), value.trim());
						attribs.add(vsattib.getAttribute());
					}
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage());
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
		return attribs;
	}

	/**
	 * Matches the user case-insensitively by upper-casing both sides, and the domain code exactly,
	 * through the user's device. Returns an empty list when nothing matches.
	 */
	private List<Long> findGroupsForUser(Connection con, String domainCode, String user) throws SQLException {

		List<Long> wikid_groups = new ArrayList<Long>();

		PreparedStatement pstmt = 
			con.prepareStatement("select wikid_group.id_wikid_group,precedence "
					+ "from usermap,user_group_map,wikid_group,devicemap,\"domain\" "
					+ "where usermap.id_usermap=user_group_map.id_usermap "
					+ "and user_group_map.id_wikid_group=wikid_group.id_wikid_group "
					+ "and usermap.id_devicemap=devicemap.id_devicemap "
					+ "and devicemap.domainid=domain.id_domain "
					+ "and upper(usermap.userid)=? "
					+ "and domain.code=? "
					+ "order by precedence desc");
		
		pstmt.setString(1, user.toUpperCase());
		pstmt.setString(2, domainCode);
		
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			wikid_groups.add(rs.getLong("id_wikid_group"));
		}
		return wikid_groups;
	}

	/**
	 * Uses only the first matching row. Users with status 0 are excluded, so they land on the
	 * failure path. Any miss or error gives DbResult(null, -1), and a miss also records a bad
	 * attempt.
	 */
	public DbResult checkCredentials(String domainCode, String username) {

		Connection con = null;

		try {
			con = PooledConnectionManager.getConnection();

			PreparedStatement pstmt = con
					.prepareStatement("select curr_codes.id_curr_codes, curr_codes.code, usermap.id_usermap "
							+ "from curr_codes, usermap, devicemap, \"domain\" where "
							+ "domain.id_domain=devicemap.domainid and usermap.id_devicemap=devicemap.id_devicemap "
							+ "and usermap.id_devicemap=curr_codes.id_devicemap "
							+ "and upper(usermap.userid)=? "
							+ "and domain.code=? " + "and usermap.status!=0");

			// Upper-casing here pairs with `upper(usermap.userid)` in the query.
			pstmt.setString(1, username.toUpperCase());
			pstmt.setString(2, domainCode);

			ResultSet result = pstmt.executeQuery();

			if (result.next()) {

				// Activity is recorded as soon as a code row is found, before the caller compares
				// passcodes, so failed comparisons also update last_activity.
				markActivity(con, result.getLong("id_usermap"));
				String passcode = result.getString(2);
				// Column 2 is curr_codes.code and column 1 is its id, which consume later deletes.
				return new DbResult(passcode, result.getLong(1));
			}

			// Reached when the user is unknown, disabled or has no current code; the same
			// connection is reused for the bookkeeping.
			badAttempt(username, domainCode, con);
			return new DbResult(null, -1);

		} catch (SQLException sqle) {
			sqle.printStackTrace();
			return new DbResult(null, -1);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return new DbResult(null, -1);
		} catch (Exception e) {
			e.printStackTrace();
			return new DbResult(null, -1);
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	/**
	 * Deleting the row makes each passcode usable once. Errors are only printed, and the
	 * connection is left open for the caller to close.
	 */
	public void consume(Connection con, DbResult result) {
		try {
			PreparedStatement pstmt2 = con.prepareStatement("DELETE from curr_codes where id_curr_codes=?");
			pstmt2.setLong(1, result.getId_curr_codes());
			pstmt2.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void markActivity(Connection con, long id_usermap) throws SQLException {
		PreparedStatement activityPS = con
				.prepareStatement("update full_usermap set " + "last_activity = 'now' where " + "id_usermap = ?");
		activityPS.setLong(1, id_usermap);
		activityPS.execute();

	}

	/**
	 * consume swallows its own errors, so the reset still runs if the delete fails; failures here
	 * are only printed.
	 */
	public void loginSucceeds(String domainCode, String username, DbResult pc) {
		Connection con = null;

		try {
			con = PooledConnectionManager.getConnection();
			consume(con, pc);
			resetBadAttempts(con, domainCode, username);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	/**
	 * Clears bads on every usermap row with that user id in the domain, not just the row whose
	 * code was used.
	 */
	private void resetBadAttempts(Connection con, String domaincode, String userid) throws SQLException {
		PreparedStatement pstmt = con
				.prepareStatement("update usermap set bads=0 where " + "usermap.id_usermap in "
						+ "(select usermap.id_usermap from devicemap, domain, usermap where "
						+ "devicemap.domainid=domain.id_domain and "
						+ "devicemap.id_devicemap=usermap.id_devicemap and " + "upper(usermap.userid)=? and "
						+ "domain.code=?)");

		pstmt.setString(1, userid.toUpperCase());
		pstmt.setString(2, domaincode);
		pstmt.execute();

	}

	/**
	 * Only counts a failure when a regdevice_view row exists and the user's status is non-zero; a
	 * disabled or unknown user leaves the counters untouched.
	 */
	private void badAttempt(String userid, String servercode, Connection con) throws SQLException {

		ResultSet rs4;
		int bads;
		int status = 0;
		/*
		 * check the status of usermap to see if the current user is disabled ...
		 */
		PreparedStatement statusPS = con.prepareStatement(
				"select usermap.status from usermap, devicemap where usermap.id_devicemap=devicemap.id_devicemap and upper(usermap.userid)=?"
						+ " and devicemap.domainid=(select id_domain from domain where code=?)");
		statusPS.setString(1, userid.toUpperCase());
		statusPS.setString(2, servercode);
		ResultSet rsum = statusPS.executeQuery();

		if (rsum.next()) {
			// Takes the first matching row's status; with no row, status stays 0 and nothing below
			// is updated.
			status = rsum.getInt("status");
		}

		bads = 0;

		PreparedStatement pstmt4 = con.prepareStatement(
				"select id_usermap, domainid, status from regdevice_view where " + "upper(userid)=? and "
						+ "domainid=(select id_domain from domain where code=?)");

		pstmt4.setString(1, userid.toUpperCase());
		pstmt4.setString(2, servercode);

		rs4 = pstmt4.executeQuery();

		if (rs4.next()) {

			if (status != 0) {

				// get bads
				PreparedStatement pstmt = con.prepareStatement("SELECT bads from usermap where id_usermap=?");
				// The ids come from regdevice_view as numerics, hence BigDecimal binding.
				pstmt.setBigDecimal(1, rs4.getBigDecimal(1));

				ResultSet result = pstmt.executeQuery();
				if (result.next())
					bads = result.getInt(1);

				PreparedStatement pstmt2 = con.prepareStatement("SELECT maxattempts from domain where id_domain=?");
				pstmt2.setBigDecimal(1, rs4.getBigDecimal(2));

				ResultSet result2 = pstmt2.executeQuery();
				if (result2.next()) {

					/*
					 * If bads + 1 >= maxattempts, then disable user.
					 */
					if ((bads + 1) >= result2.getInt(1)) {

						PreparedStatement pstmt1 = con.prepareStatement(
								"UPDATE usermap set status=0, " + "bads=((select bads from usermap " + "where id_usermap=?)+1) where "
								+ "id_usermap=?");

						pstmt1.setBigDecimal(1, rs4.getBigDecimal(1));
						pstmt1.setBigDecimal(2, rs4.getBigDecimal(1));
						pstmt1.executeUpdate();
						
						log.warn("User "+userid+" disabled due to bad passcode attempts.");
					} 
					else {

						PreparedStatement pstmt1 = con.prepareStatement(
								"UPDATE usermap set bads=((select bads from usermap " + "where id_usermap=?)+1) where "
								+ "id_usermap=?");

						pstmt1.setBigDecimal(1, rs4.getBigDecimal(1));
						pstmt1.setBigDecimal(2, rs4.getBigDecimal(1));
						pstmt1.executeUpdate();
					}
				}
			}
		}
		else {
			PreparedStatement pstmt2 = con.prepareStatement("SELECT id_domain from domain where code=?");
			pstmt2.setString(1, servercode);

			pstmt2.executeQuery();

		}
	}

	/**
	 * True if any active (status non-zero) usermap row matches. A database error also gives false,
	 * so it cannot be told apart from a missing user.
	 */
	public boolean findUser(String userName, String serverCode) {

		Connection con = null;
		try {
			con = PooledConnectionManager.getConnection();
			PreparedStatement pstmt = con
					.prepareStatement("select usermap.id_usermap "
							+ "from usermap, devicemap, domain where "
							+ "domain.id_domain=devicemap.domainid and "
							+ "usermap.id_devicemap=devicemap.id_devicemap "
							+ "and upper(usermap.userid)=? "
							+ "and domain.code=? "
							+ "and usermap.status!=0 ");
			pstmt.setString(1, userName.toUpperCase());
			pstmt.setString(2, serverCode);
			ResultSet resultSet = pstmt.executeQuery();

			return resultSet.next();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	/**
	 * Returns the first matching EAP type for the client address, or 0 when there is no row or a
	 * query fails.
	 */
	public int getEAPType(InetAddress sourceAddress) {		
		
		// getHostAddress gives the textual IPv4 or IPv6 form, which the `inet` cast accepts.
		String ipAddress = sourceAddress.getHostAddress();
		Connection con = null;

		try{
			con = PooledConnectionManager.getConnection();
			
			PreparedStatement preparedStatement = con
					.prepareStatement("select eap_type from network_client_eap_type, network_client where "
							+ "network_client.id_nc = network_client_eap_type.id_nc and "
							+ "network_client.ip = inet(?::text)");
			preparedStatement.setString(1, ipAddress);
			ResultSet rs = preparedStatement.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getInt(1);
		}
		catch(SQLException e){
			e.printStackTrace();
			return 0;
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	/**
	 * Uses the first character of the trimmed setting, so "  % " gives '%'. A missing row or an
	 * SQL error gives '@'.
	 */
	public char getRadiusSeparator() {

		Connection con = null;

		try{
			con = PooledConnectionManager.getConnection();
			
			PreparedStatement preparedStatement = con
					.prepareStatement("select value from parms1to1 where key='RADIUSDomainSeparator'");

			ResultSet rs = preparedStatement.executeQuery();

			if (!rs.next())
				return '@';
			else
				return rs.getString(1).trim().charAt(0);
		}
		catch(SQLException e){
			e.printStackTrace();
			return '@';
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	/**
	 * Boolean.valueOf accepts "true" in any case, so "TRUE" gives true and "yes" gives false; a
	 * missing row or an error gives false.
	 */
	public boolean getRadiusProxyDisabled() {

		Connection con = null;

		try{
			con = PooledConnectionManager.getConnection();
			
			PreparedStatement preparedStatement = con
					.prepareStatement("select value from parms1to1 where key='RADIUSProxyDisabled'");

			ResultSet rs = preparedStatement.executeQuery();

			if (!rs.next())
				return false;
			else
				return Boolean.valueOf(rs.getString(1).trim());
		}
		catch(SQLException e){
			e.printStackTrace();
			return false;
		}
		finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	/**
	 * A non-static inner class, so each pair keeps a reference to its enclosing WikidDBConn; key
	 * and value are mutable.
	 */
	public class AttributePair {
		
		String key;
		String val;
		
		public AttributePair(String key, String val) {
			this.key = key;
			this.val = val;
			
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getVal() {
			return val;
		}
		public void setVal(String val) {
			this.val = val;
		}		
	}
	
	/**
	 * A null passcode and an id of -1 mark a failed lookup. toString gives the passcode only.
	 */
	public class DbResult {
		private String passcode;
		/**
		 * The curr_codes row id that consume deletes; -1 marks a failed lookup.
		 */
		private long id_curr_codes;

		/**
		 * Package-private, so instances come from this class's lookups or the same package.
		 */
		DbResult(String passcode, long id_curr_codes) {
			this.passcode = passcode;
			this.id_curr_codes = id_curr_codes;
		}

		public String getPasscode() {
			return passcode;
		}

		public long getId_curr_codes() {
			return id_curr_codes;
		}

		public String toString() {
			return passcode;
		}
	}
}
