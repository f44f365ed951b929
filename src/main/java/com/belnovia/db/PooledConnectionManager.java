/*
 * Owns the main c3p0 connection pool for the application database, built once when the class
 * loads. Remote settings come from the postgres properties. Otherwise the pool targets a
 * PostgreSQL database on localhost, using the same URL parameters as the remote case. Pool sizes
 * are read from dbpool.* properties with defaults, and a setup failure becomes a RuntimeException
 * that stops the class from initializing. Callers check out connections with one of the getters
 * and must hand each one back through closeConnection.
 */
package com.belnovia.db;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.PooledDataSource;
import com.belnovia.util.WiKIDProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PooledConnectionManager {

  private static final ConcurrentHashMap<String, StackTraceElement[]> connectionMap = new ConcurrentHashMap<String, StackTraceElement[]>();
  private static final ComboPooledDataSource pool;
  private static final Set<PooledDataSource> pds;

  static {
      try {
          String dbUser = System.getProperty("com.belnovia.db.poolUser");
          
          pool = new ComboPooledDataSource();
          if (RemoteDBUtil.isDBRemote()) {
                Properties dbProperties = RemoteDBUtil.getDBProperties();
                pool.setDriverClass(dbProperties.getProperty("postgres.driver", "org.postgresql.Driver"));
                pool.setJdbcUrl(RemoteDBUtil.getJDBCString());
                // A poolUser system property, when set, replaces the user from the properties
                // file.
                pool.setUser(dbUser == null ? RemoteDBUtil.getDefaultDBUser() : dbUser);
                pool.setPassword(RemoteDBUtil.getDefaultDBPassword());
          } else {
                pool.setDriverClass("org.postgresql.Driver");
                pool.setJdbcUrl("jdbc:postgresql://localhost:5432/wikid" + RemoteDBUtil.JDBC_PARAMETERS);
                // The same poolUser override applies to the local database.
                pool.setUser(dbUser == null ? "wikidadmin" : dbUser);
                pool.setPassword("CHANGE_ME");
          }

          
          pool.setMinPoolSize(intCheckProperty("dbpool.minPoolSize", 2));
          pool.setAcquireIncrement(intCheckProperty("dbpool.acquireIncrement", 5));
          pool.setMaxPoolSize(intCheckProperty("dbpool.maxPoolSize", 500));
          pool.setMaxIdleTime(intCheckProperty("dbpool.maxIdleTime", 60));
          pool.setMaxIdleTimeExcessConnections(intCheckProperty("dbpool.maxIdleTimeExcessConnections", 30));
          // Acquisition gives up after two attempts. A checkout waits at most 5000 ms for a free
          // connection and then fails with an SQLException.
          pool.setAcquireRetryAttempts(2);
          pool.setCheckoutTimeout(5000);
          
          pds = C3P0Registry.getPooledDataSources();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
  }

  /**
   * A missing key gives the default; an unparsable value such as "ten" prints a notice and also
   * gives the default, so dbpool.minPoolSize=ten leaves the minimum at 2.
   */
  private static int intCheckProperty(String propertyKey, int defaultVal) {
      String paramVal = null;
      
      try {
          paramVal = WiKIDProperties.getProperty(propertyKey);
          if (paramVal == null) {
              return defaultVal;
          }
          return Integer.parseInt(paramVal);
      } catch (NumberFormatException e) {
          System.out.println("Value provided for " + propertyKey + " [" + paramVal + "] in /etc/WiKID/WiKID.properties is not valid.  Using default value: " + defaultVal);
          return defaultVal;
      }
  }
  

  /**
   * Wraps a checkout failure in an unchecked RuntimeException, unlike the two getters below, which
   * pass the SQLException to the caller.
   */
  public static Connection getConnection() {
      try {
          return pool.getConnection();
      } catch (SQLException e) {
          throw new RuntimeException(e);
      }
  }
  
  public static Connection getTestConnection() throws SQLException {
      return pool.getConnection();
  }
  
  public static Connection getDefaultConnection() throws SQLException {
      return pool.getConnection();
  }
  
  public static Set<PooledDataSource> getPds() {
      return pds;
  }

  /**
   * A null or already closed connection is ignored; an open one is closed, which for a pooled
   * connection returns it to the pool.
   */
  public static synchronized void closeConnection(Connection connection) {
      if (connection == null) {
          return;
      }
      
      try {
          if (!connection.isClosed()) {
              connection.close();
          }
      } catch (SQLException e) {
          throw new RuntimeException(e);
      } catch (NullPointerException npe) {
          npe.printStackTrace(System.err);
      }

  }


  /**
   * Any error from closing the pool is swallowed, so shutdown never throws.
   */
  public static void shutdown() {
    try {
        pool.close();
    } catch(Throwable e) {
    }
  }

}
