/*
 * Writes server log lines to a plain text file named by the constructor argument, or writes
 * nothing when that argument is "false". While logging is on, open must run before write, because
 * write uses the writer that open creates.
 */
package com.belnovia.radius.log;

import com.theorem.radserver3.LogImpl;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class PlainSvrLogImpl extends LogImpl {
	
	public PlainSvrLogImpl(String file) {
		if (file.equals("false")) {
			this.mustDebug = false;
		}
		logFile = file;
	}
	
	private BufferedWriter svr = null;
	private String logFile;

	public void open() {
		
		if (mustDebug) {
			try {
				// FileWriter without append replaces any earlier file contents. A failure to open
				// ends the process with status 1.
				svr = new BufferedWriter(new FileWriter(this.logFile));
				write("AuthServer Server Started");
			} catch (IOException ioe) {
				System.err.println("Can't write to file: " + ioe);
				System.exit(1);
			}
		}
	}

	public void close() {
		// The writer is never opened when logging is disabled.
		if (svr == null) {
			return;
		}
		try {
			svr.close();
		} catch (IOException ioe) {
		}
	}

	@Override
	public synchronized void write(String line) {
		if (mustDebug) {
			try {
				svr.write(line, 0, line.length());
				svr.newLine();
				// Flushing after each line keeps the file current. Write errors are dropped.
				svr.flush();
			} catch (IOException ioe) {
				
			}
		}
	}

	public synchronized void write(String idString, String line) {
		this.write(idString + ": " + line);
	}
	
	private boolean mustDebug = true;

}
