/*
 * Converts a millisecond span to whole days. Example: a span of 36 hours (129,600,000 ms) gives 1,
 * and minus 36 hours gives -1.
 */
package com.belnovia.biz.utils;

import java.util.concurrent.TimeUnit;

public class DateUtils {

	private DateUtils() {}

	/**
	 * Whole days from {@code fromMs} to {@code toMs}, cut toward zero; negative when toMs is
	 * earlier.
	 */
	public static int daysBetween(long fromMs, long toMs) {
		return (int) TimeUnit.MILLISECONDS.toDays(toMs - fromMs);
	}
}
