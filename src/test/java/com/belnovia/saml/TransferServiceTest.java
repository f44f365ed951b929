package com.belnovia.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.artifact.SAMLArtifactType0001;
import org.opensaml.artifact.Util;

import com.belnovia.TestEnv;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.saml.ws.ArtifactResolutionService;

/**
 * The SAML 1.1 artifact profile: TransferService, deployed in the web application, issues the
 * artifact and redirects to the consumer; ArtifactResolutionService turns the artifact into an
 * assertion.
 */
public class TransferServiceTest
{
	@BeforeAll
	public static void deploy() throws Exception
	{
		TestEnv.webapp();
	}

	/** A user in a new domain with a consumer for http://App.test/<code>; @return the domain code. */
	private static String seed(int useSaml, String serviceUrl, String targetName, String artifactName) throws Exception
	{
		String code = TestEnv.newDomainCode();
		// saml_assertion_timelimit 300 is the value later found both as the session lifetime and
		// as the assertion's validity window.
		TestEnv.execute("insert into domain(code, name, use_saml, saml_assertion_timelimit) values (?, ?, ?, 300)", code, "saml" + code, useSaml);
		// The device id is the domain code parsed as a long, so the codes from newDomainCode must
		// be numeric.
		TestEnv.execute("insert into devicemap(deviceid, domainid) select ?, id_domain from domain where code=?", Long.parseLong(code), code);
		TestEnv.execute("insert into usermap(id_devicemap, userid) select id_devicemap, ? from devicemap, domain where domainid=id_domain and code=?", "u" + code, code);
		// The target is stored as App.test in mixed case, while the tests send it all lower or all
		// upper case and still reach this consumer, so the match ignores case.
		TestEnv.execute("insert into saml_consumers(target_url, service_url, p_name_target, p_name_artifact) values (?, ?, ?, ?)",
				"http://App.test/" + code, serviceUrl, targetName, artifactName);
		return code;
	}

	/** GETs TransferService; @return the redirect's location, parameters under their names and under "" the part before '?'. */
	private static Map<String, String> transfer(String user, String target) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URI(TestEnv.WEBAPP + "/TransferService?USER=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
				+ "&TARGET=" + URLEncoder.encode(target, StandardCharsets.UTF_8)).toURL().openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String[] location = c.getHeaderField("Location").split("\\?", 2);
		Map<String, String> m = new HashMap<>();
		m.put("", location[0]);
		for (String p : location[1].split("&")) {
			// Splits at the first '=' only, so an encoded value keeps any '=' it contains; each
			// value is then URL-decoded as UTF-8.
			String[] kv = p.split("=", 2);
			m.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return m;
	}

	private static SAMLResponse resolve(String artifact) throws Exception
	{
		// The artifact string is parsed as a type 0001 artifact and wrapped as the only artifact
		// of the request.
		SAMLRequest req = new SAMLRequest(Collections.singleton(new SAMLArtifactType0001.Parser().parse(artifact)));
		return new ArtifactResolutionService().resolve(req);
	}

	@Test
	public void artifactResolvesOnceIssuedUntilItExpires() throws Exception
	{
		String code = seed(1, "http://sp.test/acs?sp=1", "dest", "art");
		String target = "http://app.test/" + code;
		Map<String, String> loc = transfer("u" + code, target);
		assertEquals("http://sp.test/acs", loc.get(""));
		assertEquals("1", loc.get("sp"));
		assertEquals(target, loc.get("dest"));
		String artifact = loc.get("art");

		// Stored for the user, expiring after the domain's time limit.
		Connection con = PooledConnectionManager.getConnection();
		try {
			// Joins the session to the user of this code: same user id, lifetime in seconds from
			// epoch extraction, and the subject IP of the test's own connection.
			PreparedStatement ps = con.prepareStatement("select ss.id_user = u.id_usermap, extract(epoch from ss.expired_at - ss.created_at), ss.subject_ip"
					+ " from saml_sessions ss, usr_dev_dom u where ss.artifact=? and u.code=?");
			ps.setString(1, artifact);
			ps.setString(2, code);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertTrue(rs.getBoolean(1));
			assertEquals(300, rs.getInt(2));
			assertEquals("127.0.0.1", rs.getString(3));
		} finally {
			PooledConnectionManager.closeConnection(con);
		}

		SAMLResponse resp = resolve(artifact);
		assertEquals(SAMLException.SUCCESS, resp.getStatus().getCodes().next());
		assertEquals("http://sp.test/acs?sp=1", resp.getRecipient());
		Iterator<?> it = resp.getAssertions();
		SAMLAssertion a = (SAMLAssertion) it.next();
		assertFalse(it.hasNext());
		// Validity window in seconds, with a tolerance of one second.
		assertEquals(300.0, (a.getNotOnOrAfter().getTime() - a.getNotBefore().getTime()) / 1000.0, 1.0); // the domain's time limit
		Iterator<?> st = a.getStatements();
		// Statements arrive as authentication first, then the attribute statement carrying
		// domaincode.
		SAMLAuthenticationStatement as = (SAMLAuthenticationStatement) st.next();
		assertEquals("u" + code, as.getSubject().getNameIdentifier().getName());
		assertEquals("127.0.0.1", as.getSubjectIP());
		SAMLAttribute attr = (SAMLAttribute) ((SAMLAttributeStatement) st.next()).getAttributes().next();
		assertEquals("domaincode", attr.getName());
		assertEquals(code, attr.getValues().next());

		// A second resolution of the same artifact yields no assertion and status REQUESTER.
		resp = resolve(artifact); // resolved once only
		assertFalse(resp.getAssertions().hasNext());
		assertEquals(SAMLException.REQUESTER, resp.getStatus().getCodes().next());

		artifact = transfer("u" + code, target).get("art");
		// A new artifact whose expired_at is moved one second into the past is refused the same
		// way.
		TestEnv.execute("update saml_sessions set expired_at = now() - interval '1 second' where artifact=?", artifact);
		resp = resolve(artifact);
		assertFalse(resp.getAssertions().hasNext());
		assertEquals(SAMLException.REQUESTER, resp.getStatus().getCodes().next());

		byte[] handle = new byte[20];
		new SecureRandom().nextBytes(handle);
		// A well-formed artifact with this service's source id but a random 20-byte handle matches
		// no session and is refused.
		resp = resolve(new SAMLArtifactType0001(Util.generateSourceId(TestEnv.WEBAPP + "/TransferService"), handle).encode());
		assertFalse(resp.getAssertions().hasNext());
		assertEquals(SAMLException.REQUESTER, resp.getStatus().getCodes().next());
	}

	@Test
	public void failedTransferGivesAnErrorInsteadOfARedirect() throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URI(TestEnv.WEBAPP + "/TransferService?USER=nobody").toURL().openConnection();
		c.setInstanceFollowRedirects(false);
		// Without TARGET and with an unknown user, the servlet answers 500 rather than 302.
		assertEquals(500, c.getResponseCode());
	}

	@Test
	public void domainWithoutSamlGetsNoArtifact() throws Exception
	{
		// use_saml 0, no parameter names stored.
		String code = seed(0, "http://sp.test/acs", null, null);
		Map<String, String> loc = transfer("u" + code, "HTTP://APP.TEST/" + code);
		assertEquals("http://sp.test/acs", loc.get(""));
		assertEquals("HTTP://APP.TEST/" + code, loc.get("TARGET"));
		assertNull(loc.get("SAMLart"));
		// The map size minus the "" entry is 1, so TARGET is the only parameter; no artifact is
		// issued.
		assertEquals(1, loc.size() - 1);
	}
}
