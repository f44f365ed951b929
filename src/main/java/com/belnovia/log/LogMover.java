/*
 * Copies log events from the PostgreSQL database reached through PooledConnectionManager into the
 * Derby database reached through LogPoolManager, and deletes each source event once its copy is
 * committed. main calls logsToMove first and runs moveLogs only when the count is nonzero.
 * moveLogs reads events in passes of up to 100, ordered by event_id, and builds a LogEvnt for each
 * from its columns and any trace lines. It then inserts the event into Derby, reads back the
 * generated key, and deletes the event and its trace lines from PostgreSQL. Each source read,
 * Derby insert and source delete borrows and returns its own pooled connection.
 */
package com.belnovia.log;

import com.belnovia.db.LogPoolManager;
import com.belnovia.db.PooledConnectionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class LogMover {

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println("Moving logs from PostgreSQL DB to filesystem Derby DB");
		LogMover lm = new LogMover();
		try {
			// An SQLException from the count query is printed and the move is skipped. A zero
			// count prints a message instead of calling moveLogs.
			if (lm.logsToMove() == 0)
				System.out.println("There are no logs to move.");
			else {
				System.out.println("Beginning move ...");
				int logsMoved = lm.moveLogs();
				System.out.println(logsMoved + " log entries moved.");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the row count of the source logging_event table, or 0 if the count query yields no
	 * row. The pooled connection goes back in the finally block even when the query throws, and
	 * the SQLException still reaches the caller.
	 */
	public int logsToMove() throws SQLException {
		
		int pg_logEntries = 0;
				
		/* Get count of log rows to move */
		
		Connection pg_connection = PooledConnectionManager.getConnection();
		
		try {			
			PreparedStatement pg_pstmt = pg_connection.prepareStatement("select count(event_id) from logging_event");
			
			ResultSet pg_rs = pg_pstmt.executeQuery();
			
			if (pg_rs.next()) {
				pg_logEntries = pg_rs.getInt(1);			
			}
			
			pg_rs.close();
			pg_pstmt.close();
		} finally {
			PooledConnectionManager.closeConnection(pg_connection);
		}
		
		return pg_logEntries;
	}
	
	/**
	 * Returns how many events were inserted into Derby and deleted from the source. SQL and
	 * reflection errors are caught and printed here, so the count reached so far is still
	 * returned. Events moved before a failure stay moved.
	 */
	public int moveLogs() {
		int moveCount = 0;
		
		Connection pg_connection = PooledConnectionManager.getConnection();

		// The thirteen placeholders match parameters 1 to 13 set below. event_id is not in the
		// column list, so Derby assigns it and the key is read back after the insert.
		String insertSQL = "insert into logging_event (sequence_number, timestamp, rendered_message, logger_name, level_string, ndc, thread_name, reference_flag, caller_filename, caller_class, caller_method, caller_line, throwable) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

		try {
			// getGeneratedKeys is looked up once, before any row is read. If it is absent,
			// NoSuchMethodException ends the move with a count of 0.
			Method geGeneratedKeysMethod = PreparedStatement.class.getMethod("getGeneratedKeys", (Class[]) null);

			/* Get count of log rows to move */
			
			PreparedStatement pg_swamp_rows_pstmt = pg_connection.prepareStatement("select count(event_id) from logging_event");
			ResultSet rowRs = pg_swamp_rows_pstmt.executeQuery();
			
			// The count is taken once and fixes the number of passes. For example, 250 rows gives
			// passes with i = 0, 100 and 200.
			int rows = 0;
			if (rowRs.next()) {
				rows = rowRs.getInt(1);
			}
					
			/* Pull 100 rows at a time and process ...*/
		
			for (int i=0;i < rows; i = i + 100) {
			
				// No OFFSET is used. Each moved event is deleted before the next pass, so LIMIT
				// 100 on the ordered table returns the lowest event_ids not yet moved. An event
				// that is not deleted is read again in the next pass.
				PreparedStatement pg_events_stmt = pg_connection.prepareStatement("select * from logging_event order by event_id LIMIT 100");

				ResultSet pg_event_rs = pg_events_stmt.executeQuery();
				while (pg_event_rs.next()) {
					// The source event_id is kept only to find this event's trace lines and to
					// delete its source rows. It is not written to Derby.
					int pg_event_id = pg_event_rs.getInt("event_id");
					
					LogEvnt le = new LogEvnt();
					
					// sequence_number is copied into the holder, but the insert below writes 0 in
					// its place.
					le.setSequence_number(pg_event_rs.getLong("sequence_number"));
					le.setTimestamp(pg_event_rs.getLong("timestamp"));
					le.setRendered_message(pg_event_rs.getString("rendered_message"));
					le.setLogger_name(pg_event_rs.getString("logger_name"));
					le.setLevel_string(pg_event_rs.getString("level_string"));
					le.setNdc(pg_event_rs.getString("ndc"));
					le.setThread_name(pg_event_rs.getString("thread_name"));
					le.setReference_flag(pg_event_rs.getShort("reference_flag"));
					le.setCaller_filename(pg_event_rs.getString("caller_filename"));
					le.setCaller_class(pg_event_rs.getString("caller_class"));
					le.setCaller_method(pg_event_rs.getString("caller_method"));
					le.setCaller_line(pg_event_rs.getString("caller_line"));

					boolean hasLogExceptionTable = false;
					
					// A separate connection is used, so the batch result set stays open on
					// pg_connection while this metadata query and trace query run.
					Connection pg_exception_con = PooledConnectionManager.getConnection();
					
					try {
						// Trace lines are read, and later deleted, only when this table is found
						// on the PostgreSQL connection, in any schema.
						ResultSet schemaResultSet = pg_exception_con.getMetaData().getTables(null, null, "logging_event_exception", null);
				        hasLogExceptionTable = schemaResultSet.next();
				        
				        if (hasLogExceptionTable) {

				        	PreparedStatement pg_exception_stmt = pg_exception_con.prepareStatement("select * from logging_event_exception where event_id = " + pg_event_id + " order by i");
				        	ResultSet pg_exception_rs = pg_exception_stmt.executeQuery();
							while (pg_exception_rs.next()) {
								// Trace lines are keyed by their i value. If two lines share an i,
								// the later one replaces the earlier.
								le.addException(pg_exception_rs.getInt("i"), pg_exception_rs.getString("trace_line"));
							}
							pg_exception_rs.close();
							pg_exception_stmt.close();				
						}
					} finally {
						PooledConnectionManager.closeConnection(pg_exception_con);
					}

        Connection derby_connection = LogPoolManager.getConnection();

        try {
					// With autocommit off, the insert and the key lookup fall in one transaction,
					// which is committed further down. Autocommit is then restored before the
					// connection goes back to the pool.
					derby_connection.setAutoCommit(false);
	
					PreparedStatement derby_event_stmt=derby_connection.prepareStatement(insertSQL,Statement.RETURN_GENERATED_KEYS);				
					derby_event_stmt.setLong(1, 0); // use a bogus sequence number
					derby_event_stmt.setLong(2, le.getTimestamp());
					
					// A message longer than 4096 characters is stored as substring(0, 4095), which
					// is its first 4095 characters. A null message makes length() throw a
					// NullPointerException, which none of the catch clauses below handles.
					if (le.getRendered_message().length() > 4096) 
						derby_event_stmt.setString(3, le.getRendered_message().substring(0, 4095));
					else
						derby_event_stmt.setString(3, le.getRendered_message());
					
					derby_event_stmt.setString(4, le.getLogger_name());
					derby_event_stmt.setString(5, le.getLevel_string());
					derby_event_stmt.setString(6, le.getNdc());
					derby_event_stmt.setString(7, le.getThread_name());
					derby_event_stmt.setShort(8, le.getReference_flag());
					derby_event_stmt.setString(9, le.getCaller_filename());
					derby_event_stmt.setString(10, le.getCaller_class());
					derby_event_stmt.setString(11, le.getCaller_method());
					derby_event_stmt.setString(12, le.getCaller_line());
					
					// Trace lines are joined with no separator, in the map's iteration order. With
					// no trace lines an empty string is stored, not null. A trace longer than the
					// THROWABLE column is cut to its first 32000 characters, as Derby would refuse it.
					StringBuilder exceptionStringBuilder = new StringBuilder();
					if (!le.getException().isEmpty()) {
						HashMap <Integer,String> excepts = le.getException();
						for (Integer k : excepts.keySet()) {
							exceptionStringBuilder.append(excepts.get(k));
						}
					}
					if (exceptionStringBuilder.length() > 32000)
						exceptionStringBuilder.setLength(32000);
					derby_event_stmt.setString(13, exceptionStringBuilder.toString());
					
					int updateCount = derby_event_stmt.executeUpdate();
	
					// Any count other than 1 prints an error, and break leaves the while loop for
					// this batch. The finally still returns the Derby connection. This event's
					// source row is not deleted, and the for loop goes on to its next pass.
					if (updateCount != 1)
					{
					    System.err.println("Failed to insert loggingEvent");
					    break;
					}
					
					ResultSet rs = null;
					Statement idStatement = null;
					boolean gotGeneratedKeys = false;
					
					try
					{
						// If getGeneratedKeys throws an SQLException, it is unwrapped and
						// rethrown. Any other cause rethrows the InvocationTargetException. Both
						// end the whole move in the outer catch.
						rs = (ResultSet)geGeneratedKeysMethod.invoke(derby_event_stmt);
						gotGeneratedKeys = true;
					}
					catch (InvocationTargetException ex)
					{
						Throwable target = ex.getTargetException();
					
						if (target instanceof SQLException)
					        throw (SQLException) target;
					
						throw ex;
					}
					catch (IllegalAccessException ex)
					{
						// Only this access failure is logged and tolerated. It leaves
						// gotGeneratedKeys false, so the identity fallback below runs.
						System.err.println("IllegalAccessException invoking PreparedStatement.getGeneratedKeys\n" + ex);
					}
					
					/* Fall back to asking Derby for the last identity value */
					if (!gotGeneratedKeys)
					{
					    // The insert statement is closed and nulled here so the later close is
					    // skipped. IDENTITY_VAL_LOCAL reads the identity value last assigned on
					    // this same Derby connection.
					    derby_event_stmt.close();
					    derby_event_stmt = null;
					    idStatement = derby_connection.createStatement();
					    idStatement.setMaxRows(1);
					    rs = idStatement.executeQuery("values IDENTITY_VAL_LOCAL()");
					}
					
					// The key is taken from column 1 of the first row of whichever result set was
					// obtained above.
					rs.next();
					int eventId = rs.getInt(1);
					rs.close();
					
					if (derby_event_stmt != null) derby_event_stmt.close();
					if (idStatement != null) idStatement.close();
					
	
					le.setEvent_id(eventId);

					derby_connection.commit();
					derby_connection.setAutoCommit(true);

        } finally {
          LogPoolManager.closeConnection(derby_connection);
        }

        // Deletion happens only after the Derby commit. Any exception before this point skips it,
        // so the source event survives a failed copy.
        Connection pg_remove_connection = PooledConnectionManager.getConnection();
        try {
					PreparedStatement logEvntRemStmt = pg_remove_connection.prepareStatement("delete from logging_event where event_id=?");
					
					logEvntRemStmt.setInt(1,pg_event_id);
					logEvntRemStmt.execute();
					logEvntRemStmt.close();
					
					// Trace lines are deleted only if their table was found when this event was
					// read.
					if (hasLogExceptionTable)
					{
						PreparedStatement logEvntExceptRemStmt = pg_remove_connection.prepareStatement("delete from logging_event_exception where event_id=?");
						
						logEvntExceptRemStmt.setInt(1,pg_event_id);
						logEvntExceptRemStmt.execute();
						logEvntExceptRemStmt.close();
					}
        } finally {
          PooledConnectionManager.closeConnection(pg_remove_connection);
        }
        // Each moved event prints a dot, and a newline ends each pass.
        moveCount++;
        System.out.print(".");
      }
      System.out.println();
    }

		} catch (SQLException | NoSuchMethodException | InvocationTargetException e) {
			e.printStackTrace();				
		} finally {
			// The batch connection is returned whether the move finished, broke off or failed.
			PooledConnectionManager.closeConnection(pg_connection);
		}

    System.out.println();
		return moveCount;
	}
	
	/**
	 * Mutable holder for one event's columns between the source read and the Derby insert.
	 * moveLogs fills it through setters and reads it back through getters.
	 */
	static class LogEvnt {
		int event_id;
		long sequence_number, timestamp;
		String rendered_message, logger_name, level_string, ndc, thread_name, caller_filename, caller_class, caller_method, caller_line;
		short reference_flag;
		
		/**
		 * Maps each trace line's source i value to its text. The insert joins the values in this
		 * map's iteration order.
		 */
		HashMap<Integer,String> exception = new HashMap<Integer,String>();
		HashMap<String,String> property = new HashMap<String,String>();
		
		public LogEvnt(long sequence_number, long timestamp, String rendered_message,
				String logger_name, String level_string, String ndc,
				String thread_name, short reference_flag,
				String caller_filename, String caller_class,
				String caller_method, String caller_line) {
			super();
			this.sequence_number = sequence_number;
			this.timestamp = timestamp;
			this.rendered_message = rendered_message;
			this.logger_name = logger_name;
			this.level_string = level_string;
			this.ndc = ndc;
			this.thread_name = thread_name;
			this.reference_flag = reference_flag;
			this.caller_filename = caller_filename;
			this.caller_class = caller_class;
			this.caller_method = caller_method;
			this.caller_line = caller_line;
		}

		public LogEvnt() {
			super();
		}
		
		public void addException(int i, String trace_line) {
			exception.put(i, trace_line);
		}
		
		public void addProperty(String mapped_key, String mapped_value) {
			property.put(mapped_key, mapped_value);
		}
		
		public int getEvent_id() {
			return event_id;
		}
		public void setEvent_id(int event_id) {
			this.event_id = event_id;
		}
		public long getSequence_number() {
			return sequence_number;
		}
		public void setSequence_number(long sequence_number) {
			this.sequence_number = sequence_number;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		public String getRendered_message() {
			return rendered_message;
		}
		public void setRendered_message(String rendered_message) {
			this.rendered_message = rendered_message;
		}
		public String getLogger_name() {
			return logger_name;
		}
		public void setLogger_name(String logger_name) {
			this.logger_name = logger_name;
		}
		public String getLevel_string() {
			return level_string;
		}
		public void setLevel_string(String level_string) {
			this.level_string = level_string;
		}
		public String getNdc() {
			return ndc;
		}
		public void setNdc(String ndc) {
			this.ndc = ndc;
		}
		public String getThread_name() {
			return thread_name;
		}
		public void setThread_name(String thread_name) {
			this.thread_name = thread_name;
		}
		public short getReference_flag() {
			return reference_flag;
		}
		public void setReference_flag(short reference_flag) {
			this.reference_flag = reference_flag;
		}
		public String getCaller_filename() {
			return caller_filename;
		}
		public void setCaller_filename(String caller_filename) {
			this.caller_filename = caller_filename;
		}
		public String getCaller_class() {
			return caller_class;
		}
		public void setCaller_class(String caller_class) {
			this.caller_class = caller_class;
		}
		public String getCaller_method() {
			return caller_method;
		}
		public void setCaller_method(String caller_method) {
			this.caller_method = caller_method;
		}
		public String getCaller_line() {
			return caller_line;
		}
		public void setCaller_line(String caller_line) {
			this.caller_line = caller_line;
		}
		public HashMap<Integer, String> getException() {
			return exception;
		}
		/**
		 * The setters replace the map reference itself. getException returns the field's own map,
		 * so changes made through it affect this event.
		 */
		public void setException(HashMap<Integer, String> exception) {
			this.exception = exception;
		}
		public HashMap<String, String> getProperty() {
			return property;
		}
		public void setProperty(HashMap<String, String> property) {
			this.property = property;
		}
		
		
	}

}
