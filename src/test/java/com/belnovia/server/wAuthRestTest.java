/*
 * Exercises the JSON operations of the deployed web application end to end: each test POSTs
 * hand-built JSON through post(), reads reply fields with str(), and for operations that raise
 * events waits in event() for the matching callback. start() must run first, since it seeds a
 * fresh domain, a group and a webhook mapping both in the database and in the listener's in-memory
 * map, and starts a local HTTP server whose handler queues every event body. All tests share that
 * domain, the static event queue and the webhook, so each test registers its own user names to
 * stay apart from the others.
 */
package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * The REST API of wAuthRest, called over HTTP at /wikid/client/api/ in the deployed web
 * application; its events are seen at a webhook of the test domain, served here.
 */
public class wAuthRestTest
{
	/**
	 * The domain every positive case targets; start() inserts it with its webhook, and stop()
	 * removes only the webhook mapping.
	 */
	private static final String DOMAIN = TestEnv.newDomainCode();
	/**
	 * Never inserted by this class; the tests use it as the domain the server rejects, expecting
	 * error_code 3, INVALID or an empty list for it.
	 */
	private static final String BAD_DOMAIN = "000000000001";
	/**
	 * Built from DOMAIN so each run gets its own group name; start() inserts it into wikid_group
	 * before any groupAdd.
	 */
	private static final String GROUP = "rest" + DOMAIN;
	private static HttpServer webhook;
	/**
	 * Filled by the webhook handler thread and drained by event(); because all tests share it,
	 * event() discards entries that do not match instead of expecting them in order.
	 */
	private static final LinkedBlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();

