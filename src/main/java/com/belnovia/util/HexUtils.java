/*
 * Turns bytes into hex text with HexFormat, e.g. {10, -1} gives "0aff".
 */
package com.belnovia.util;

import java.util.HexFormat;

public class HexUtils
{
	/**
	 * @return the bytes as lowercase hex, two digits a byte
	 */
	public static String convert(byte[] bytes)
	{
		return HexFormat.of().formatHex(bytes);
	}
}
