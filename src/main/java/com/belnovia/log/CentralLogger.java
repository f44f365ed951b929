/*
 * Runs the logging database service: a helper thread starts a Derby network server, then the main
 * thread checks or creates the LOGGING_EVENT table and moves legacy log entries through LogMover.
 * After that it serves IPC commands on the main thread. The static serverControl is set by the
 * helper thread and used later by main for pings and shutdown. STATUS is rewritten at each stage
 * and is what the status command reports. startLogDB must run before LogPoolManager.getConnection,
 * and the connection is only closed after startIPC returns.
 */
package com.belnovia.log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belnovia.db.LogPoolManager;
import com.belnovia.server.ipc.IpcTx;
import com.belnovia.server.ipc.WikidIPCCallback;
import com.belnovia.server.ipc.WikidIPCListener;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CentralLogger class
 * <p>
 * The <code>CentralLogger</code> class starts the Derby network server for the logging database, makes sure the
 * logging schema exists, moves legacy logs and then listens for IPC commands (stop, restart, status, reloadLog).
 *
 */
public class CentralLogger {

    private static final int port = 8300;
    private static final Logger log = LogManager.getLogger();
    /**
     * Assigned on the DerbyRunner thread; stays null if that thread fails before constructing it,
     * which main checks before calling shutdown.
     */
    private static NetworkServerControl serverControl;
    private static boolean RUNNING = true;
    private static WikidIPCListener ipcListener;
    /**
     * Written by every stage and by the IPC stop handler. The status command returns it and main
     * prints it on exit.
     */
    private static String STATUS;
    private static Thread ipcThread;
    /**
     * Parses reloadLog payloads from JSON into a string-to-string map.
     */
    private static final Gson gson = new GsonBuilder().create();
    private static Thread mainThread;

    /**
     * Full table definition, including THROWABLE, so a freshly created table passes updateSchema
     * without needing an ALTER. EVENT_ID is generated by the database starting at 1.
     */
    private static final String LOGGING_EVENT_SQL = "create table LOGGING_EVENT\n"
            + "(\n"
            + "	SEQUENCE_NUMBER BIGINT not null,\n"
            + "	TIMESTAMP BIGINT not null,\n"
            + "	RENDERED_MESSAGE VARCHAR(4096) not null,\n"
            + "	LOGGER_NAME VARCHAR(254) not null,\n"
            + "	LEVEL_STRING VARCHAR(254) not null,\n"
            + "	NDC VARCHAR(2048),\n"
            + "	THREAD_NAME VARCHAR(254),\n"
            + "	REFERENCE_FLAG SMALLINT,\n"
            + "	CALLER_FILENAME VARCHAR(254),\n"
            + "	CALLER_CLASS VARCHAR(254),\n"
            + "	CALLER_METHOD VARCHAR(254),\n"
            + "	CALLER_LINE CHAR(4),\n"
            + "	EVENT_ID INTEGER NOT NULL \n"
            + "                PRIMARY KEY GENERATED ALWAYS AS IDENTITY \n"
            + "                (START WITH 1, INCREMENT BY 1),\n"
            + "	THROWABLE VARCHAR(32000)\n"
            + ")";

