/*
 * Checks how OrderbyCell.orderWork builds a table's sort clause from request parameters and
 * rewrites the href of each sortable cell. One array of cells goes through three requests in turn,
 * and each call overwrites the hrefs and the selected flag left by the call before it. The query
 * helper lets the link assertions ignore the order in which parameters are written.
 */
package com.belnovia.server.webpageStruct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class OrderbyCellTest
{
	/**
	 * Drops the href's first character, the one ahead of the first parameter, and splits the rest
	 * on '&' into a set. A parameter that appears twice would make Set.of throw
	 * IllegalArgumentException, so duplicates fail the test.
	 */
	private static Set<String> query(String href)
	{
		return Set.of(href.substring(1).split("&"));
	}

	@Test
	public void orderByQueryStrings() throws Exception
	{
		OrderbyCell name = new OrderbyCell("Name", "userid");
		Cell status = new Cell("Status");
		OrderbyCell created = new OrderbyCell("Created", "creation", true);
		Cell[] cells = { name, status, created };

		// no choice yet: the first sortable column, forward; its link reverses it
		assertEquals("userid", OrderbyCell.orderWork(new HashMap<String, String[]>(), cells, 1));
		assertTrue(name.selected);
		assertEquals(Set.of("orderby1=userid", "reverseOrder1=1"), query(name.href));
		assertEquals(Set.of("orderby1=creation"), query(created.href));
		// A plain Cell cannot be sorted, so orderWork gives it no link at all.
		assertNull(status.href);

		// a column that sorts in reverse by default; other parameters stay in the links
		Map<String, String[]> rMap = new HashMap<>();
		rMap.put("orderby1", new String[] { "creation" });
		rMap.put("page", new String[] { "2 of 3" });
		// created was built with true, so choosing it sorts DESC without any reverseOrder1; its
		// link then carries reverseOrder1=0 to flip it back.
		assertEquals("creation DESC", OrderbyCell.orderWork(rMap, cells, 1));
		assertFalse(name.selected);
		// "2 of 3" is copied into every link URL-encoded, with each space as '+'.
		assertEquals(Set.of("orderby1=userid", "page=2+of+3"), query(name.href));
		assertEquals(Set.of("orderby1=creation", "reverseOrder1=0", "page=2+of+3"), query(created.href));

		rMap.put("reverseOrder1", new String[] { "0" });
		// reverseOrder1=0 sorts the reverse-default column ascending, and its link leaves
		// reverseOrder1 out, which falls back to DESC.
		assertEquals("creation", OrderbyCell.orderWork(rMap, cells, 1));
		assertEquals(Set.of("orderby1=creation", "page=2+of+3"), query(created.href));
		// another table's parameters leave this one alone
		assertEquals("userid", OrderbyCell.orderWork(rMap, cells, 0));
	}
}
