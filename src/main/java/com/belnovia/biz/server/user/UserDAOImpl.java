/*
 * Counts users through one shared instance: each call borrows a pooled connection, runs one
 * aggregate query, and returns the count or throws a DAOException.
 */
package com.belnovia.biz.server.user;

import com.belnovia.biz.server.exception.DAOException;
import com.belnovia.biz.server.util.DAOUtils;
import com.belnovia.db.PooledConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserDAOImpl {

	private static final Logger log = LogManager.getLogger();

	private static final UserDAOImpl INSTANCE = new UserDAOImpl();

	private UserDAOImpl() {}

	public static UserDAOImpl getInstance() {
		return INSTANCE;
	}

	public int getQuantityOfEnabledUsers() throws DAOException {

		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;

		try {

			conn = PooledConnectionManager.getConnection();
			statement = conn.createStatement();
			// Userids are compared upper-cased, so "alice" and "ALICE" in different rows count as
			// one user.
			rs = statement.executeQuery("SELECT count( distinct( upper(userid) )) FROM regdevice_view;");
			if (rs.next()) {
				return rs.getInt(1);
			}

			// Reached only when the query returns no row; this is not an SQLException, so it
			// passes the catch below without being logged there.
			throw new DAOException("Can't obtain quantity of registered users");

		} catch (SQLException e) {
			log.error("getQuantityOfEnabledUsers() error: " + e.getMessage(), e);
			throw new DAOException(e.getMessage(), e);
		} finally {
			// Closes in reverse order of opening and runs on every exit path, including the early
			// return.
			DAOUtils.closeSilently(rs);
			DAOUtils.closeSilently(statement);
			PooledConnectionManager.closeConnection(conn);
		}
	}
}
