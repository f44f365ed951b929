package com.belnovia.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

/**
 * Sanitizes user inputs, to make sure that the inputs are encoded properly and do not contain malicious code.
 * This is a static class with pass through methods for the ESAPI encoder.
 * TODO: need to add more functionality here to specifically handle different data types since there are components that need 
 *      to be able to have these different kinds of data and the sanitizer should have a method specific to those data types
 * 
 */
public class Sanitizer {

	private static final Logger log = LogManager.getLogger();
	/**
	 * Regular expression for a properly formed URL
	 */
	public static String URL_REGEX = "^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))"
			+ "(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,]\\p{Blank})?$";

	/**
	 * Regular expression for an alphanumeric string
	 */
	public static String ALPHA_NUMERIC_REGEX = "^[a-zA-Z0-9 .-]+$";

	/**
	 * Characters that must be encoded when used in a string
	 */
	public static final String[] uncleanChars = { "&","<",">","\"","'" };


	/**
	 * Encode a string as is, without any further modifications
	 * @param s the string to encode
	 * @return the encoded string
	 */
	public static String encodeAsIs(String s) {
		Encoder enc = ESAPI.encoder();
		// ESAPI HTML-encodes the value, so markup characters come back as entities and the text
		// can be placed in HTML.
		return enc.encodeForHTML(s);
	}
	
	/**
	 * Decode a string
	 * @param s the string to decode
	 * @return the decoded string
	 */
	public static String decode(String s) {
		Encoder dec = ESAPI.encoder();
		return dec.decodeForHTML(s);
	}

	/**
	 * Sanitize a general string by stripping HTML from it.
	 * @param s string to Sanitize
	 * @return returns the sanitized String
	 */
	public static String string(String s) {
		return string(s, true, false);
	}


	/**
	 * Sanitize a string that is intended to be used as a request parameter key. 
	 * 
	 * This method calls string(String, true, true) and then replaces all instances of
	 * the following with "_": ?, =, :, !, '(this is a single ', not a double "), ", ;
	 * @param s string to sanitize
	 * @return sanitized string
	 */
	public static String parameterKey(String s) {
		String cleaned = string(s, true, true);
		// The listed characters are replaced after the HTML stripping, so they are replaced in the
		// stripped text.
		cleaned = cleaned.replaceAll("[?=:!'\";]", "_");
		return cleaned;
	}


	/**
	 * Sanitize a general string.
	 * Removes tags.
	 * 
	 * 
	 * @param s	String to sanitize
	 * @return sanitized string
	 */
	public static String noHTML(String s) {
		return string(s, true, false);
	}

	/**
	 * Sanitize a url
	 * @param s the url to check
	 * @return the url if it is properly formed, otherwise an empty string
	 */
	public static String url(String s) {
		// The whole string must match. Any other value gives "" rather than null, so callers test
		// for empty, and a null argument throws NullPointerException.
		if(s.matches(URL_REGEX)) {
			return s;
		}else{
			return "";	
		}
	}

	/**
	 * Sanitize an alphanumeric string. 
	 * Allows letters (upper and lower case), digits, spaces, dashes, and dots
	 * @param s string to sanitize
	 * @return the string if it matches, otherwise an empty string.
	 */
	public static String alphaNumeric(String s) {
		// For example, "ab-1.2 x" passes, while "ab_1" or "" gives "".
		if(s.matches(ALPHA_NUMERIC_REGEX)) {
			return s;
		}else{
			return "";	
		}
	}

	/**
	 * Sanitize a domain code. Domain code's just have to be alphanumeric.
	 * @param s string to sanitize
	 * @return the string if it matches, otherwise an empty string.
	 */
	public static String domainCode(String s) {
		// This uses the same pattern as alphaNumeric, so both methods accept exactly the same
		// strings.
		if(s.matches(ALPHA_NUMERIC_REGEX)) {
			return s;
		}else{
			return "";	
		}
	}

	/**
	 * Sanitize a password by removing any HTML tags.
	 * The value is not logged.
	 * @param s the string to sanitize
	 * @return sanitized string
	 */
	public static String password(String s) {
		return stripHTML(s);
	}
	
	/**
	 * Sanitize a String 
	 * 
	 * Removes tags if specified by stripHTML param
	 * 
	 * @param s	string to sanitize
	 * @param stripHTML if true, strip HTML from the string
	 * @param replaceSpecialChars currently has no effect
	 * @return String sanitized string
	 */
	public static String string(String s, Boolean stripHTML, Boolean replaceSpecialChars) {
	
		String cleaned = s;
		
		Encoder enc = ESAPI.encoder();
		// Both log lines HTML-encode the value first. The input is logged before stripping and
		// again after it.
		log.debug("sanitizing string: " + enc.encodeForHTML(s));
	
		if(stripHTML) {
			cleaned = stripHTML(cleaned);
		}
		
		if(replaceSpecialChars) {
			
		}
		
		log.debug("sanitized string: " + enc.encodeForHTML(cleaned));
	
		return cleaned;
	
	}
	
	/**
	 * Strip HTML tags, etc from the string.
	 * @param s string to clean
	 * @return cleaned string
	 */
	private static String stripHTML(String s) {
		// A policy built with nothing allowed keeps no elements, so every tag is removed and only
		// text remains. The factory is rebuilt on each call.
		PolicyFactory policy = new HtmlPolicyBuilder().toFactory();
		return policy.sanitize(s);
	}

	
	/**
	 * Checks if a (presumably unclean) string contains any of the instances of 
	 * uncleanChars. If so, returns false.  If not, then returns true
	 * @param s string to check
	 * @return false if string is unclean, true if it is clean
	 */
	public static boolean isClean(String s) {
		
		if(s == null) {
			// A null string counts as clean.
			return true;
		}
		
		//if the string contains any of the uncleanChars, then it is unclean.
		if(s.contains("&") || s.contains("<") || s.contains(">") || s.contains("\"") || s.contains("'")) {
			return false;
		}
		
		return true;
	
	}
}
