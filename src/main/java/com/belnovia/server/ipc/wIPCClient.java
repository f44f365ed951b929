/*
 * Sends one command and optional data to a local listener as a JSON line, then reads at most one
 * reply line and logs it at debug level. main takes the service port number, the command and an
 * optional data string from the command line.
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
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class wIPCClient
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * service is the listener's port number; nothing is returned, so the reply is only visible in
	 * the debug log.
	 */
	public static void ipcCommand(int service, String command, String data) throws IOException {
		IpcTx tx = new IpcTx(command, data);
		SocketFactory socketFact = SocketFactory.getDefault();
		Socket socket = socketFact.createSocket(InetAddress.getByName("localhost"), service);
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		Gson gson = new GsonBuilder().create();
		out.println(gson.toJson(tx));
		out.flush();
		String inputLine;
			// When the listener closes without replying, as it does for an unreadable request,
			// readLine gives null and nothing is logged.
			if((inputLine = in.readLine()) != null)
			{
				tx = gson.fromJson(inputLine,IpcTx.class);
				logger.debug("Recieved: " + tx.toString());
			}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 2) {
			System.out.println("Usage: wIPCClient service_int command_str {data_str}");
			System.exit(1);
		}
		// A non-numeric first argument throws NumberFormatException before any connection is made.
		int service = Integer.parseInt(args[0]);
		String command = args[1];
		String data=null;
		if(args.length > 2) data=args[2];
		ipcCommand(service, command, data);
	}
}
