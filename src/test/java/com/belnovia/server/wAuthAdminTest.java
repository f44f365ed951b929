/*
 * Sends the administration transactions to a running wAuth the way wClient writes them, and checks
 * replies, database rows and callback events. Devices are created by TestEnv.newOfflineDevice with
 * the domain key, PIN and a registration code, as the device servlets would leave them. Users are
 * then registered on them with RegisterUserTransaction. Each test gets its own wClient, and the
 * event tests subscribe on port 8385 before making the changes whose events they read. The last
 * test checks offline responses, including CHAP, against the domain's limit of two offline logins.
 */
package com.belnovia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.client.wClient;
import com.belnovia.data.PreRegistration;
import com.belnovia.data.User;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.server.transaction.AddPreregistrationTransaction;
import com.belnovia.server.transaction.DeleteDeviceTransaction;
import com.belnovia.server.transaction.DeleteUserTransaction;
import com.belnovia.server.transaction.FindUserTransaction;
import com.belnovia.server.transaction.GroupTransaction;
import com.belnovia.server.transaction.PreRegisterTransaction;
import com.belnovia.server.transaction.RegCodeListTransaction;
import com.belnovia.server.transaction.RegisterUserTransaction;
import com.belnovia.server.transaction.ReportDataTransaction;
import com.belnovia.server.transaction.UpdateUserTransaction;
import com.belnovia.server.transaction.UserListTransaction;
import com.thoughtworks.xstream.XStream;

/**
 * The administration transactions and offline verification of a running wAuth, sent as the
 * transaction classes write them through wClient, with devices seeded as the device servlets
 * leave them (PIN, offline key, device key).
 */
public class wAuthAdminTest
{
	private static final String DOMAIN = TestEnv.newDomainCode();
	private static final String PIN = "4711";
	/**
	 * 162 random bytes are stored as the domain's public key and handed to newOfflineDevice, so
	 * every seeded device shares them.
	 */
	private static final byte[] DOMAIN_KEY = bytes(162);
	private static wClient client;

	@BeforeAll
	public static void start() throws Exception
	{
		TestEnv.wAuth();
		// maxoffs 2 sets the domain's limit of offline logins used in the last test.
		TestEnv.execute("INSERT INTO full_domain (code, name, ddname, maxoffs, publickey) VALUES (?, ?, ?, 2, ?)",
				DOMAIN, "admin " + DOMAIN, "Admin", DOMAIN_KEY);
	}

	@BeforeEach
	public void connect()
	{
		// A fresh client for each test, closed after it.
		client = new wClient("localhost", 8388, TestEnv.BASEPATH + "private/localhost.p12", TestEnv.KEY_PASS);
	}

	@AfterEach
	public void close()
	{
		client.close();
	}

