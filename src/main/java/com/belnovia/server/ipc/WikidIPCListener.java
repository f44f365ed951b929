/*
 * Serves one-line JSON control requests on a local port, one connection at a time. run() binds the
 * socket and accepts a connection. It reads a single line, decodes it as an IpcTx and hands it to
 * the callback method that matches its command. It writes the returned transaction back as one
 * JSON line and closes the connection before accepting the next. stop() only clears the running
 * flag, which the loop checks after each request.
 */
package com.belnovia.server.ipc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;

public class WikidIPCListener implements Runnable
{
	/**
	 * Port numbers to construct the listener with; the client passes the same number as its
	 * service argument.
	 */
	public static final int WAUTH=8389;
	public static final int RADIUS=8390;
	public static final int TIMECOP=8391;
	static Logger logger = Logger.getLogger(WikidIPCListener.class.getName());
	private final int port;
	private ServerSocket serverSocket;
	private Socket socket = null;
	private WikidIPCCallback wcb = null;
	private boolean running = false;

	public WikidIPCListener(int port)
	{
		this.port = port;
	}

	public WikidIPCListener(int port,WikidIPCCallback callback)
	{
		this.port = port;
		wcb = callback;
	}

	/**
	 * A thread blocked in accept keeps waiting; the flag is only seen once a connection arrives or
	 * a request is finished.
	 */
	public void stop()
	{
		try{
			running = false;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void run()
	{
		Thread.currentThread().setName("WiKID-IPC");
		running = true;
		ServerSocketFactory ssf = ServerSocketFactory.getDefault();
		try
		{
			// Bound to the address localhost resolves to, with at most 2 pending connections
			// queued.
			serverSocket = ssf.createServerSocket(port,2,InetAddress.getByName("localhost"));
			socket= serverSocket.accept();
			logger.debug("Accepted IPC connection.");

			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()),2500);
			PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
        		String transIn = "";
			// The first request is read here and each later one after its accept below, so the
			// loop always starts with a line in hand.
			transIn = in.readLine();
			while (running)
			{
				Gson gson = new GsonBuilder().create();
				// A connection closed without a line, a line that is not JSON or one without a
				// command gets no reply; the listener goes on to the next connection.
				try {
					IpcTx tx = gson.fromJson(transIn,IpcTx.class);

					//Notify callbacks
					switch (tx.getCommand())
					{
						case WikidIPCCallback.STOP_COMMAND:
							tx = wcb.stop(tx);break;
						case WikidIPCCallback.RESTART_COMMAND:
							tx = wcb.restart(tx);break;
						case WikidIPCCallback.STATUS_COMMAND:
							tx = wcb.status(tx);break;
						case WikidIPCCallback.RELOAD_LOG_COMMAND:
							tx = wcb.reloadLog(tx);break;
						default: break;
					}

					// An unknown command falls through the switch, so the request is echoed back
					// unchanged.
					out.println(gson.toJson(tx));
					out.flush();
				} catch (RuntimeException re) {
					logger.error("Unreadable IPC request: " + transIn);
				}
				// Closing the writer closes the socket stream, so each connection carries exactly
				// one request and one reply.
				out.close();
				// Checked here so that a stop during a request ends the loop without waiting for
				// another connection.
				if(running) {
					socket = serverSocket.accept();
					in = new BufferedReader(new InputStreamReader(socket.getInputStream()),2500);
					out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
        				transIn = in.readLine();
				}
			}

		}catch(SocketException se)
		{
			se.printStackTrace();
		}catch(IOException e)
		{
			logger.error("IO Exception: " + e.getMessage());
			e.printStackTrace();
		}finally {
			// Frees the port whether the loop ended normally or on an I/O error.
			try {
				if(serverSocket != null)
					serverSocket.close();
			}catch(IOException e) {}
		}
	}
	
	/**
	 * Registers a WikidIPCCallback to handle requests from a client IPC call.
	 */
	public void registerCallback(WikidIPCCallback callback)
	{
		// Replaces any earlier callback; with the port-only constructor this must be called before
		// the first request arrives.
		wcb = callback;	
	}
}
