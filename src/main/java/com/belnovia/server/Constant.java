/*
 * Holds enums whose stored number is the constant's ordinal.
 */
package com.belnovia.server;

/**
 * Values the server writes into the database.
 */
public class Constant
{
	/** Why a device was disabled (devicemap.disable_cause; -1 while it is not). */
	public enum DisableCause
	{
		BAD_ATTEMPTS
	}

	public static int getDisableCauseIntValue(DisableCause cause)
	{
		// BAD_ATTEMPTS maps to 0; reordering the constants would change the stored numbers.
		return cause.ordinal();
	}
}
