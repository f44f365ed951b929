/*
 * Builds one c3p0 connection pool for the log database when the class first loads, then hands out
 * its connections and takes them back. With the remote flag set in the postgres properties, the
 * pool points at the configured PostgreSQL server. Otherwise it uses the Derby network client URL,
 * whose create=true attribute creates the database when it is absent. Pool sizes come from
 * logpool.* properties, each falling back to a default. Any setup failure becomes a
 * RuntimeException, so the class fails to initialize and every later use of it fails too.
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

public class LogPoolManager {

  private static final ConcurrentHashMap<String, StackTraceElement[]> connectionMap = new ConcurrentHashMap<String, StackTraceElement[]>();
  private static final ComboPooledDataSource pool;
  private static final Set<PooledDataSource> pds;
  public static final String LOG_DB_URL = "jdbc:derby://localhost:1527//opt/WiKID/log/db/wikid;create=true;";

  static {
      try {
          String dbUser = System.getProperty("com.belnovia.db.poolUser");
          
          pool = new ComboPooledDataSource();
          if (RemoteDBUtil.isDBRemote()) {
                Properties dbProperties = RemoteDBUtil.getDBProperties();
                pool.setDriverClass(dbProperties.getProperty("postgres.driver", "org.postgresql.Driver"));
                pool.setJdbcUrl(RemoteDBUtil.getJDBCString());
                // A poolUser system property overrides the configured user, but only for the
                // remote pool.
                pool.setUser(dbUser == null ? RemoteDBUtil.getDefaultDBUser() : dbUser);
                pool.setPassword(RemoteDBUtil.getDefaultDBPassword());
            } else {
                pool.setDriverClass("org.apache.derby.jdbc.ClientDriver");
                pool.setJdbcUrl(LOG_DB_URL);
            }

          pool.setMinPoolSize(intCheckProperty("logpool.minPoolSize", 2));
          pool.setAcquireIncrement(intCheckProperty("logpool.acquireIncrement", 5));
          pool.setMaxPoolSize(intCheckProperty("logpool.maxPoolSize", 500));
          pool.setMaxIdleTime(intCheckProperty("logpool.maxIdleTime", 60));
          pool.setMaxIdleTimeExcessConnections(intCheckProperty("logpool.maxIdleTimeExcessConnections", 30));
          
          // The registry holds the c3p0 pools known in the JVM, so this set can include pools
          // created elsewhere, such as the PooledConnectionManager pool.
          pds = C3P0Registry.getPooledDataSources();
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
  }

  /**
   * A missing key gives the default. A value that does not parse, such as "abc" or "", prints a
   * notice and also gives the default, so logpool.maxPoolSize=abc leaves the maximum at 500.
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
   * Synchronized, so checkouts from this pool run one at a time; a failed checkout becomes an
   * unchecked RuntimeException.
   */
  public static synchronized Connection getConnection() {
      try {
          return pool.getConnection();
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
  }

  public static PooledDataSource getLogPooledDataSource() {
      return pool;
  }
  
  public static Set<PooledDataSource> getPds() {
      return pds;
  }

  public static synchronized void closeConnection(Connection connection) {
      if (connection == null) {
          return;
      }
      
      try {
          // Closing a connection a second time prints the current call stack to standard error,
          // which shows where the second close came from, and leaves the connection untouched.
          if (connection.isClosed()) {
              // print the caller's stack when closing an already closed connection
              Throwable t = new Throwable();
              for (StackTraceElement ste : t.getStackTrace()) {
                  System.err.println(ste.toString());
              }
          } else {
              // On a c3p0 pooled connection, close hands it back to the pool rather than ending
              // the physical connection.
              connection.close();
          }
      } catch (SQLException e) {
          throw new RuntimeException(e);
      } catch (NullPointerException npe) {
          npe.printStackTrace(System.err);
      }
  }


  /**
   * Any error from closing the pool is discarded, so shutdown never throws.
   */
  public static void shutdown() {
    try {
        pool.close();
    } catch(Throwable e) {
    }
  }

}
