/*
 * Service layer over UserDAOImpl, both singletons: the user count passes through unchanged, while
 * a DAOException is logged and rethrown as UserServiceException with the same message and cause.
 */
package com.belnovia.biz.server.user;

import com.belnovia.biz.server.exception.DAOException;
import com.belnovia.biz.server.user.exception.UserServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserServiceImpl {

	private static final Logger log = LogManager.getLogger();

	private static final UserServiceImpl INSTANCE = new UserServiceImpl();

	private static final UserDAOImpl userDAO = UserDAOImpl.getInstance();

	private UserServiceImpl() {}

	public static UserServiceImpl getInstance() {
		return INSTANCE;
	}

	public int getQuantityOfEnabledUsers() throws UserServiceException {

		try {
			// A count of zero is returned as is; only a missing row or an SQL failure becomes an
			// exception.
			return userDAO.getQuantityOfEnabledUsers();
		} catch (DAOException e) {
			log.error("getQuantityOfEnabledUsers() error: " + e.getMessage(), e);
			throw new UserServiceException(e.getMessage(), e);
		}
	}
}
