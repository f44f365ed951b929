/*
 * Maps a handset's User-Agent to one client-type bit, and tests client types against a domain's
 * bit mask of allowed clients.
 */
package com.belnovia.client;

/**
 * The kinds of token client. Each kind is one bit; a domain's clients_allowed is the mask of the
 * kinds it takes. The wireless (handset) kinds are the bits 0x7F0, the default mask 2032.
 */
public class TokenClientType
{
	/** Words of the User-Agent that name a handset platform, most particular first, and its bit. */
	private static final String[] UA_WORDS = { "BlackBerry", "Symbian", "Android", "iPhone", "iPad", "Windows CE", "Windows Phone", "Palm", "webOS", "MIDP" };
	/**
	 * Parallel to UA_WORDS, index for index. Example: a User-Agent containing "iPad" matches no
	 * earlier word and yields 0x080.
	 */
	private static final long[] UA_TYPES = { 0x020, 0x200, 0x040, 0x080, 0x080, 0x100, 0x100, 0x400, 0x400, 0x010 };

	/**
	 * @return the kind of client the User-Agent header names, or 0 when it names none (a desktop
	 *         token, or no header)
	 */
	public static long resolveTypeFromUA(String ua)
	{
		if (ua == null)
			return 0;
		// The first word found wins, so the order of UA_WORDS decides which bit a User-Agent
		// naming two platforms gets.
		for (int i = 0; i < UA_WORDS.length; i++)
			if (ua.contains(UA_WORDS[i]))
				return UA_TYPES[i];
		return 0;
	}

	/**
	 * @return whether the client type shares a bit with the domain's mask of allowed clients; a
	 *         type of several bits (InitDevice4S takes an unknown client for all of 2032) passes if
	 *         any of them is allowed
	 */
	public static boolean validateClientType(long clientType, long clientsAllowedMask)
	{
		// Example: type 0x080 with the default mask 0x7F0 gives 0x080, so the result is true; type
		// 0 is never allowed.
		return (clientType & clientsAllowedMask) != 0;
	}
}
