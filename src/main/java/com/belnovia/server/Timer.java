/*
 * Measures elapsed time with System.nanoTime, whose values are only meaningful as differences
 * within one JVM.
 */
package com.belnovia.server;

/**
 * Profiling stopwatch: getTimer starts one, complete returns the nanoseconds since then.
 */
public class Timer
{
	private final long start = System.nanoTime();

	public static Timer getTimer()
	{
		return new Timer();
	}

	public long complete()
	{
		return System.nanoTime() - start;
	}
}