	private static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return b;
	}

	/** A device with its PIN, keys and a registration code; returns {deviceid, regcode}. */
	private static String[] newDevice() throws Exception
	{
		return TestEnv.newOfflineDevice(DOMAIN, DOMAIN_KEY, PIN);
	}

	private static String register(String user, String regcode) throws Exception
	{
		RegisterUserTransaction t = new RegisterUserTransaction(RegisterUserTransaction.FORMAT_NEW);
		t.setUser_id(user);
		t.setRegistration_code(regcode);
		t.setDomaincode(DOMAIN);
		// The reply is parsed in the same format as the request; an error code of "0" means
		// registered.
		return new RegisterUserTransaction(client.sendTransaction(t), t.getFormat()).getError_code();
	}

	/** A registered user on a new device; returns the deviceid. */
	private static String registeredUser(String user) throws Exception
	{
		String[] device = newDevice();
		assertEquals("0", register(user, device[1]));
		return device[0];
	}

	private static FindUserTransaction find(String user) throws Exception
	{
		return new FindUserTransaction(client.sendTransaction(new FindUserTransaction(user, DOMAIN)));
	}

	/** A callback subscription on 8385, past its registration event. */
	private static ObjectInputStream subscribe() throws Exception
	{
		// The output stream is created and flushed before the input stream, because an
		// ObjectInputStream reads the peer's stream header when it is constructed.
		Socket socket = TestEnv.tls(8385);
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		out.writeUTF("REGCALLBACK:wAuthAdminTest");
		out.flush();
		assertEquals("REGCALLBACK:SUCCESS", in.readUTF());
		// One more UTF message follows the success reply and is skipped.
		in.readUTF();
		return in;
	}

	private static WiKIDEvent event(ObjectInputStream in) throws Exception
	{
		XStream xs = new XStream();
		// XStream is limited to com.belnovia types, which the event classes belong to.
		xs.allowTypesByWildcard(new String[] { "com.belnovia.**" });
		return (WiKIDEvent) xs.fromXML(in.readUTF());
	}

	@Test
	public void usersAreFoundListedUpdatedWithTheirEventsAndDeleted() throws Exception
	{
		String deviceid = registeredUser("gina");
		assertEquals("FAILED", find("nobody").getResult());
		// The lookup ignores case, since "GINA" finds "gina". The result is spelled "SUCESS", as
		// the server sends it.
		FindUserTransaction found = find("GINA");
		assertEquals("SUCESS", found.getResult());
		User gina = found.getUser();
		assertEquals("gina", gina.getUserid());
		assertEquals(Long.parseLong(deviceid), gina.getTokens().get(0).getDeviceID());

		List<User> users = new UserListTransaction(client.sendTransaction(new UserListTransaction(DOMAIN))).getUser_list();
		assertTrue(users.stream().anyMatch(u -> u.getUserid().equals("gina")));

		ObjectInputStream events = subscribe();
		// Disables both the user and the token before the update.
		gina.setStatus(0);
		gina.getTokens().get(0).setStatus(0);
		UpdateUserTransaction updated = new UpdateUserTransaction(client.sendTransaction(new UpdateUserTransaction(gina)));
		assertEquals("SUCESS", updated.getResult());
		assertEquals("0", TestEnv.query("SELECT status FROM devicemap WHERE deviceid = ?", Long.parseLong(deviceid)));
		// Events arrive in order: type 1 for this change, then type 2.
		WiKIDEvent disabled = event(events);
		assertEquals(1, disabled.getType());
		assertEquals("gina", disabled.getUser().getUserid());
		assertEquals(DOMAIN, disabled.getDomainCode());
		assertEquals(2, event(events).getType());
		gina.setStatus(1);
		assertEquals(0, new UpdateUserTransaction(client.sendTransaction(new UpdateUserTransaction(gina))).getReturnCode());
		// Re-enabling the user sends type 5, and the deletion below sends type 3.
		assertEquals(5, event(events).getType());

		DeleteUserTransaction deleted = new DeleteUserTransaction(client.sendTransaction(new DeleteUserTransaction(find("gina").getUser())));
		assertEquals("SUCESS", deleted.getResult());
		assertEquals(3, event(events).getType());
		assertEquals("FAILED", find("gina").getResult());
		// Once the user is gone, updating or deleting the old object fails.
		assertEquals("FAILED", new UpdateUserTransaction(client.sendTransaction(new UpdateUserTransaction(gina))).getResult());
		assertEquals("FAILED", new DeleteUserTransaction(client.sendTransaction(new DeleteUserTransaction(gina))).getResult());
		events.close();
	}

	@Test
	public void registrationCodesAreListedAndADeviceIsDeleted() throws Exception
	{
		String[] device = newDevice();
		List<?> codes = new RegCodeListTransaction(client.sendTransaction(new RegCodeListTransaction())).getRegCodeList();
		assertTrue(codes.stream().anyMatch(c -> ((com.belnovia.data.RegistrationCode) c).getRegCode().equals(device[1])));

		DeleteDeviceTransaction t = new DeleteDeviceTransaction(client.sendTransaction(new DeleteDeviceTransaction(Long.parseLong(device[0]))));
		assertEquals("SUCESS", t.getResult());
		assertEquals(0, t.getReturnCode());
		// The devicemap row disappears with the deletion.
		assertNull(TestEnv.query("SELECT deviceid FROM devicemap WHERE deviceid = ?", Long.parseLong(device[0])));
		// The deleted device's registration code no longer registers anyone.
		assertEquals("1", register("hank", device[1]));
		t = new DeleteDeviceTransaction(client.sendTransaction(new DeleteDeviceTransaction(Long.parseLong(device[0]))));
		assertEquals("FAILED", t.getResult());
	}

	private static String group(String user, String group, String domain, boolean invert) throws Exception
	{
		GroupTransaction t = new GroupTransaction();
		t.setUser_id(user);
		t.setGroup_name(group);
		t.setDomaincode(domain);
		t.setInvert(invert);
		return new GroupTransaction(client.sendTransaction(t)).getError_code();
	}

	@Test
	public void groupAddPutsAUserInAndOutOfAGroup() throws Exception
	{
		registeredUser("ivan");
		String name = "admins " + DOMAIN;
		TestEnv.execute("INSERT INTO wikid_group (name) VALUES (?)", name);
		String members = "SELECT count(*) FROM user_group_map m JOIN wikid_group g ON m.id_wikid_group = g.id_wikid_group WHERE g.name = ?";
		// invert false adds the user to the group and invert true removes it; both answer "0".
		assertEquals("0", group("ivan", name, DOMAIN, false));
		assertEquals("1", TestEnv.query(members, name));
		assertEquals("0", group("ivan", name, DOMAIN, true));
		assertEquals("0", TestEnv.query(members, name));
		assertEquals("1", group("ivan", "no such group", DOMAIN, false));
		// A group in another domain's code gives "3", and an unknown user gives "4".
		assertEquals("3", group("ivan", name, "000000000002", false));
		assertEquals("4", group("nobody", name, DOMAIN, false));
	}

	private static String preRegister(String preCode, String tokenCode, String domain) throws Exception
	{
		PreRegisterTransaction t = new PreRegisterTransaction();
		t.setPre_registration_code(preCode);
		t.setToken_registration_code(tokenCode);
		t.setDomaincode(domain);
		return new PreRegisterTransaction(client.sendTransaction(t)).getError_code();
	}

	@Test
	public void preRegistrationsAreStoredAndRegisterTheirUser() throws Exception
	{
		registeredUser("kate");
		String group = "pre " + DOMAIN;
		TestEnv.execute("INSERT INTO wikid_group (name) VALUES (?)", group);
		// Six pre-registrations go in one transaction, and the results come back in the same
		// order. The second entry is for an already registered user, and the last names another
		// domain.
		List<PreRegistration> prs = new AddPreregistrationTransaction(client.sendTransaction(new AddPreregistrationTransaction(List.of(
				new PreRegistration("judy", "P-judy-" + DOMAIN, DOMAIN, group),
				new PreRegistration("kate", "P-kate-" + DOMAIN, DOMAIN),
				new PreRegistration("judy", "P-judy2-" + DOMAIN, DOMAIN),
				new PreRegistration("leo", "P-judy-" + DOMAIN, DOMAIN),
				new PreRegistration("leo", "P-leo-" + DOMAIN, DOMAIN, "no such group"),
				new PreRegistration("leo", "P-leo-" + DOMAIN, "000000000002"))))).getPreRegistrations();
		assertTrue(prs.get(0).isSuccessful());
		assertEquals("Pre-registration already exists", prs.get(2).getMessage());
		assertEquals("Pre-registration code already in use", prs.get(3).getMessage());
		assertEquals("Invalid group", prs.get(4).getMessage());
		assertEquals("Invalid domain code", prs.get(5).getMessage());

		String[] device = newDevice();
		// Each failing case differs from the success case by one field: an unknown code, a wrong
		// domain, an unknown token code, or a user who is already registered.
		assertEquals("6", preRegister("no such code", device[1], DOMAIN));
		assertEquals("3", preRegister("P-judy-" + DOMAIN, device[1], "000000000002"));
		assertEquals("1", preRegister("P-judy-" + DOMAIN, "no such code", DOMAIN));
		assertEquals("4", preRegister("P-kate-" + DOMAIN, device[1], DOMAIN));
		assertEquals("0", preRegister("P-judy-" + DOMAIN, device[1], DOMAIN));
		// The pre-registration registered judy on the new device and put her in the group.
		assertEquals(device[0], "" + find("judy").getUser().getTokens().get(0).getDeviceID());
		assertEquals("1", TestEnv.query("SELECT count(*) FROM user_group_map m JOIN wikid_group g ON m.id_wikid_group = g.id_wikid_group "
				+ "WHERE g.name = ?", group));
		// After use, the pre-registration code no longer works.
		assertEquals("6", preRegister("P-judy-" + DOMAIN, newDevice()[1], DOMAIN));
		assertEquals("6", preRegister("-- Registered --", newDevice()[1], DOMAIN)); // the mark of a used one
	}

	private static String report(ReportDataTransaction.DataType type, String separator) throws Exception
	{
		ReportDataTransaction t = new ReportDataTransaction(type, separator);
		// All the include flags are set, so disabled and unregistered entries and token data all
		// appear.
		t.setIncludeDisabledUsers(true);
		t.setIncludeTokenData(true);
		t.setIncludeUnregistered(true);
		t.setIncludeDisabledDevices(true);
		return new ReportDataTransaction(client.sendTransaction(t)).getReportData();
	}

	@Test
	public void reportsListUsersDomainsAndDevicesAlsoOfADomainWithoutDeviceDomainName() throws Exception
	{
		String deviceid = registeredUser("mona");
		String unregistered = newDevice()[0];
		String unnamed = TestEnv.newDomainCode();
		TestEnv.execute("INSERT INTO full_domain (code, name) VALUES (?, 'admin unnamed')", unnamed);
		// A devicemap in the unnamed domain without a user, so the device shows as unregistered.
		TestEnv.execute("INSERT INTO full_devicemap (deviceid, domainid) SELECT ?, id_domain FROM full_domain WHERE code = ?",
				Long.parseLong(unregistered), unnamed);
		String users = report(ReportDataTransaction.DataType.USER, ";");
		assertTrue(users.startsWith("username;badPasscodes;userCreation;userStatus;tokenDeviceID;"), users);
		assertTrue(users.contains("\nmona;0;"), users);
		assertTrue(users.contains(";enabled;" + deviceid + ";enabled;"), users);
		// A null separator yields XML. Without the include flags, no token columns appear.
		ReportDataTransaction t = new ReportDataTransaction(ReportDataTransaction.DataType.USER, null);
		String xml = new ReportDataTransaction(client.sendTransaction(t)).getReportData();
		assertTrue(xml.contains("<username>mona</username>") && xml.contains("<userStatus>enabled</userStatus>") && !xml.contains("<tokenDeviceID>"), xml);
		String domains = report(ReportDataTransaction.DataType.DOMAIN, null);
		assertTrue(domains.contains("<domainCode>" + DOMAIN + "</domainCode>"), domains);
		assertTrue(domains.contains("<domainName>admin unnamed</domainName>"), domains);
		String devices = report(ReportDataTransaction.DataType.DEVICE, ",");
		assertTrue(devices.contains("\n" + deviceid + ",mona,0,enabled,"), devices);
		assertTrue(devices.contains("\n" + unregistered + ",[UNREGISTERED],0,enabled,"), devices);
		assertTrue(devices.contains("," + unnamed + ",admin unnamed,\n"), devices);
	}

	private static boolean chapOff(String user, String challenge, String secret) throws Exception
	{
		byte[] chapChallenge = bytes(16);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The digest covers the id byte 9, the secret and the challenge. The password is that id
		// byte followed by the 16-byte digest, 17 bytes in all.
		md5.update((byte) 9);
		md5.update(secret.getBytes());
		byte[] password = new byte[17];
		password[0] = 9;
		System.arraycopy(md5.digest(chapChallenge), 0, password, 1, 16);
		return client.CheckCredentials(user, challenge, password, chapChallenge, DOMAIN);
	}

	@Test
	public void offlineResponsesVerifyUpToTheDomainsOfflineLoginsUntilAnOnlineLogin() throws Exception
	{
		String deviceid = registeredUser("nina");
		// An offline code computed for another challenge fails.
		assertFalse(client.CheckCredentials("nina", "0123456789", TestEnv.offlineCode(deviceid, PIN, "0123456788", "SHA1"), DOMAIN));
		assertTrue(client.CheckCredentials("NINA", "0123456789", TestEnv.offlineCode(deviceid, PIN, "0123456789", "SHA1"), DOMAIN));
		// The successful login leaves the bad-attempt count at zero.
		assertEquals("0", TestEnv.query("SELECT bads FROM usermap WHERE upper(userid) = 'NINA' AND id_devicemap IN "
				+ "(SELECT id_devicemap FROM devicemap WHERE deviceid = ?)", Long.parseLong(deviceid)));
		assertFalse(chapOff("nina", "5555", TestEnv.offlineCode(deviceid, PIN, "5556", "SHA256")));
		assertTrue(chapOff("nina", "5555", TestEnv.offlineCode(deviceid, PIN, "5555", "SHA256")));
		// the domain allows two offline logins
		assertFalse(client.CheckCredentials("nina", "42", TestEnv.offlineCode(deviceid, PIN, "42", "SHA1"), DOMAIN));
		// An online passcode valid for a minute. Logging in with it lets offline responses verify
		// again.
		TestEnv.execute("INSERT INTO curr_codes (code, expire, id_devicemap) "
				+ "SELECT 'online', now() + interval '1 minute', id_devicemap FROM devicemap WHERE deviceid = ?", Long.parseLong(deviceid));
		assertTrue(client.CheckCredentials("nina", "online", DOMAIN));
		assertTrue(client.CheckCredentials("nina", "42", TestEnv.offlineCode(deviceid, PIN, "42", "SHA1"), DOMAIN));
	}
}
