/*
 * Serializes work across processes with a PostgreSQL table lock held inside an open transaction on
 * one pooled connection. The constructor takes the connection and turns auto-commit off. lockTable
 * then tries the lock without waiting. A caller that wins ends the transaction with one of the
 * releaseLock methods, and a caller that loses uses waitOnLock to block until the winner finishes.
 * The lock lasts only as long as that transaction, so every call must use the same connection, and
 * close hands it back to the pool.
 */
package com.belnovia.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class uses a Lock Table to synchronize access to an object.  
 * Only one application can hold the database lock at a time.  Any 
 * process that attempts to take the lock must wait for the lock
 * holder to complete processing and release the lock.
 */
public class LockManager implements AutoCloseable {

    private static final Logger log = LogManager.getLogger();
    /**
     * Stays null if the pool cannot supply a connection; the constructor then only prints the
     * stack trace.
     */
    private Connection lockConnection = null;
    
    private final String LOCK_TABLE_NAME;
    
    /**
     * Set true only by a successful lockTable call and set false after a failed one.
     */
    private boolean lockHolder = false;

    LockManager(String lockTableName) {
        this.LOCK_TABLE_NAME = lockTableName;
        
        try {
            this.lockConnection = PooledConnectionManager.getDefaultConnection();
            this.lockConnection.setAutoCommit(false);
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        }
    }
    
    /**
     * Running the given update inside the lock transaction and then committing makes the update
     * durable and drops the table lock in one step, so no other process sees the lock free before
     * the update is visible.
     */
    void releaseLock(String setProcessResultSQL) throws SQLException {
        
        lockConnection.createStatement().executeUpdate(setProcessResultSQL);
        lockConnection.commit();
        log.debug("Lock released @ " + new Date().getTime());
    }
    
    /**
     * Commits without writing anything, which only ends the transaction and so frees the table
     * lock.
     */
    void releaseLock() throws SQLException {
        lockConnection.commit();
        log.debug("Lock released @ " + new Date().getTime());
    }
    
    /**
     * Every SQLException here, not only a lock conflict, is reported as false.
     */
    boolean lockTable() {
        Statement lockConnectionStatement;
        
        try {
            this.lockConnection.setAutoCommit(false);
        } catch (SQLException sqlEx) {
            throw new RuntimeException("Couldn't set auto commit to false.", sqlEx);
        }
        
        try {
            lockConnectionStatement = this.lockConnection.createStatement();
            log.debug("Locking ...");
            //NOWAIT fails immediately if another process already holds the lock
            lockConnectionStatement.execute("LOCK TABLE " + LOCK_TABLE_NAME + " IN ACCESS EXCLUSIVE MODE NOWAIT");
            lockHolder = true;
            log.debug("Locked @ " + new Date().getTime());
            return true;
        } catch (SQLException sqlEx) {
            try {
                 // The rollback clears the transaction that the failed statement aborted, so the
                 // connection can run later statements.
                 lockConnection.rollback();
                 lockHolder = false;
             } catch(SQLException e) {
                 e.printStackTrace();
             }
             log.debug("Lock already taken.");
             return false;
        }
    }
   
    boolean waitOnLock() {
        Statement lockConnectionStatement;
        
        try {
            this.lockConnection.setAutoCommit(false);
        } catch (SQLException sqlEx) {
            throw new RuntimeException("Couldn't set auto commit to false.", sqlEx);
        }
        
        try {
            lockConnectionStatement = lockConnection.createStatement();
            log.debug("Waiting on lock release ...");
            // Blocks until the holder's transaction ends, and then this connection holds the lock
            // itself.
            lockConnectionStatement.execute("LOCK TABLE " + LOCK_TABLE_NAME + " IN ACCESS EXCLUSIVE MODE");
            log.debug("Lock released.");
            lockConnection.rollback(); //release lock to allow other processes to wait
            return false;
        } catch (SQLException sqlEx) {
            log.error("Exception while waiting on lock");
            sqlEx.printStackTrace();
            // Both this path and the normal path return false, so the result does not tell whether
            // the wait ended normally.
            return false;
        }
    }

    @Override
    public void close() {
        // closeConnection returns without action for a null connection.
        PooledConnectionManager.closeConnection(lockConnection);
    }

    public boolean isLockHolder() {
        return lockHolder;
    }

    public Connection getLockConnection() {
        return lockConnection;
    }

    public String getLOCK_TABLE_NAME() {
        return LOCK_TABLE_NAME;
    }
    
    
}
