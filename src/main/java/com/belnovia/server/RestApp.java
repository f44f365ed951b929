/*
 * Registers the JAX-RS application under the /client path, with wAuthRest as its only resource
 * class.
 */
package com.belnovia.server;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@ApplicationPath("/client")
public class RestApp extends Application {
	@Override
	public Set<Class<?>> getClasses() {
		return new HashSet<Class<?>>(Arrays.asList(
				wAuthRest.class
		));
	}
}
