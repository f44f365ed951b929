/*
 * Checks which errors and warnings LicenceValidator reports, both for a licence in use and for one
 * about to be installed. A single user is seeded once for the class and removed at the end, so
 * that a threshold one below the enabled count is always possible. Each case builds a licence
 * whose expiry is an offset from now and runs one of the two validators into a fresh response. It
 * then compares a compact string of the message kinds that came back.
 */
package com.belnovia.biz.licence.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belnovia.TestEnv;
import com.belnovia.biz.licence.acm.Licence;
import com.belnovia.biz.server.user.UserServiceImpl;
import com.belnovia.biz.web.ValidationResponse;

public class LicenceValidatorTest
{
	private static final String USERID = "VALIDATORTEST" + TestEnv.newDomainCode();
	private static final long deviceid = Long.parseLong(TestEnv.newDomainCode());
	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	/** One enabled user, so that a licence can allow fewer users than are in use. */
	@BeforeAll
	public static void install() throws Exception
	{
		TestEnv.database();
		TestEnv.execute("INSERT INTO full_devicemap (deviceid, domainid) VALUES (?, 0)", deviceid);
		TestEnv.execute("INSERT INTO full_usermap (id_devicemap, userid) "
				+ "SELECT id_devicemap, ? FROM full_devicemap WHERE deviceid = ?", USERID, deviceid);
	}

	@AfterAll
	public static void removeUser() throws Exception
	{
		TestEnv.execute("DELETE FROM full_usermap WHERE userid = ?", USERID);
		TestEnv.execute("DELETE FROM full_devicemap WHERE deviceid = ?", deviceid);
	}

	private static ValidationResponse validate(boolean beforeInstall, int usersThreshold, long expiresInMs) throws Exception
	{
		Licence licence = new Licence();
		licence.setUsersThreshold(usersThreshold);
		licence.setExpirationDate(new Date(System.currentTimeMillis() + expiresInMs));
		ValidationResponse response = new ValidationResponse();
		if (beforeInstall)
			LicenceValidator.validateBeforeInstallCert(response, licence);
		else
			LicenceValidator.validate(response, licence);
		return response;
	}

	/** "errorField" holds the messages; a String of E and W per message, errors first. */
	private static String messages(ValidationResponse response)
	{
		// Example: one error and no warnings gives "E", one warning gives "W", and a response with
		// neither gives the empty string. Only errorField messages are counted. The has-checks
		// guard the lookups, so an empty response is never queried.
		return "E".repeat(response.hasErrors() ? response.getErrors("errorField").size() : 0)
				+ "W".repeat(response.hasWarns() ? response.getWarns("errorField").size() : 0);
	}

	/**
	 * In use: a renewal warning within 30 days, a warning from one day past expiry, an error from
	 * five days past. Before install any expiry is an error.
	 */
	@Test
	public void expiryRules() throws Exception
	{
		// One more than the enabled users keeps the user limit from adding a warning, so only the
		// expiry is tested.
		int spare = UserServiceImpl.getInstance().getQuantityOfEnabledUsers() + 1;
		assertEquals("", messages(validate(false, spare, 60 * DAY)));
		assertEquals("W", messages(validate(false, spare, 20 * DAY)));
		// Half a day past expiry yields nothing and three days past yields the warning. Six days
		// past yields one error and no warning, and that error's text says the licence ceased
		// functioning.
		assertEquals("", messages(validate(false, spare, -DAY / 2)));
		assertEquals("W", messages(validate(false, spare, -3 * DAY)));
		ValidationResponse expired = validate(false, spare, -6 * DAY);
		assertEquals("E", messages(expired));
		assertTrue(expired.getErrors("errorField").get(0).getLocalization().contains("ceased functioning"));

		assertEquals("", messages(validate(true, spare, 60 * DAY)));
		// Before install, even one hour past expiry (DAY / 24) is already an error.
		assertEquals("E", messages(validate(true, spare, -DAY / 24)));
	}

	/** A full licence warns in use and may be installed; more users than allowed is an error in both. */
	@Test
	public void userThresholdRules() throws Exception
	{
		int used = UserServiceImpl.getInstance().getQuantityOfEnabledUsers();
		// A limit equal to the count warns while in use, and one below it is an error.
		assertEquals("W", messages(validate(false, used, 60 * DAY)));
		assertEquals("E", messages(validate(false, used - 1, 60 * DAY)));
		// For a full licence before install, only the absence of errors is asserted, so any
		// warnings it gives are not checked.
		assertFalse(validate(true, used, 60 * DAY).hasErrors());
		assertEquals("E", messages(validate(true, used - 1, 60 * DAY)));
	}
}
