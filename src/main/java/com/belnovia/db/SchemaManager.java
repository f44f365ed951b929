/*
 * Brings the database schema up to the highest numbered update script in the schema_mod directory
 * and lets only one process apply scripts at a time. update takes a LockManager on db_version. The
 * process that wins the lock reads the stored version and runs each higher script in numeric order
 * on the lock connection. It then writes the version it reached back in that same transaction
 * before committing. A process that loses the lock blocks until the winner finishes and then
 * rechecks the version. The updates list is filled as a side effect of scanning the directory, so
 * it is read only after getMaxUpdateVersion has run.
 */
package com.belnovia.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class checks the database version against the expected version of the
 * running WiKID release. If the database version is behind the version
 * expected, updates will be applied.
 * 
 */
public class SchemaManager {

    private static final Logger log = LogManager.getLogger();
    public static final File SCHEMA_UPDATE_DIR = new File(
            "/opt/WiKID/conf/database/schema_mod");
    public static final String LOCK_TABLE_NAME = "db_version";

    /**
     * Script numbers found by getMaxUpdateVersion, sorted ascending; processUpdates walks this
     * list.
     */
    private final List<Integer> updates = new ArrayList<>();
    /**
     * Once true it stays true, so isSchemaUpToDate stops querying the database.
     */
    private boolean schemaUpToDate = false;

    public SchemaManager() throws SchemaManagerException {
        //nothing todo here
    }

    public List<SchemaResult> update() {
        log.debug("Checking for required schema updates.");
        List<SchemaResult> results;
        // try-with-resources returns the lock connection to the pool even when processUpdates
        // throws.
        try (LockManager lockManager = new LockManager(LOCK_TABLE_NAME)) {

            results = processUpdates(lockManager);
        }

        return results;
    }

    public boolean isSchemaUpToDate() {
        // Only a false cache triggers a query; a true result is kept for the life of the object.
        if (!schemaUpToDate) {
            Connection connection = null;
            try {
                connection = PooledConnectionManager.getDefaultConnection();
                int curr = getCurrentVersion(connection);
                int max = getMaxUpdateVersion();
                log.debug("Checking schema version: curr=" + curr + " max="
                        + max);
                // Exact equality is required, so a database ahead of the scripts also counts as
                // not up to date.
                schemaUpToDate = (curr == max);
            } catch (SQLException e) {
                log.debug(e);
            } finally {
                PooledConnectionManager.closeConnection(connection);
            }
        }
        return schemaUpToDate;
    }

    /**
     * The directory listing is used only for its side effect of adding script numbers to updates;
     * the returned file array is discarded.
     */
    private int getMaxUpdateVersion() {

        // ensure schema_mod dir exists.
        if (!SCHEMA_UPDATE_DIR.exists() || !SCHEMA_UPDATE_DIR.isDirectory()) {
            throw new SchemaManagerException("Schema update directory "
                    + SCHEMA_UPDATE_DIR
                    + " does not exist or is not a directory.");
        }

        // For "12.wsm" the name splits into "12" and "wsm", and 12 is recorded. "abc.wsm" fails to
        // parse and is skipped. Names not ending in .wsm record nothing.
        FilenameFilter wsmFilter = (File dir, String name) -> {
            try {
                if (name.endsWith(".wsm")) {
                    String[] nameParts = name.split("\\.");
                    int modVer = Integer.parseInt(nameParts[0]);
                    updates.add(modVer);
                }
            } catch (Exception e) {
                // Parsing failed. This file isn't one of ours.
                return false;
            }
            return true;
        };

        SCHEMA_UPDATE_DIR.listFiles(wsmFilter);
        // Numeric sort, so 9 comes before 10 even though "10.wsm" sorts first as text; the last
        // element is the highest script number.
        updates.sort(Integer::compareTo);
        // With no parsable .wsm file the list is empty, and this get throws
        // IndexOutOfBoundsException.
        return updates.get(updates.size() - 1);
    }

