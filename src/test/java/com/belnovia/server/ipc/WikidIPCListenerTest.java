/*
 * Starts a WikidIPCListener on port 8399 in its own thread, with a callback that records each
 * command it receives, and drives it with wIPCClient and raw sockets. The one-element array lets
 * the anonymous callback reach the listener it is passed to. Its STOP handler calls stop() on that
 * listener, so join returning with the thread dead shows the listener left its loop.
 */
package com.belnovia.server.ipc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class WikidIPCListenerTest
{
	@Test
	public void clientCommandsReachTheListenerUntilStop() throws Exception
	{
		List<String> seen = new ArrayList<String>();
		WikidIPCListener[] listener = new WikidIPCListener[1];
		listener[0] = new WikidIPCListener(8399, new WikidIPCCallback() {
			public IpcTx stop(IpcTx tx) { seen.add("STOP"); listener[0].stop(); return tx; }
			public IpcTx restart(IpcTx tx) { seen.add("RESTART"); return tx; }
			public IpcTx status(IpcTx tx) { seen.add("STATUS " + tx.getData()); return tx; }
			public IpcTx reloadLog(IpcTx tx) { seen.add("RELOAD " + tx.getData()); return tx; }
		});
		Thread t = new Thread(listener[0]);
		t.start();
		// The pause gives the thread time to bind the port before the first client connects.
		Thread.sleep(300);

		// main takes the port, the command and optional data. STATUS without data reaches the
		// callback with null data.
		wIPCClient.main(new String[] { "8399", "STATUS" });
		wIPCClient.main(new String[] { "8399", "RELOAD", "{\"com.belnovia\":\"DEBUG\"}" });
		wIPCClient.ipcCommand(8399, "STOP", null);
		t.join(5000);

		assertFalse(t.isAlive());
		assertEquals(List.of("STATUS null", "RELOAD {\"com.belnovia\":\"DEBUG\"}", "STOP"), seen);
	}

	@Test
	public void emptyOrUnreadableRequestsLeaveTheListenerServing() throws Exception
	{
		List<String> seen = new ArrayList<String>();
		WikidIPCListener[] listener = new WikidIPCListener[1];
		listener[0] = new WikidIPCListener(8399, new WikidIPCCallback() {
			public IpcTx stop(IpcTx tx) { seen.add("STOP"); listener[0].stop(); return tx; }
			public IpcTx restart(IpcTx tx) { return tx; }
			public IpcTx status(IpcTx tx) { seen.add("STATUS"); return tx; }
			public IpcTx reloadLog(IpcTx tx) { return tx; }
		});
		Thread t = new Thread(listener[0]);
		t.start();
		Thread.sleep(300);

		// A connection that is closed without sending anything.
		new Socket("localhost", 8399).close();
		for (String line : new String[] { "not json", "{}" }) {
			try (Socket s = new Socket("localhost", 8399)) {
				new PrintWriter(s.getOutputStream(), true).println(line);
				// Blocks until the listener answers or closes, so each bad request is handled
				// before the next one starts.
				s.getInputStream().read();
			}
		}
		wIPCClient.ipcCommand(8399, "STATUS", null);
		wIPCClient.ipcCommand(8399, "STOP", null);
		t.join(5000);

		assertFalse(t.isAlive());
		// Only the two valid commands reached the callback; the empty and unreadable requests did
		// not.
		assertEquals(List.of("STATUS", "STOP"), seen);
	}
}