    /**
     * Exit codes tell the failure apart: 255 means no connection although a server object existed,
     * 254 means the schema could not be created, and 253 means a SQL error during schema checks.
     */
    public static void main(String[] args) throws SQLException {
        // Blocks until DerbyRunner reports a ping answer or ends without one; without a server
        // the connection below fails.
        startLogDB();
        Connection connection = LogPoolManager.getConnection();
        try {
            if (connection == null) {
                System.err.println("FATAL: Failed to start local database for logging.  Shutting down...");
                if (serverControl != null) {
                    try {
                        serverControl.shutdown();
                    } catch (Exception e) {
                        System.err.println("Couldn't stop local database server.  It may already be dead.");
                    }
                    System.exit(255);
                }
            } else {
                try {
                    // Validation runs, then creation at most once, then validation again. A second
                    // failure is treated as fatal rather than retried.
                    boolean schemaValid = validateSchema(connection);
                    if (!schemaValid) {
                        System.out.println("Creating initial schema for logging.");
                        createSchema(connection);
                        schemaValid = validateSchema(connection);
                    }
                    if (!schemaValid) {
                        System.err.println("FATAL: Logging schema does not exist in database and could not be created.");
                        System.exit(254);
                    } else {
                        // Brings tables created without the THROWABLE column up to the current
                        // definition.
                        updateSchema(connection);
                        System.out.println("Logging schema okay.");
                        String output = "Logging system started: " + new Date();
                        log.info(output);
                        System.out.println(output);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    System.exit(253);
                }
            }

            // Poll until the Derby server answers, then move the legacy logs
            try {
                // A second readiness check, polling every 100 ms until a ping succeeds, before any
                // legacy logs are read.
                boolean serverUp = false;
                while (!serverUp) {
                    try {
                        assert serverControl != null;
                        serverControl.ping();
                        serverUp = true;
                    } catch (Exception e) {
                        System.out.println("Waiting for Derby server startup to complete...");
                        Thread.sleep(100);
                    }
                }
                // Any failure here is caught below and only reported, so startup still reaches the
                // IPC stage.
                final int logsMoved = moveLegacyLogs();
                if (logsMoved > 0) {
                    System.out.println("Moved " + logsMoved + " log entries from legacy DB to filesystem log.");
                }
            } catch (Exception e) {
                System.err.println("An error occurred when moving the legacy logs.  The process will be attempted again on next restart.");
                System.err.println("The error message was: " + e.getLocalizedMessage());
            }
            STATUS = "Running.";
            // Runs the listener on this thread. The finally block therefore closes the connection
            // only after startIPC returns.
            startIPC();
        } finally {
            LogPoolManager.closeConnection(connection);
            System.out.println("Status: " + STATUS);
        }
    }

    private static void startIPC() {
        STATUS = "Starting IPC";

        // Each handler returns the same transaction object it received, with the reply placed in
        // its data field where one is given.
        WikidIPCCallback wikidIPCCallback = new WikidIPCCallback() {
            @Override
            public IpcTx stop(IpcTx tx) {
                STATUS = "Stopping.";
                log.info("Stopping");
                System.out.println("CentralLogger received IPC stop signal.");
                tx.setData("CentralLogger Stopping");



                // Stops the listener started by startIPC; STATUS is then set so a final print
                // shows the logger as stopped.
                ipcListener.stop();



                STATUS = "Logger stopped.";
                return tx;
            }

            @Override
            public IpcTx restart(IpcTx tx) {
                log.info("Restarting");
                return tx;
            }

            @Override
            public IpcTx status(IpcTx tx) {
                log.info("Status");
                tx.setData(STATUS);
                return tx;
            }
            
            @Override
            public IpcTx reloadLog(IpcTx tx) {
                // A null payload re-reads the log configuration from file. Otherwise the payload
                // must be a JSON object of string values, for example {"a":"b"}, which becomes a
                // map with key a and value b.
                if(tx.getData() == null) { // Reload from file
                    LogUtil.reloadLogConfig();
                    log.info("Log configuration reloaded from file.");
                } else {
                    HashMap<String, String> updates = gson.fromJson(tx.getData(), new TypeToken<HashMap<String, String>>(){}.getType());
                    LogUtil.updateCurrentLoggers(updates);
                    
                    log.info("Log configuration updated.");
                }
                return tx;
            }
        };

        // IPC listens on 8392, separate from the Derby server.
        ipcListener = new WikidIPCListener(8392, wikidIPCCallback);
        // The listener runs on the thread that called startIPC, the main thread in main, so that
        // thread is renamed for diagnostics.
        ipcThread = Thread.currentThread();
        ipcThread.setName("CentralLogger IPC");
        STATUS = "Running.";
        ipcListener.run();
    }
    
    private static void stop() {
        RUNNING = false;
    }
    
    /**
     * Returns 0 when LogMover reports nothing to move or when a SQLException occurs; otherwise it
     * returns the count from moveLogs.
     */
    private static int moveLegacyLogs() {
        STATUS = "Moving legacy logs.";
        int logsMoved = 0;
        try {
            LogMover lm = new LogMover();
            if (lm.logsToMove() > 0) {
                logsMoved = lm.moveLogs();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logsMoved;
    }

    private static void createSchema(Connection connection) throws SQLException {
        connection.createStatement().execute(LOGGING_EVENT_SQL);
    }

    /**
     * Looks for LOGGING_EVENT in the APP schema. Column 4 of the JDBC getTables result is
     * TABLE_TYPE, so a view or other object with that name counts as invalid.
     */
    private static boolean validateSchema(Connection connection) throws SQLException {
        STATUS = "Validating Schema";
        ResultSet schemaResultSet = connection.getMetaData().getTables(null, "APP", "LOGGING_EVENT", null);
        if (schemaResultSet.next()) {
            // there was at least one matching schema object found
            String schema = schemaResultSet.getString(4);
            return schema.equals("TABLE");
        }
        return false;
    }
    
    /**
     * Returns true if THROWABLE already exists. Otherwise it adds the column and returns whether
     * the metadata then shows it.
     */
    private static boolean updateSchema(Connection connection) throws SQLException {
        STATUS = "Updating Schema.";
        ResultSet schemaResultSet = connection.getMetaData().getColumns(null, "APP", "LOGGING_EVENT", "THROWABLE");
        if (schemaResultSet.next()) {
            // if we find an existing THROWABLE column, we're golden.
            schemaResultSet.close();
            return true;
        } else {
            // otherwise, we'll apply the schema change and verify it worked
            System.out.println("Updating logging schema ...");
            schemaResultSet.close();
            PreparedStatement updateStatement = connection.prepareStatement("ALTER TABLE LOGGING_EVENT ADD COLUMN THROWABLE VARCHAR(32000)");
            updateStatement.executeUpdate();
            return connection.getMetaData().getColumns(null, "APP", "LOGGING_EVENT", "THROWABLE").next();
        }
    }

    /**
     * Starts the Derby server off the main thread and pings it once a second until it answers.
     * startLogDB watches serverUp and whether this thread is still alive.
     */
    private static class DerbyRunner implements Runnable {

        /**
         * Polled by startLogDB from the main thread and set true only after a ping succeeds.
         */
        volatile boolean serverUp = false;
        /**
         * Set when the runner is constructed, so the reported startup time covers thread start
         * through the first successful ping.
         */
        long start = new Date().getTime();

        @Override
        public void run() {
            try {
                serverControl = new NetworkServerControl();
                System.out.println("Starting Derby network server ...");
                serverControl.start(new PrintWriter(System.out));
                while (!serverUp) {
                    Thread.sleep(1000); // wait a moment before each ping(), the server start completes asynchronously
                    try {
                        serverControl.ping();
                        serverUp = true;
                    } catch (Exception e) {
                        System.out.print(""); // not up yet; try again
                    }
                }
                // Turns off per-connection logging only after the server has answered a ping.
                serverControl.logConnections(false);
                System.out.println("\nStarted Derby network server in " + (new Date().getTime() - start) + "ms");
            } catch (InterruptedException e) {
                try {
                    serverControl.shutdown();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns once serverUp is set or the runner thread has ended. Errors are only printed, so
     * callers detect failure by a later null connection.
     */
    public static void startLogDB() {
        STATUS = "Starting Log DB.";
        try {

            DerbyRunner derbyRunner = new DerbyRunner();

            Thread dbStartThread = new Thread(derbyRunner);
            dbStartThread.start();

            // Checks every 500 ms and returns once the runner has set serverUp, or has ended
            // without it because the server could not be made or started.
            while (!derbyRunner.serverUp && dbStartThread.isAlive()) {
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints each current server property as a tab-indented "name : value" line. It needs
     * startLogDB to have created serverControl first.
     */
    public static void showDerbyProperties() throws Exception {
        Properties scp = serverControl.getCurrentProperties();
        System.out.println("Current Derby Properties:");
        for (String p : scp.stringPropertyNames()) {
            System.out.println("\t" + p + " : " + scp.getProperty(p));
        }
    }
}
