/*
 * Checks Sanitizer's HTML encoding and its round trip through decode, the isClean test, tag
 * stripping, and the url and domainCode filters, which answer rejected input with an empty string.
 */
package com.belnovia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SanitizerTest
{
	@Test
	public void encodeDecodeAndChecks()
	{
		String s = "<b>Tom & \"Jerry\"</b> é'";
		String enc = Sanitizer.encodeAsIs(s);
		// Besides the usual entities, '/' and the apostrophe become hex entities and é becomes a
		// named entity.
		assertEquals("&lt;b&gt;Tom &amp; &quot;Jerry&quot;&lt;&#x2f;b&gt; &eacute;&#x27;", enc);
		assertTrue(Sanitizer.isClean("Tom and Jerry"));
		assertFalse(Sanitizer.isClean(s));
		// decode must restore exactly what encodeAsIs took in.
		assertEquals(s, Sanitizer.decode(enc));

		// A script element goes with its content, other tags lose only their markup, and an entity
		// that is already there stays as it is.
		assertEquals("Tom &amp; Jerry", Sanitizer.noHTML("<script>x()</script><b>Tom</b> &amp; Jerry"));
		assertEquals("http://example.com/a?b=c", Sanitizer.url("http://example.com/a?b=c"));
		// trailing punctuation and a blank, the POSIX [[:blank:]] the pattern was written with
		assertEquals("http://example.com/a. ", Sanitizer.url("http://example.com/a. "));
		assertEquals("", Sanitizer.url("javascript:alert(1)"));
		// A code with a quote and dashes is not trimmed to its digits; it comes back empty.
		assertEquals("", Sanitizer.domainCode("1234'--"));
	}
}
