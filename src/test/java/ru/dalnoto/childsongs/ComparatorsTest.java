/*
 * Checks the three comparators on three items: titles ignoring case, higher rating first, and
 * newer text date first.
 */
package ru.dalnoto.childsongs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ComparatorsTest {
	final RingItem a = new RingItem(1, "азбука", "a.wav", 1, 1, 2, "2012-01-02");
	final RingItem b = new RingItem(2, "Буратино", "b.wav", 1, 1, 5, "2011-12-31");
	final RingItem c = new RingItem(3, "Весна", "c.wav", 1, 1, 2, "2012-10-01");

	@Test
	public void titlesIgnoreCaseRatingsGoHighestFirstDatesNewestFirst() {
		List<RingItem> list = Arrays.asList(c, b, a);
		// In plain char order, lowercase "азбука" would follow "Буратино", so a then b holds only
		// if case is ignored.
		Collections.sort(list, new RingsTitleComparator());
		assertEquals(Arrays.asList(a, b, c), list);
		// Collections.sort is stable, so a and c, both rated 2, keep their order a, c.
		Collections.sort(list, new RingsRateComparator());
		assertEquals(Arrays.asList(b, a, c), list);
		assertEquals(0, new RingsRateComparator().compare(a, c));
		// 2012-10-01, then 2012-01-02, then 2011-12-31 gives c, a, b.
		Collections.sort(list, new RingsDateComparator());
		assertEquals(Arrays.asList(c, a, b), list);
	}
}
