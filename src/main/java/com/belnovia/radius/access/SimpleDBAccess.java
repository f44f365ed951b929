/*
 * Runs a SQL query on a statement the caller supplies and hands back its result set.
 */
package com.belnovia.radius.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Query helper for the RADIUS plug-ins. The queries run on the caller's statement (a pooled
 * connection), so the driver, URL and credentials given here are not used to connect.
 */
public class SimpleDBAccess {

	public SimpleDBAccess(String driver, String url, String user, String password) {
	}

	public ResultSet select(Statement stat, String sql) throws SQLException {
		// The result set belongs to the caller's statement and is closed along with it.
		return stat.executeQuery(sql);
	}
}
