/*
 * Exercises event delivery end to end against a running wAuth and web application: disabling a
 * user or device must reach callback subscribers on the object-stream port, subscribers on the
 * line-based port, and the domain's webhook. A local HttpServer stands in for every webhook. It
 * records each request as path and body in received and counts calls per path in hits. Both are
 * shared by all tests, and only received is ever cleared. start seeds a domain with two users and
 * webhook rows, then reloads the web application's domain-to-webhook map. The last two tests
 * instead run EventPusher and DeferredEventPusher directly, with their own maps and shortened
 * retry properties.
 */
package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.client.wClient;
import com.belnovia.data.User;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.server.transaction.PingTransaction;
import com.belnovia.server.transaction.RegisterCallbackTransaction;
import com.belnovia.server.transaction.RegisterUserTransaction;
import com.belnovia.util.WiKIDProperties;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;

/**
 * Events: callback clients of wAuth (8385, and transaction 8 on 8388), the event listener (8387)
 * fed by the web application's WiKIDEventReporter, the event relay and the webhook pushers. Webhooks
 * are a local HTTP server: /refused answers 503 always, /flaky the first time only, the rest 200.
 */
public class EventsTest
{
	private static final String DOMAIN = TestEnv.newDomainCode();
	/**
	 * OTHER has a webhook row but no users or devices, so the only hit its URL is expected to get
	 * is the one from the all-domains event.
	 */
	private static final String OTHER = TestEnv.newDomainCode();
	private static final XStream xs = new XStream();
	/**
	 * Reads and writes dates in the layout named by json.dateFormat, falling back to the pattern
	 * shown, so pushed bodies parse and relayed bodies are written in that layout.
	 */
	private static final Gson gson = new GsonBuilder().setDateFormat(WiKIDProperties.getProperty("json.dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).create();
	private static wClient client;
	private static HttpServer hooks;
	private static String hookUrl;
	/**
	 * Every webhook request as "path body", in arrival order; tests take from it with a timeout.
	 */
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * Requests per path across all tests of the class and never reset, so each test uses its own
	 * paths (/flaky, /refused, /utf, /hook/ and a code).
	 */
	private static final Map<String, Integer> hits = new ConcurrentHashMap<>();

	@BeforeAll
	public static void start() throws Exception
	{
		// XStream rejects unlisted types when it deserializes, so the project's classes,
		// WiKIDEvent among them, are allowed before any fromXML call.
		xs.allowTypesByWildcard(new String[] { "com.belnovia.**" });
		// Port 0 lets the system pick a free port; hookUrl reads it back once the server has
		// started.
		hooks = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hooks.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// merge returns the new count including this request, so n is 1 on a path's first
			// call, which is what makes /flaky fail only once.
			int n = hits.merge(path, 1, Integer::sum);
			received.add(path + " " + new String(x.getRequestBody().readAllBytes()));
			// A response length of -1 sends the status with no body, so the status is all the
			// sender gets back.
			x.sendResponseHeaders(path.equals("/refused") || (path.equals("/flaky") && n == 1) ? 503 : 200, -1);
			x.close();
		});
		hooks.start();
		hookUrl = "http://127.0.0.1:" + hooks.getAddress().getPort();

		TestEnv.wAuth();
		TestToken.seedDomain(DOMAIN, "EventsTest " + DOMAIN);
		// One allowed attempt and one allowed bad PIN let a single wrong code disable a user or a
		// device in the tests below.
		TestEnv.execute("UPDATE full_domain SET maxattempts = 1, maxbads = 1 WHERE code = ?", DOMAIN);
		for (String user : new String[] { "grace", "heidi" }) {
			// A fresh domain code doubles as a unique device id; parseLong requires it to be all
			// digits.
			long deviceid = Long.parseLong(TestEnv.newDomainCode());
			// Insert-select ties the device to the domain by its code, so row ids come from the
			// database; the user row then finds its device by deviceid in the same way.
			TestEnv.execute("INSERT INTO full_devicemap (deviceid, domainid) SELECT ?, id_domain FROM full_domain WHERE code = ?", deviceid, DOMAIN);
			TestEnv.execute("INSERT INTO full_usermap (id_devicemap, userid) SELECT id_devicemap, ? FROM full_devicemap WHERE deviceid = ?", user, deviceid);
		}
		// Both webhooks point at the local server under /hook/ and their domain code, so hits
		// tells the two domains apart.
		TestEnv.execute("INSERT INTO webhookdomainmap (domaincode, url) VALUES (?, ?), (?, ?)",
				DOMAIN, hookUrl + "/hook/" + DOMAIN, OTHER, hookUrl + "/hook/" + OTHER);
		TestEnv.webapp();
		// the mapper's load, as at the start of the web application (which may have started earlier)
		new EventHookContextListener.WebHookMapper(EventHookContextListener.DOMAIN_TO_WEBHOOK);
		// Client on 8388 with the test key store and the CA trust store, used for verifies and
		// registrations.
		client = new wClient("localhost", 8388, TestEnv.BASEPATH + "private/localhost.p12", TestEnv.KEY_PASS,
				TestEnv.BASEPATH + "private/CACertStore", "changeit");
	}