	@BeforeAll
	public static void start() throws Exception
	{
		// The web application must be up before any POST and before the seed rows below are used.
		TestEnv.webapp();
		// maxattempts is 3 for this domain; ddname is the name getDomains lists the code under,
		// which the first test looks up.
		TestEnv.execute("INSERT INTO full_domain (code, name, ddname, maxattempts) VALUES (?, ?, ?, 3)",
				DOMAIN, "wAuthRestTest", "wAuthRestTest " + DOMAIN);
		TestEnv.execute("INSERT INTO wikid_group (name) VALUES (?)", GROUP);
		// the domain's webhook answers 503, so its events are also deferred
		webhook = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		webhook.createContext("/hook", x -> {
			// The body is queued before the reply is sent, so event() sees it even though delivery
			// is refused.
			events.add(JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
			// A length of -1 sends the status with no response body.
			x.sendResponseHeaders(503, -1);
			x.close();
		});
		webhook.start();
		String url = "http://localhost:" + webhook.getAddress().getPort() + "/hook";
		// The mapping goes both to the table and to the in-memory map the running server consults;
		// the put is synchronized on the map object itself.
		TestEnv.execute("INSERT INTO webhookdomainmap (domaincode, url) VALUES (?, ?)", DOMAIN, url);
		synchronized (EventHookContextListener.DOMAIN_TO_WEBHOOK) {
			EventHookContextListener.DOMAIN_TO_WEBHOOK.put(DOMAIN, url);
		}
	}

	@AfterAll
	public static void stop() throws Exception
	{
		// Undoes the webhook mapping in the same two places start() wrote it; the domain and group
		// rows stay in the database.
		TestEnv.execute("DELETE FROM webhookdomainmap WHERE domaincode = ?", DOMAIN);
		synchronized (EventHookContextListener.DOMAIN_TO_WEBHOOK) {
			EventHookContextListener.DOMAIN_TO_WEBHOOK.remove(DOMAIN);
		}
		// A delay of 0 stops the server without waiting for exchanges in progress.
		webhook.stop(0);
	}

	/** POSTs the JSON (single quotes stand for double quotes) to the endpoint; @return the reply. */
	private static JsonObject post(String op, String json) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URI(TestEnv.WEBAPP + "/client/api/" + op).toURL().openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		// Single quotes are turned into double quotes so tests can write JSON inline; any value
		// sent this way must therefore contain no single quote.
		c.getOutputStream().write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		// Every operation, failing or not, is expected to answer HTTP 200; outcomes are read from
		// result, error_code or returnCode in the body.
		assertEquals(200, c.getResponseCode());
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static String str(JsonObject o, String name)
	{
		// A JSON null becomes Java null, and getAsString renders numbers as text, which is why
		// codes are compared as strings such as "0"; a member missing altogether makes get return
		// null and throws.
		return o.get(name).isJsonNull() ? null : o.get(name).getAsString();
	}

	/** Waits for an event of the type with the domain code at the webhook. */
	private static JsonObject event(int type, String domainCode) throws Exception
	{
		// Each poll waits up to 10 seconds and non-matching events are dropped, so the loop fails
		// only after 10 seconds with nothing arriving; for example with events 13 then 1 queued,
		// event(1, DOMAIN) discards the 13 and returns the 1.
		for (JsonObject e; (e = events.poll(10, TimeUnit.SECONDS)) != null;)
			if (e.get("type").getAsInt() == type && domainCode.equals(str(e, "domainCode")))
				return e;
		throw new AssertionError("no event " + type + " for " + domainCode);
	}

	private static JsonObject register(String format, String user, String regcode, String domain) throws Exception
	{
		// The format value selects the kind of registration (new, renew and add-no-check in these
		// tests); passcode and groupName are sent empty.
		return post("registerUsername", "{'format':'" + format + "','user_id':'" + user + "','registration_code':'" + regcode
				+ "','domaincode':'" + domain + "','passcode':'','groupName':''}");
	}

	/** A user registered on a new device; @return the deviceid. */
	private static String registeredUser(String user) throws Exception
	{
		// Index 0 is the deviceid and index 1 its registration code, as every use in this class
		// treats them.
		String[] device = TestEnv.newDevice(DOMAIN);
		assertEquals("0", str(register("new", user, device[1], DOMAIN), "error_code"));
		return device[0];
	}

	private static String check(String user, String passcode, String domain) throws Exception
	{
		return str(post("checkCredentials", "{'format':'base','user_id':'" + user + "','passcode':'" + passcode
				+ "','domaincode':'" + domain + "'}"), "result");
	}

	@Test
	public void passcodeIsCheckedOnceAndDomainsAreListed() throws Exception
	{
		assertEquals("ACK", str(post("ping", "{'value':'hello'}"), "value"));
		assertEquals(DOMAIN, post("getDomains", "{}").getAsJsonObject("domain_list").get("wAuthRestTest " + DOMAIN).getAsString());
		String deviceid = registeredUser("alice");
		// A passcode valid for one minute is inserted directly against the device's internal id,
		// bypassing any issuing path.
		TestEnv.execute("INSERT INTO curr_codes (code, expire, id_devicemap) "
				+ "SELECT '314159', now() + interval '1 minute', id_devicemap FROM full_devicemap WHERE deviceid = ?", Long.parseLong(deviceid));
		// The wrong domain and the unknown user are tried first because a successful check uses
		// the code up: the differently cased name still passes, and the same code then fails.
		assertEquals("INVALID", check("alice", "314159", BAD_DOMAIN));
		assertEquals("INVALID", check("nobody", "314159", DOMAIN));
		assertEquals("VALID", check("Alice", "314159", DOMAIN));
		assertEquals("INVALID", check("alice", "314159", DOMAIN));
	}

	@Test
	public void clientTesterConnectsToTheRestApiOnPort8343() throws Exception
	{
		TestEnv.restPort();
		String p = TestEnv.BASEPATH + "private/";
		String[] args = { "localhost", "8343", p + "localhost.p12", TestEnv.KEY_PASS, p + "CACertStore", "changeit" };
		// System.out is swapped for a buffer so the tester's printed messages can be asserted; the
		// finally restores it even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// The class is looked up by name in the default package; args is cast to Object so
			// invoke passes the array as main's single argument instead of spreading it.
			Class.forName("ClientTester").getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("Using REST client."), buf.toString());
		assertTrue(buf.toString().contains("The client connection to the WiKID server was successful."), buf.toString());
	}

