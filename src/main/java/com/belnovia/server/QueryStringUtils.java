/*
 * Static helpers for request parameter maps whose values are either a String or a String array:
 * they copy such a map, read the first value of a parameter, and build a URL-encoded query string.
 */
package com.belnovia.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryStringUtils {
	/**
	 * Shallow copy: keys and values, including any String arrays, are shared with the source map.
	 */
	@SuppressWarnings("rawtypes")
	public static Map clone(Map paramMap) {
		Iterator itr = paramMap.keySet().iterator();
		HashMap newMap = new HashMap();
		while (itr.hasNext()) {
			Object key = itr.next();
			newMap.put(key, paramMap.get(key));
		}
		return newMap;
	}

	@SuppressWarnings("rawtypes")
	public static String getParam(Map requestParamMap, String key) {
		Object got = requestParamMap.get(key);
		if (null == got) {
			return null;
		}
		if (got instanceof String) {
			return (String) got;
		}

		// else it's a string array.
		String[] values = (String[]) got;
		// Only the first value of a multi-valued parameter is returned; an empty array throws
		// ArrayIndexOutOfBoundsException.
		return values[0];
	}

	/**
	 * Builds a URL-encoded query string from a map of single or multiple parameter values.
	 */
	@SuppressWarnings("rawtypes")
	public static String buildQueryString(Map paramMap) throws UnsupportedEncodingException {
		String qs = "";
		Iterator itr = paramMap.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String encKey = URLEncoder.encode(key, "UTF-8");

			Object valsObj = paramMap.get(key);
			String[] values;
			if (valsObj instanceof String) {
				values = new String[] { (String) valsObj };
			} else {
				values = (String[]) valsObj;
			}

			// Each value becomes its own key=value pair joined by '&', in the map's iteration
			// order; {"a": ["1", "x y"]} gives "a=1&a=x+y".
			for (int i = 0; i < values.length; i++) {
				if (0 < qs.length()) {
					qs += "&";
				}
				qs += encKey + "=" + URLEncoder.encode(values[i], "UTF-8");
			}
		}
		return qs;
	}
}
