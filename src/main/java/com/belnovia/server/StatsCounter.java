/*
 * Two static nanosecond totals, shared process-wide and added to by callers.
 */
package com.belnovia.server;

/**
 * Profiling totals in nanoseconds, summed from Timer.complete by the code being measured.
 */
public class StatsCounter
{
	public static long cipherInit;
	public static long convertBlocks;
}