	@Test
	public void registrationCodesAreListedAndUsedUp() throws Exception
	{
		String[] device = TestEnv.newDevice(DOMAIN);
		// The fresh code must be listed before use and absent after the successful registration at
		// the end.
		assertTrue(post("listRegistrationCodes", "{}").toString().contains("\"regCode\":\"" + device[1] + "\""));
		// The failing attempts come first and leave the code usable: bad domain gives 3, renew for
		// an unknown user gives -1 and FAILED; only then does the new registration consume it.
		assertEquals("3", str(register("new", "bob", device[1], BAD_DOMAIN), "error_code"));
		JsonObject unknown = register("renew", "bob", device[1], DOMAIN);
		assertEquals("-1", str(unknown, "error_code"));
		assertEquals("FAILED", str(unknown, "result"));
		JsonObject done = register("new", "bob", device[1], DOMAIN);
		assertEquals("SUCESS", str(done, "result"));
		assertEquals(device[0], str(done, "deviceID"));
		// The same name in upper case counts as taken (4), while add-no-check adds bob to a
		// further device with the empty passcode and succeeds.
		assertEquals("4", str(register("new", "BOB", TestEnv.newDevice(DOMAIN)[1], DOMAIN), "error_code"));
		assertEquals("0", str(register("add-no-check", "bob", TestEnv.newDevice(DOMAIN)[1], DOMAIN), "error_code"));
		assertFalse(post("listRegistrationCodes", "{}").toString().contains(device[1]));
	}

	@Test
	public void usersAreListedFoundUpdatedAndDeleted() throws Exception
	{
		String deviceid = registeredUser("carol");
		JsonArray users = post("listUsers", "{'domainCode':'" + DOMAIN + "'}").getAsJsonArray("user_list");
		assertTrue(users.toString().contains("\"userid\":\"carol\""));
		assertEquals(0, post("listUsers", "{'domainCode':'" + BAD_DOMAIN + "'}").getAsJsonArray("user_list").size());
		assertEquals("FAILED", str(post("findUser", "{'user_id':'nobody','domainCode':'" + DOMAIN + "'}"), "result"));
		// The lookup ignores case: CAROL finds carol, whose first token carries the registered
		// deviceid.
		JsonObject found = post("findUser", "{'user_id':'CAROL','domainCode':'" + DOMAIN + "'}");
		assertEquals("SUCESS", str(found, "result"));
		JsonObject user = found.getAsJsonObject("user");
		assertEquals(deviceid, user.getAsJsonArray("tokens").get(0).getAsJsonObject().get("deviceID").getAsString());

		// disabling the user and its token is reported as events 1 and 2, with the user
		user.addProperty("status", 0);
		// The user object returned by findUser is edited in place and sent back whole, so every
		// other field keeps its stored value.
		user.getAsJsonArray("tokens").get(0).getAsJsonObject().addProperty("status", 0);
		JsonObject updated = post("updateUser", "{'user':" + user + "}");
		assertEquals("SUCESS", str(updated, "result"));
		assertEquals("carol", event(1, DOMAIN).getAsJsonObject("user").get("userid").getAsString());
		// Event 2 must arrive after event 1, because event(1) discards anything else it polls
		// before finding it.
		event(2, DOMAIN);
		assertEquals("0", str(post("findUser", "{'user_id':'carol','domainCode':'" + DOMAIN + "'}").getAsJsonObject("user"), "status"));

		JsonObject deleted = post("deleteUser", "{'user':" + user + "}");
		assertEquals("SUCESS", str(deleted, "result"));
		assertEquals("0", str(deleted, "returnCode"));
		assertEquals("FAILED", str(post("findUser", "{'user_id':'carol','domainCode':'" + DOMAIN + "'}"), "result"));
		// An id_usermap of -1 makes the same user unknown, so both operations then report FAILED
		// with returnCode 1.
		user.addProperty("id_usermap", -1);
		for (String op : new String[] { "deleteUser", "updateUser" }) {
			JsonObject unknown = post(op, "{'user':" + user + "}");
			assertEquals("FAILED", str(unknown, "result"));
			assertEquals("1", str(unknown, "returnCode"));
		}
	}

