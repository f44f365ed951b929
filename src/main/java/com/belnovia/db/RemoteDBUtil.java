package com.belnovia.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Every getter reloads /opt/WiKID/conf/postgres.properties, so edits to that file show up on the
 * next call.
 */
public class RemoteDBUtil {

    private static final File postgresConfigFile = new File(
            "/opt/WiKID/conf/postgres.properties");

    /**
     * The parameters of every JDBC URL of the pools. String parameters are sent untyped, so
     * PostgreSQL reads them as the column's type (timestamps and ids bound with setString). No
     * statement is prepared on the server, so 'now' in a reused statement reads the clock anew.
     */
    static final String JDBC_PARAMETERS = "?stringtype=unspecified&prepareThreshold=0";

    /**
     * Returns true only if the file exists and postgres.remote parses as true, ignoring case.
     * "yes" counts as false.
     */
    public static boolean isDBRemote() throws IOException {
        if (postgresConfigFile.exists()) {
            Properties properties = new Properties();

            try (FileReader reader = new FileReader(postgresConfigFile)) {
                properties.load(reader);
            }
            return Boolean.parseBoolean(properties.getProperty(
                    "postgres.remote", "false"));
        } else {
            return false;
        }
    }
    
    /**
     * Throws IOException when the file is absent, so callers check isDBRemote first.
     */
    public static Properties getDBProperties() throws IOException {
        
        Properties postgresProperties = new Properties();
        try (FileInputStream in = new FileInputStream(postgresConfigFile)) {
            postgresProperties.load(in);
        }
        
        return postgresProperties;
    }
    
    public static String getJDBCString() throws IOException {
        Properties dbProps = RemoteDBUtil.getDBProperties();
        StringBuilder sb = new StringBuilder();

        sb.append(dbProps.getProperty("postgres.protocol", "jdbc:postgresql"));
        sb.append("://");
        sb.append(dbProps.getProperty("postgres.server", "127.0.0.1"));
        sb.append(":");
        sb.append(dbProps.getProperty("postgres.port", "5432"));
        sb.append("/");
        sb.append(dbProps.getProperty("postgres.database", "wikid"));
        sb.append(JDBC_PARAMETERS);
        
        return sb.toString();
    }
    
    public static String getDefaultDBUser() throws IOException {
        return getDBProperties().getProperty("postgres.user", "wikidadmin");
    }

    public static String getDefaultDBPassword() throws IOException {
        return getDBProperties().getProperty("postgres.password", "CHANGE_ME");
    }
}
