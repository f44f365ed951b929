/*
 * Ties licensing and database setup to the web application's lifecycle. Startup calls the access
 * control manager factory once and discards the result. Shutdown closes the connection pool first
 * and then deregisters each JDBC driver that DriverManager reports.
 */
package com.belnovia.biz.web.listener;

import com.belnovia.biz.licence.acm.AccessControlManagerFactory;
import com.belnovia.db.PooledConnectionManager;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ACMInitListener implements ServletContextListener {

	private static final Logger log = LogManager.getLogger();

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		AccessControlManagerFactory.getAccessControlManager();
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		PooledConnectionManager.shutdown();
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		// A failure to deregister one driver is logged with its driver and does not stop the loop
		// from trying the rest.
		while (drivers.hasMoreElements()) {
			Driver driver = drivers.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
				LogManager.getLogger(ACMInitListener.class).log(Level.DEBUG, String.format("deregistering jdbc driver: %s", driver));
			} catch (SQLException e) {
				LogManager.getLogger(ACMInitListener.class).log(Level.ERROR, String.format("Error deregistering driver %s", driver), e);
			}
		}
	}
}