	@Test
	public void deviceIsDeletedAndItsDomainGetsTheEvent() throws Exception
	{
		String deviceid = registeredUser("dave");
		// deviceID is sent as a JSON number, unquoted.
		JsonObject deleted = post("deleteDevice", "{'deviceID':" + deviceid + "}");
		assertEquals("SUCESS", str(deleted, "result"));
		assertEquals("0", str(deleted, "returnCode"));
		event(4, DOMAIN);
		// Deleting the device also removes its user, as findUser then fails; a second delete of
		// the same id gives returnCode 1.
		assertEquals("FAILED", str(post("findUser", "{'user_id':'dave','domainCode':'" + DOMAIN + "'}"), "result"));
		JsonObject unknown = post("deleteDevice", "{'deviceID':" + deviceid + "}");
		assertEquals("FAILED", str(unknown, "result"));
		assertEquals("1", str(unknown, "returnCode"));
	}

	private static String groupAdd(String user, String domain, boolean invert) throws Exception
	{
		// invert is a JSON boolean; with true the user is taken out of the group, as the last
		// query of the next test shows.
		return str(post("groupAdd", "{'user_id':'" + user + "','group_name':'" + GROUP + "','domaincode':'" + domain
				+ "','invert':" + invert + "}"), "error_code");
	}

	@Test
	public void usersAreAddedToGroupsAndGroupsQueried() throws Exception
	{
		registeredUser("erin");
		assertEquals("3", groupAdd("erin", BAD_DOMAIN, false));
		assertEquals("4", groupAdd("nobody", DOMAIN, false));
		assertEquals("0", groupAdd("erin", DOMAIN, false));
		event(13, DOMAIN);
		// contains compares JSON elements, so the name is parsed into a string primitive first.
		assertTrue(post("groupList", "{}").getAsJsonArray("groupList").contains(JsonParser.parseString("\"" + GROUP + "\"")));
		JsonObject groups = post("groupQuery", "{'groupNames':['" + GROUP + "','no such group']}").getAsJsonObject("groups");
		// An unknown group name is present in the reply with a JSON null value, not omitted.
		assertTrue(groups.get("no such group").isJsonNull());
		assertTrue(groups.getAsJsonObject(GROUP).getAsJsonArray("members").toString().contains("\"userid\":\"erin\""));
		assertEquals("0", groupAdd("erin", DOMAIN, true));
		assertFalse(post("groupQuery", "{'groupNames':['" + GROUP + "']}").toString().contains("\"userid\":\"erin\""));
	}

