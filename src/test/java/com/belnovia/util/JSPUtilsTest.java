/*
 * Checks JSPUtils.gotRequiredFields against a request faked with a dynamic proxy that serves
 * parameters from a map.
 */
package com.belnovia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import jakarta.servlet.ServletRequest;

import org.junit.jupiter.api.Test;

public class JSPUtilsTest
{
	private static ServletRequest request(Map<String, String> params)
	{
		// The proxy answers getParameter from the map, with null for an absent name, and returns
		// null for every other method.
		return (ServletRequest) Proxy.newProxyInstance(ServletRequest.class.getClassLoader(), new Class<?>[] { ServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getParameter") ? params.get(args[0]) : null);
	}

	@Test
	public void reportsMissingAndNonNumericFields()
	{
		// RequiredFields holds name=Label pairs split on commas, with spaces allowed, and #num
		// asks for digits. So "12a" gives "Age Must Be Numeric", the empty zip gives "Zip", the
		// missing city gives "City", and name and phone pass.
		ServletRequest req = request(Map.of(
				"RequiredFields", "name=Name, age=Age#num,zip=Zip#num,phone=Phone#num,city=City",
				"name", "Ann", "age", "12a", "zip", "", "phone", "5551234"));
		assertEquals(List.of("Age Must Be Numeric", "Zip", "City"), JSPUtils.gotRequiredFields(req));
		// Without a RequiredFields parameter nothing is required, so the list is empty.
		assertTrue(JSPUtils.gotRequiredFields(request(Map.of("name", "Ann"))).isEmpty());
	}
}