	@AfterAll
	public static void stop() throws Exception
	{
		client.close();
		// The rows are deleted before the map is reloaded, so the reloaded map no longer holds
		// this server's URLs by the time the server stops.
		TestEnv.execute("DELETE FROM webhookdomainmap WHERE domaincode IN (?, ?)", DOMAIN, OTHER);
		new EventHookContextListener.WebHookMapper(EventHookContextListener.DOMAIN_TO_WEBHOOK);
		hooks.stop(0);
	}

	/** A client of the callback port 8385: object streams, the client's output opened first. */
	private static class CallbackClient
	{
		final SSLSocket socket;
		final ObjectOutputStream out;
		final ObjectInputStream in;

		CallbackClient() throws Exception
		{
			socket = TestEnv.tls(8385);
			out = new ObjectOutputStream(socket.getOutputStream());
			// ObjectInputStream's constructor blocks until it has read the peer's stream header,
			// so this side writes and flushes its own header first; if both ends waited to read
			// first, neither would go on.
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		}

		/**
		 * One UTF string goes out and the next UTF string read is returned, so if an event arrived
		 * first it would come back as the answer.
		 */
		String send(String message) throws Exception
		{
			out.writeUTF(message);
			out.flush();
			return in.readUTF();
		}

		WiKIDEvent next() throws Exception
		{
			// Events arrive as XStream XML inside a UTF string; any other reply fails the cast.
			return (WiKIDEvent) xs.fromXML(in.readUTF());
		}
	}

	/** Sends transaction 8 on a line-based 8388 connection; returns the event of the reply. */
	private static WiKIDEvent register(OutputStream out, BufferedReader in, String format) throws Exception
	{
		out.write(new RegisterCallbackTransaction("", format).toXml().getBytes());
		out.flush();
		// Only one readLine is parsed, so the whole reply must be on one line; its type element
		// echoes the requested format, and its data carries the result and, as first child, the
		// event.
		Element root = new SAXBuilder().build(new StringReader(in.readLine())).getRootElement();
		assertEquals(format, root.getChild("type").getAttributeValue("format"));
		Element data = root.getChild("data");
		assertEquals("SUCESS", new RegisterCallbackTransaction(data).getResult());
		// The event element is written back to text so that XStream can read it as a WiKIDEvent.
		return (WiKIDEvent) xs.fromXML(new XMLOutputter().outputString(data.getChildren().get(0)));
	}

	@Test
	public void subscribersOnBothPortsReceiveTheEventOfADisablingVerifyUntilTheyDeregister() throws Exception
	{
		CallbackClient cb = new CallbackClient();
		// The accept reply carries its own newline, unlike the other replies.
		assertEquals("CONNECT:ACCEPT\n", cb.send("CONNECT:EventsTest"));
		assertEquals("REGCALLBACK:SUCCESS", cb.send("REGCALLBACK:"));
		// Registering sends the new subscriber an event of type 0 and deregistering one of type
		// -1; the transaction 8 subscriber below gets the same two.
		assertEquals(0, cb.next().getType());
		SSLSocket line = TestEnv.tls(8388);
		OutputStream out = line.getOutputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(line.getInputStream()));
		assertEquals(0, register(out, in, RegisterCallbackTransaction.FORMAT_CONNECT).getType());

		// the domain allows one attempt: this verify disables grace (event 1)
		assertFalse(client.CheckCredentials("grace", "000000", DOMAIN));
		// Both subscribers get event 1 for grace, each in its own encoding: a UTF string here, and
		// one XML line on the 8388 connection.
		WiKIDEvent event = cb.next();
		assertEquals(1, event.getType());
		assertEquals("grace", event.getUser().getUserid());
		assertEquals(DOMAIN, event.getDomainCode());
		event = (WiKIDEvent) xs.fromXML(in.readLine());
		assertEquals(1, event.getType());
		assertEquals("grace", event.getUser().getUserid());

