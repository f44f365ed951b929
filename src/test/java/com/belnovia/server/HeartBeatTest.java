/*
 * Checks the web application's HeartBeat servlet in three states: no passphrase file, a passphrase
 * file with the key password, and wAuth stopped through IPC and then restarted. The passphrase
 * file under /etc/WiKID is deleted at both ends of the test, so the test needs write access there.
 */
package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Wrapper;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.server.ipc.wIPCClient;

/**
 * The health check of the deployed web application: without a passphrase for its client
 * certificate (the default, which is not the certificate's), with its passphrase, and while wAuth
 * is stopped.
 */
public class HeartBeatTest
{
	private static String heartBeat() throws Exception
	{
		try (InputStream in = new URL(TestEnv.WEBAPP + "/HeartBeat").openStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void failedWithTheDefaultPassphraseThenOkAndFailedWhilewAuthIsStopped() throws Exception
	{
		TestEnv.webapp();
		TestEnv.wAuth();
		Path security = Path.of("/etc/WiKID/security");
		// The servlet reads its settings on its first request; nothing else requests it.
		Files.deleteIfExists(security);
		assertEquals("FAILED", heartBeat());

		Files.writeString(security, "WAUTH_PASSPHRASE=\"" + TestEnv.KEY_PASS + "\"\n");
		try {
			((Wrapper) TestEnv.tomcat.getHost().findChild("/wikid").findChild("HeartBeat")).unload();
			assertEquals("OK", heartBeat());
			wIPCClient.ipcCommand(8389, "STOP", null);
			String stopped = heartBeat();
			// wAuth is restarted before the assertions, so a failed check does not leave it
			// stopped.
			wAuth.main(new String[0]);
			assertEquals("FAILED", stopped);
			assertEquals("OK", heartBeat());
		} finally {
			Files.delete(security);
		}
	}
}
