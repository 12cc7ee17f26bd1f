/*
 * Checks that EscapeLiteralSQL replaces string and number literals with # while collecting them,
 * comma separated, as the parameter text, and that DumpSqlPlain.merge fills them back in along
 * with bound values.
 */
package valvadex.agent.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import valvadex.util.EscapeLiteralSQL;

class EscapeLiteralSqlTest {

	static EscapeLiteralSQL esc(String sql) {
		return new EscapeLiteralSQL(sql).process();
	}

	@Test
	void stringsAndNumbersBecomePlaceholders() {
		EscapeLiteralSQL e = esc("SELECT * FROM t1 WHERE id = 5 AND name = 'it''s, x' AND v > -1.5 AND c = ?");
		// The sign stays in the SQL, so -1.5 is collected as 1.5, while ? placeholders are left
		// alone; the doubled quote inside the string is kept as written.
		assertEquals("SELECT * FROM t1 WHERE id = # AND name = '#' AND v > -# AND c = ?", e.getParsedSql());
		assertEquals("5,'it''s, x',1.5", e.getParameter());
	}

	@Test
	void commentsNamesAndIdentifiersStay() {
		EscapeLiteralSQL e = esc("SELECT \"col 1\", a2b /* 3 'q' */ FROM t -- 7\nWHERE x = 'open");
		assertEquals("SELECT \"col 1\", a2b /* 3 'q' */ FROM t -- 7\nWHERE x = '#'", e.getParsedSql());
		assertEquals("'open", e.getParameter());
		// With no literals at all, the parameter text is null rather than empty.
		assertNull(esc("SELECT a FROM t").getParameter());
	}

	@Test
	void dumpFillsTheLiteralsBack() {
		String sql = "UPDATE t SET name = 'a,b', n = 10 WHERE id = ? AND s = ''";
		EscapeLiteralSQL e = esc(sql);
		// merge fills each # from the literals, including the empty string and the comma inside
		// 'a,b', and each ? from the bound values, so the original comes back with ? as 7.
		assertEquals(sql.replace("?", "7"), new DumpSqlPlain().merge(e.getParsedSql(), e.getParameter(), "7"));
	}
}
