// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the commercial RADIUS library (no Maven artifact exists): what the
 * server keeps between the rounds of a challenge, EAP or LEAP exchange, found again by the State
 * attribute it handed out.
 */
final class Conversation {

	final long created = System.currentTimeMillis();
	Object stateObject;
	final Map<String, Object> modules = new HashMap<>();
}