    /**
     * Reads the first row of db_version; an empty table or any SQL error becomes a
     * SchemaManagerException.
     */
    private int getCurrentVersion(Connection lockConnection)
            throws SchemaManagerException {
        PreparedStatement initValPs;
        ResultSet initValRs;
        try {
            initValPs = lockConnection
                    .prepareStatement("SELECT version FROM db_version");
            initValRs = initValPs.executeQuery();
            if (initValRs.next()) {
                return initValRs.getInt("version");
            } else {
                //No value returned from database
                throw new SchemaManagerException(
                        "Could not read database schema version from db_version table.");
            }
        } catch (SQLException e) {
            throw new SchemaManagerException(
                    "Exception checking initial schema version.", e);
        }

    }

    /*
     * Acquires an exclusive lock on db_version and executes the schema updates
     * contained in the schema_mod directory in identifier order.
     */
    private List<SchemaResult> processUpdates(LockManager lockManager)
            throws SchemaManagerException {
        List<SchemaResult> schemaResults = new ArrayList<>();
        try {
            // lockTable returns false for any SQL error, so this process then takes the waiting
            // path below.
            if (lockManager.lockTable()) {
                // schema manager process will apply updates.
                int currentVersion = getCurrentVersion(lockManager
                        .getLockConnection());
                int maxUpdateVersion = getMaxUpdateVersion();
                
                // With equal versions there is nothing to write, so the commit only ends the lock
                // transaction.
                if (currentVersion == maxUpdateVersion) {
                    log.debug("No schema update required.");
                    schemaUpToDate = true;
                    lockManager.releaseLock();
                } else if(currentVersion >= maxUpdateVersion) {
                    schemaUpToDate = false;
                    throw new SchemaManagerException(
                            "Database schema version is greater than the maximum version supported. DB version: "
                                    + getCurrentVersion(lockManager
                                            .getLockConnection())
                                    + " Supported version: "
                                    + getMaxUpdateVersion());
                } else {
                    log.info("Processing required database schema updates from version "
                            + currentVersion
                            + " to version "
                            + getMaxUpdateVersion());

                    //pause before applying the updates
                    try {
                        // The sleep runs while the table lock is held, so waiting processes stay
                        // blocked for at least these 25 seconds.
                        Thread.sleep(25000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    
                    // This value is written back when the lock is released. If updates 7 and 8
                    // succeed and 9 fails, the failed statement has aborted the transaction, so
                    // that write fails too and none of them is kept; the version stays at 6.
                    int highestUpdateSuccess = currentVersion;
                    try {
                        for (int updateVer : updates) {
                            // Scripts at or below the stored version are skipped; with version 6
                            // and scripts 1 to 9, only 7, 8 and 9 run.
                            if (updateVer > currentVersion) {
                                log.debug("Applying schema update " + updateVer);
                                SchemaResult sr = applyUpdate(updateVer,
                                        lockManager.getLockConnection());
                                schemaResults.add(sr);
                                if (sr.isSuccess()) {
                                    highestUpdateSuccess = updateVer;
                                    currentVersion = updateVer;
                                    log.debug("Schema update " + updateVer
                                            + " applied successfully.");
                                } else {
                                    log.error("Schema update " + updateVer
                                            + " failed.  Cannot continue.");
                                    //not up-to-date
                                    schemaUpToDate = false;
                                    // The finally block below still runs and writes
                                    // highestUpdateSuccess back before this exception leaves the
                                    // method.
                                    throw new SchemaManagerException(
                                            "Failed to complete schema updates.  Update "
                                                    + updateVer
                                                    + " failed.  Schema currently at version "
                                                    + highestUpdateSuccess,
                                            schemaResults);
                                }
                            }
                        }
                    } finally {
                        try {
                            // The update covers every row of db_version and is committed together
                            // with the scripts' work, which also frees the table lock.
                            lockManager
                                    .releaseLock("UPDATE db_version SET version="
                                            + highestUpdateSuccess);
                            if (highestUpdateSuccess == maxUpdateVersion) {
                                // update is complete
                                schemaUpToDate = true;
                                log.info("Schema upgrade complete.  Releasing lock.");
                            } else {
                                // there must have been an error during an update/rollback
                                schemaUpToDate = false;
                                log.info("Schema update incomplete. Current version: "
                                        + getCurrentVersion(lockManager
                                                .getLockConnection())
                                        + " Required version: "
                                        + maxUpdateVersion);
                                // An exception thrown from this finally block replaces any
                                // exception already leaving the try block, though both carry the
                                // same results list.
                                throw new SchemaManagerException(
                                        "Schema update incomplete.",
                                        schemaResults);
                            }
                        } catch (SQLException sqlEx) {
                            schemaUpToDate = false;
                            throw new SchemaManagerException(
                                    "Exception while completing update", sqlEx);
                        }
                    }
                }
            } else {
                //another process has the lock.  wait on them and check the schema status.
                log.debug("Lock acquired by another process.  Waiting on update completion.");
                // Cleared first because isSchemaUpToDate queries only while the flag is false, so
                // the recheck below reads the version the leader committed.
                schemaUpToDate = false;
                // The return value is ignored; the recheck below decides the outcome.
                lockManager.waitOnLock();
                log.debug("Lock released by leader process.");
                Thread.sleep(500);
                schemaUpToDate = isSchemaUpToDate();
            }
            return schemaResults;
        } catch (SQLException | InterruptedException e) {
            throw new SchemaManagerException(
                    "Unexpected error processing schema update", e);
        }

    }

    /**
     * Runs each statement of the script in order on the given connection without committing, so
     * the work joins the lock transaction and is kept only when processUpdates commits. The result
     * counts as a success only if at least one statement ran and none failed; a script with no
     * statements stays at the default false.
     */
    public SchemaResult applyUpdate(int updateVer, Connection lockConnection) {
        SchemaResult schemaResult = new SchemaResult(updateVer);
        
        File updateFile = new File(SCHEMA_UPDATE_DIR, updateVer + ".wsm");
        String sql = null;
        
        try {
            List<String> updateSqlStatements = parseWsmSql(updateFile);
            for (String updateSql : updateSqlStatements) {
                // Tracks the statement in progress so a failure can be recorded against it; it
                // stays null when reading the file fails.
                sql = updateSql;
                PreparedStatement uPs = lockConnection
                        .prepareStatement(updateSql);
                int returnVal = uPs.executeUpdate();
                schemaResult.setSuccess(true);
                schemaResult.addSqlResult(updateSql, returnVal);
            }
        } catch (SQLException | IOException e) {
            // An earlier statement may have set success; a later failure fails the whole update.
            schemaResult.setSuccess(false);
            schemaResult.addError(sql, e);
        }
        return schemaResult;
    }
    
    /**
     * Lines beginning with "--" are dropped, and a "--" after code (outside quotes) is cut off with
     * the rest of its line, which would otherwise run on over the joined lines.
     * Lines are joined with a space, so "SELECT a" followed by "FROM b" becomes "SELECT a FROM b".
     */
    private List<String> parseWsmSql(File updateFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(updateFile));
        
        String line;
        while((line = br.readLine()) != null) {
            //ignore blank lines and comments
            if(line.matches("^\\s*--.*")) {
                continue;
            }
            // A quoted string and a single dash are each matched as a unit, so for the line UPDATE
            // t SET a='x--y' -- note the pattern keeps everything before the second "--", giving
            // UPDATE t SET a='x--y' followed by a space.
            sb.append(line.replaceFirst("^((?:[^'-]++|'[^']*+'|-(?!-))*+)--.*", "$1")).append(' ');
        }
        br.close();
        // Take the full text of the file and split on the ';'.
        String[] statements = sb.toString().split(";");
        List<String> parsedStatements = new ArrayList<>();
        for(String sql : statements) {
            //remove any line-breaks
            sql = sql.replaceAll("\r\n", " ");
            sql = sql.replace("\n", " "); //*nix
            // Pieces holding only spaces, such as the text after the last ';', are dropped.
            if (!sql.isBlank()) {
                parsedStatements.add(sql);
            }
        }
        return parsedStatements;
    }

    /**
     * Outcome of one script: its number, whether it succeeded, each statement's update count, and
     * each failing statement's exception, with both maps keyed by the SQL text.
     */
    public static class SchemaResult {
        private final int version;
        private boolean success;
        Map<String, Integer> sqlResults = new HashMap<>();
        Map<String, Exception> sqlErrors = new HashMap<>();

        public SchemaResult(int updateVer) {
            this.version = updateVer;
        }

        public int getVersion() {
            return version;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        public void addSqlResult(String updateSql, int returnVal) {
            sqlResults.put(updateSql, returnVal);
        }

        public void addError(String sql, Exception e) {
            sqlErrors.put(sql, e);
        }

    }

}