	@Test
	public void preRegistrationsAreAddedListedAndRegistered() throws Exception
	{
		// One request with two entries, the first valid and carrying a group, the second for
		// BAD_DOMAIN; results come back per entry in the same order.
		JsonArray added = post("addPreRegistration", "{'overrideExisting':false,'preRegistrations':["
				+ "{'userID':'frank','preregistrationCode':'P" + DOMAIN + "','domainCode':'" + DOMAIN + "','group':'" + GROUP + "'},"
				+ "{'userID':'frank','preregistrationCode':'Q" + DOMAIN + "','domainCode':'" + BAD_DOMAIN + "'}]}")
				.getAsJsonArray("preRegistrations");
		assertTrue(added.get(0).getAsJsonObject().get("successful").getAsBoolean());
		assertFalse(added.get(1).getAsJsonObject().get("successful").getAsBoolean());
		assertEquals("Invalid domain code", str(added.get(1).getAsJsonObject(), "message"));

		JsonObject list = post("listPreRegCodes", "{'domaincode':'" + DOMAIN + "'}");
		assertEquals("0", str(list, "error_code"));
		// Index 0 is the P code because the run's fresh domain holds no other pre-registration.
		assertEquals("P" + DOMAIN, str(list.getAsJsonArray("preRegistrations").get(0).getAsJsonObject(), "preregistrationCode"));
		JsonObject bad = post("listPreRegCodes", "{'domaincode':'" + BAD_DOMAIN + "'}");
		assertEquals("3", str(bad, "error_code"));
		assertTrue(bad.get("preRegistrations").isJsonNull());

		String regcode = TestEnv.newDevice(DOMAIN)[1];
		// Two %s slots take the pre-registration code and the domain, so one template serves all
		// three attempts.
		String preRegister = "{'pre_registration_code':'%s','token_registration_code':'" + regcode + "','domaincode':'%s'}";
		assertEquals("3", str(post("preRegister", String.format(preRegister, "P" + DOMAIN, BAD_DOMAIN)), "error_code"));
		assertEquals("6", str(post("preRegister", String.format(preRegister, "no such code", DOMAIN)), "error_code"));
		// Success consumes the P code, raises event 10, empties the domain's list and puts frank
		// into GROUP.
		JsonObject done = post("preRegister", String.format(preRegister, "P" + DOMAIN, DOMAIN));
		assertEquals("SUCESS", str(done, "result"));
		event(10, DOMAIN);
		assertEquals(0, post("listPreRegCodes", "{'domaincode':'" + DOMAIN + "'}").getAsJsonArray("preRegistrations").size());
		assertTrue(post("groupQuery", "{'groupNames':['" + GROUP + "']}").toString().contains("\"userid\":\"frank\""));
	}

	@Test
	public void reportListsTheDomainsUsersAndDevices() throws Exception
	{
		String deviceid = registeredUser("grace");
		String unregistered = TestEnv.newDevice(DOMAIN)[0];
		// The request names no domain, so the report is checked only for containing this test's
		// user and devices.
		String users = str(post("getReport", "{'separator':',','dataType':'USER'}"), "reportData");
		assertTrue(users.contains("grace"), users);
		String devices = str(post("getReport", "{'separator':',','dataType':'DEVICE','includeUnregistered':true}"), "reportData");
		assertTrue(devices.contains(deviceid), devices);
		// includeUnregistered brings in the device that no user was registered on.
		assertTrue(devices.contains(unregistered), devices);
	}

	private static int hookAdmin(int operationType, int countExceeds, String beforeDate) throws Exception
	{
		// Returns the eventsRemoved count of the reply.
		return post("hookAdmin", "{'operationType':" + operationType + ",'countExceeds':" + countExceeds
				+ ",'beforeDate':'" + beforeDate + "'}").get("eventsRemoved").getAsInt();
	}

	/** An event for the test domain whose delivery the webhook refuses; returns once it is deferred. */
	private static void deferredEvent() throws Exception
	{
		// Relies on groupAdd for an unknown user still raising event 13; its error code is
		// ignored.
		groupAdd("nobody", DOMAIN, false);
		event(13, DOMAIN);
		// Gives the server time to record the refused delivery as deferred after the webhook's
		// 503.
		Thread.sleep(500);
	}

	@Test
	public void deferredEventsAreRemovedByCountDateOrAll() throws Exception
	{
		// beforeDate bounds: one date long past and one far ahead.
		String past = "2000-01-01T00:00:00.000Z", future = "2999-01-01T00:00:00.000Z";
		deferredEvent();
		// The first three calls use bounds that remove nothing; with a count of 0 and the past
		// date, operation 2 removes at least the event just deferred, and other tests' deferred
		// events can raise the count.
		assertEquals(0, hookAdmin(4, 0, future));
		assertEquals(0, hookAdmin(2, 5, past));
		assertEquals(0, hookAdmin(3, 0, past));
		assertTrue(hookAdmin(2, 0, past) >= 1);
		deferredEvent();
		assertTrue(hookAdmin(3, 0, future) >= 1);
		deferredEvent();
		assertTrue(hookAdmin(1, 0, past) >= 1);
		// Repeating operation 1 returns 0, showing the first call left nothing to remove.
		assertEquals(0, hookAdmin(1, 0, past));
	}
}