		assertEquals("DEREGCALLBACK:SUCCESS", cb.send("DEREGCALLBACK:"));
		assertEquals(-1, cb.next().getType());
		assertEquals(-1, register(out, in, RegisterCallbackTransaction.FORMAT_DISCONNECT).getType());
		// heidi is disabled only after both subscribers have left, which is what the two reads
		// below check against.
		assertFalse(client.CheckCredentials("heidi", "000000", DOMAIN));
		// the next thing each reads is the answer to its own request, not heidi's event
		assertEquals("CONNECT:ACCEPT\n", cb.send("CONNECT:again"));
		// A ping gives the 8388 connection a known next line to read in place of an event.
		out.write(new PingTransaction("x").toXml().getBytes());
		out.flush();
		assertTrue(in.readLine().contains("ACK"));
		line.close();
	}

	@Test
	public void theConnectionOfACallbackClientThatLeavesIsClosed() throws Exception
	{
		CallbackClient cb = new CallbackClient();
		assertEquals("REGCALLBACK:SUCCESS", cb.send("REGCALLBACK:"));
		// Takes the registration's type 0 event before closing.
		cb.next();
		// The client's local port is what identifies this connection in the kernel's table on the
		// server's side.
		int port = cb.socket.getLocalPort();
		cb.socket.close();
		// Polls every 50 ms for up to 5 s, since the server's end may close some time after the
		// client's.
		long deadline = System.currentTimeMillis() + 5000;
		while (serverEndOpen(port) && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertFalse(serverEndOpen(port));
	}

	/** Whether wAuth's end of the 8385 connection from the client port is still in the kernel's list. */
	private static boolean serverEndOpen(int clientPort) throws Exception
	{
		// Reads Linux's TCP tables for IPv4 and IPv6, where field 1 is the local and field 2 the
		// remote address as hex IP:PORT, so port 8385 is matched as :20C1.
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			for (String line : Files.readAllLines(Path.of(table))) {
				// The header row holds column names, not addresses, so it never matches.
				String[] f = line.trim().split("\\s+");
				// Local port 8385 with remote port clientPort is the server's socket; the client's
				// own row has them the other way round. A row counts in any TCP state.
				if (f[1].endsWith(String.format(":%04X", 8385)) && f[2].endsWith(String.format(":%04X", clientPort)))
					return true;
			}
		return false;
	}

	@Test
	public void deviceDisabledInTheWebApplicationReachesTheSubscribersAndTheDomainsWebhook() throws Exception
	{
		TestToken t = new TestToken(DOMAIN, false, false);
		t.readConfig(t.sendKey("InitDevice4AES", true, false));
		// The number returned by InitDevice4AES is turned into the registration code that
		// registers ivan below.
		String number = t.open(t.post("InitDevice4AES", "a=1", t.sealPin("4711", true), false), true, false).readUTF();
		RegisterUserTransaction r = new RegisterUserTransaction(RegisterUserTransaction.FORMAT_NEW);
		r.setUser_id("ivan");
		r.setRegistration_code(t.regCode(number));
		r.setDomaincode(DOMAIN);
		assertEquals("0", new RegisterUserTransaction(client.sendTransaction(r), r.getFormat()).getError_code());
		// Drops the bodies of earlier pushes, so the first body polled below belongs to this
		// test's event.
		received.clear();
		CallbackClient cb = new CallbackClient();
		assertEquals("REGCALLBACK:SUCCESS", cb.send("REGCALLBACK:"));
		// Discards the registration event.
		cb.next();
		SSLSocket line = TestEnv.tls(8388);
		BufferedReader in = new BufferedReader(new InputStreamReader(line.getInputStream()));
		register(line.getOutputStream(), in, RegisterCallbackTransaction.FORMAT_CONNECT);
		// the domain allows one bad PIN: the second disables the device, and DeviceTransactionExec
		// reports event 2 through WiKIDEventReporter to wAuth's event port and the event relay
		t.post("WikidCode3AES", "", t.sealPin("0000", true), false);
		assertArrayEquals(new byte[] { 104 }, t.post("WikidCode3AES", "", t.sealPin("0000", true), false));

		WiKIDEvent event = cb.next();
		assertEquals(2, event.getType());
		assertEquals("ivan", event.getUser().getUserid());
		assertEquals("ivan", ((WiKIDEvent) xs.fromXML(in.readLine())).getUser().getUserid());
		// Waits up to 20 s for the push; the body after the first space is the event as JSON.
		String pushed = received.poll(20, TimeUnit.SECONDS);
		assertTrue(pushed.startsWith("/hook/" + DOMAIN + " "), pushed);
		WiKIDEvent json = gson.fromJson(pushed.substring(pushed.indexOf(' ') + 1), WiKIDEvent.class);
		assertEquals(2, json.getType());
		assertEquals(DOMAIN, json.getDomainCode());
		assertEquals("ivan", json.getUser().getUserid());
		cb.send("DEREGCALLBACK:");
		register(line.getOutputStream(), in, RegisterCallbackTransaction.FORMAT_DISCONNECT);
		line.close();

		// an event of the all-domains code goes to every webhook, ours among them
		assertEquals(200, post("/eventrelay", gson.toJson(new WiKIDEvent(100, null, new Date(), "000000000000"))));
		// /hook/DOMAIN already has the one hit from event 2, so the loop waits up to 20 s for a
		// second hit there and a first on /hook/OTHER; that earlier hit also means the unboxed
		// comparison never meets a null.
		long deadline = System.currentTimeMillis() + 20000;
		while (!(hits.containsKey("/hook/" + OTHER) && hits.get("/hook/" + DOMAIN) == 2) && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		assertEquals(2, hits.get("/hook/" + DOMAIN));
		assertEquals(1, hits.get("/hook/" + OTHER));

		// the application's own webhook sink takes the JSON event
		assertEquals(200, post("/WebHookEndpoint", gson.toJson(json)));
	}

	private static int post(String path, String body) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(TestEnv.WEBAPP + path).openConnection();
		// HttpURLConnection sends a POST once output is enabled; the body uses the platform
		// charset, and getResponseCode sends the request and waits for the status.
		con.setDoOutput(true);
		con.getOutputStream().write(body.getBytes());
		return con.getResponseCode();
	}

	@Test
	public void refusedDeliveryIsRetriedDroppedAfterTheLastAttemptAndSavedAtShutdown() throws Exception
	{
		// The file is made only to reserve a unique name and is deleted at once, so its appearing
		// later shows that events were saved.
		File saved = File.createTempFile("deferred", ".json");
		saved.delete();
		// These are set on the object getWikidProperties returns and removed in finally, so the
		// rest of the run sees the defaults again.
		Properties p = WiKIDProperties.getWikidProperties();
		// A 300 ms pause between retries keeps all attempts well within the 20 s wait below.
		p.setProperty("webhook.deferred.threadSleepMs", "300");
		p.setProperty("webhook.deferred.maxDeferredAttempts", "3");
		p.setProperty("webhook.deferred.file", saved.getPath());
		try {
			ConcurrentLinkedQueue<WiKIDEvent> queue = new ConcurrentLinkedQueue<>();
			// Domain codes mapped straight to URLs, so the web application's map plays no part.
			HashMap<String, String> map = new HashMap<>();
			map.put("100000000001", hookUrl + "/flaky");
			map.put("100000000002", hookUrl + "/refused");
			EventPusher pusher = new EventPusher(queue, map);
			// The retry loop works on the pusher's own deferred queue, so events the pusher defers
			// are the ones it retries.
			DeferredEventPusher deferred = new DeferredEventPusher(pusher.getDEFERRED_EVENTS());
			new Thread(deferred).start();
			new Thread(pusher).start();
			queue.add(new WiKIDEvent(4, null, new Date(), "100000000001"));
			queue.add(new WiKIDEvent(4, null, new Date(), "100000000002"));
			long deadline = System.currentTimeMillis() + 20000;
			// Waits until /refused has its third hit and nothing is left deferred, or until 20 s
			// have passed.
			while (!(hits.getOrDefault("/refused", 0) == 3 && pusher.getDEFERRED_EVENTS().isEmpty()) && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			// One more second, in which a fourth attempt on /refused would show up in hits.
			Thread.sleep(1000);
			// delivered at the first retry; refused once by the pusher and twice more by the retries
			assertEquals(2, hits.get("/flaky"));
			assertEquals(3, hits.get("/refused"));
			assertTrue(pusher.getDEFERRED_EVENTS().isEmpty());
			// Both loops are stopped before the shutdown case reuses the same file path.
			deferred.finish();
			pusher.finish();

			// still waiting at shutdown: saved to the file, and loaded back by the next start
			p.setProperty("webhook.deferred.threadSleepMs", "60000");
			ConcurrentLinkedQueue<EventPusher.DeferredEvent> waiting = new ConcurrentLinkedQueue<>();
			DeferredEventPusher later = new DeferredEventPusher(waiting);
			Thread t = new Thread(later);
			t.start();
			// Waits until the loop is asleep, so the event added next is still queued when finish
			// runs.
			while (t.getState() != Thread.State.TIMED_WAITING)
				Thread.sleep(10);
			// DeferredEvent is an inner class of EventPusher and needs a pusher instance; the
			// event is given status 503.
			waiting.add(pusher.new DeferredEvent(new WiKIDEvent(3, null, new Date(), "100000000002"), hookUrl + "/refused", new Date(), 503));
			later.finish();
			assertTrue(saved.exists());
			ConcurrentLinkedQueue<EventPusher.DeferredEvent> reloaded = new ConcurrentLinkedQueue<>();
			// Only constructing the pusher is needed here: it loads the saved file into the queue
			// and deletes the file, as the next assertions show.
			new DeferredEventPusher(reloaded);
			assertFalse(saved.exists());
			assertEquals(1, reloaded.size());
			assertEquals(hookUrl + "/refused", reloaded.peek().getUrl());
			assertEquals(3, reloaded.peek().getEvent().getType());
			assertEquals("100000000002", reloaded.peek().getEvent().getDomainCode());
		} finally {
			p.remove("webhook.deferred.threadSleepMs");
			p.remove("webhook.deferred.maxDeferredAttempts");
			p.remove("webhook.deferred.file");
		}
	}

	@Test
	public void unreachableWebhooksAreRetriedAndABadUrlHoldsUpNoLaterEvent() throws Exception
	{
		File saved = File.createTempFile("deferred", ".json");
		saved.delete();
		Properties p = WiKIDProperties.getWikidProperties();
		p.setProperty("webhook.deferred.threadSleepMs", "300");
		p.setProperty("webhook.deferred.file", saved.getPath());
		try {
			// Binding port 0 and closing the socket at once leaves a port with nothing listening,
			// so connections to down are refused.
			ServerSocket closed = new ServerSocket(0);
			String down = "http://127.0.0.1:" + closed.getLocalPort();
			closed.close();
			ConcurrentLinkedQueue<WiKIDEvent> queue = new ConcurrentLinkedQueue<>();
			HashMap<String, String> map = new HashMap<>();
			map.put("100000000003", down + "/a");
			map.put("100000000004", down + "/b");
			EventPusher pusher = new EventPusher(queue, map);
			new Thread(pusher).start();
			// a broadcast to two webhooks whose host refuses the connection waits for both
			queue.add(new WiKIDEvent(100, null, new Date(), "000000000000"));
			ConcurrentLinkedQueue<EventPusher.DeferredEvent> deferredEvents = pusher.getDEFERRED_EVENTS();
			long deadline = System.currentTimeMillis() + 10000;
			// No retry loop runs yet, so the two deferred entries just wait to be counted; the
			// wait is at most 10 s.
			while (deferredEvents.size() < 2 && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			assertEquals(2, deferredEvents.size());

			// a URL that is not one, then an event of a user with a non-Latin name
			map.put("100000000005", hookUrl + "/bad url");
			map.put("100000000006", hookUrl + "/utf");
			User user = new User();
			// Non-Latin letters show that the JSON body keeps them intact all the way to the
			// webhook.
			user.setUserid("Zoë Łukasz");
			queue.add(new WiKIDEvent(3, null, new Date(), "100000000005"));
			queue.add(new WiKIDEvent(3, user, new Date(), "100000000006"));
			// Bodies from other paths are skipped until the /utf one; reaching it also shows that
			// the bad-URL event queued before it did not block it.
			String pushed = received.poll(10, TimeUnit.SECONDS);
			while (pushed != null && !pushed.startsWith("/utf "))
				pushed = received.poll(10, TimeUnit.SECONDS);
			// substring(5) drops the five characters of "/utf ".
			assertEquals("Zoë Łukasz", gson.fromJson(pushed.substring(5), WiKIDEvent.class).getUser().getUserid());

			// the retries go on while the host refuses
			DeferredEventPusher deferred = new DeferredEventPusher(deferredEvents);
			new Thread(deferred).start();
			boolean retried;
			// Holds once both entries are still queued with at least three delivery attempts each;
			// the limit is the earlier deadline plus 5 s.
			while (!(retried = deferredEvents.size() == 2 && deferredEvents.stream().allMatch(e -> e.getDeliveryAttempts() >= 3))
					&& System.currentTimeMillis() < deadline + 5000)
				Thread.sleep(50);
			assertTrue(retried);
			deferred.finish();
			pusher.finish();
		} finally {
			p.remove("webhook.deferred.threadSleepMs");
			p.remove("webhook.deferred.file");
			// The file may exist after finish, so it is deleted here as well.
			saved.delete();
		}
	}
}
