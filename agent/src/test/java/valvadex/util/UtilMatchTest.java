/*
 * Checks StrMatch wildcard matching on slash-separated names and StringKeyLinkedMap as a
 * size-bounded, insertion-ordered map whose intern builds missing values through create.
 */
package valvadex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilMatchTest {

	@Test
	void wildcards() {
		assertTrue(new StrMatch("a/b/C").include("a/b/C"));
		assertFalse(new StrMatch("a/b/C").include("a/b/Cx"));
		// A trailing * matches any rest, including more slashes, but the literal head "a/b/" must
		// match in full, so "a/bC" fails.
		StrMatch pkg = new StrMatch("a/b/*");
		assertTrue(pkg.include("a/b/C"));
		assertTrue(pkg.include("a/b/c/D"));
		assertFalse(pkg.include("a/bC"));
		assertTrue(new StrMatch("*Impl").include("x/FooImpl"));
		assertFalse(new StrMatch("*Impl").include("x/FooImplX"));
		assertTrue(new StrMatch("*Dao*").include("x/UserDaoImpl"));
		assertTrue(new StrMatch("get*").include("get"));
		// parts must appear in order and must not overlap the fixed head/tail
		assertTrue(new StrMatch("a*b*c").include("axxbyyc"));
		assertFalse(new StrMatch("a*b*c").include("acb"));
		assertFalse(new StrMatch("ab*ba").include("aba"));
		assertFalse(new StrMatch("a*bc*c").include("abc"));
		// A lone * matches the empty string, but a null input never matches.
		assertTrue(new StrMatch("*").include(""));
		assertFalse(new StrMatch("*").include(null));
		assertEquals("a/b/*", pkg.getPattern());
	}

	@Test
	void evictsOldestAndInterns() {
		int[] made = { 0 };
		// create is overridden to count builds; the one-element array lets the anonymous class
		// change the count.
		StringKeyLinkedMap<int[]> m = new StringKeyLinkedMap<int[]>() {
			protected int[] create(String key) {
				made[0]++;
				return new int[1];
			}
		}.setMax(2);
		m.intern("a")[0] += 5;
		m.intern("a")[0] += 2;
		assertEquals(7, m.get("a")[0]);
		// The second intern found "a", so create ran only once and both increments hit the same
		// array.
		assertEquals(1, made[0]);
		m.put("b", new int[1]);
		m.put("a", new int[] { 9 }); // replacing keeps the insertion position
		// With max 2 the order is a, b, because replacing a kept its place, so adding c evicts a
		// as the oldest.
		m.put("c", new int[1]);
		assertFalse(m.containsKey("a"));
		StringEnumer en = m.keys();
		assertEquals("b", en.nextString());
		assertEquals("c", en.nextString());
		assertFalse(en.hasMoreElements());
		// Lowering the max trims the oldest entries at once, leaving only c.
		m.setMax(1);
		assertEquals(1, m.size());
		assertTrue(m.containsKey("c"));
	}
}
