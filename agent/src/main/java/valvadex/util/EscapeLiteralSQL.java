/*
 * Scans the SQL once from left to right. Each step finds where the current token ends, then either
 * copies the token or records it through literal and writes a placeholder. The fields hold the
 * running result, so calling process twice appends the output a second time. For example, "where
 * id=12 and n='O''Neil'" gives "where id=# and n='#'" with the parameter "12,'O''Neil'".
 */
package valvadex.util;

/**
 * Cuts the literals out of an SQL text: a single-quoted string becomes '#' and a number #. The literals are kept in
 * order, joined with ',', a string with its quotes. Comments, double-quoted names and ? are copied as they are.
 */
public class EscapeLiteralSQL {
	private final String sql;
	private final StringBuilder parsed;
	private final StringBuilder param = new StringBuilder();
	private int count;

	public EscapeLiteralSQL(String sql) {
		this.sql = sql;
		this.parsed = new StringBuilder(sql.length());
	}

	public EscapeLiteralSQL process() {
		int n = sql.length();
		for (int i = 0, e; i < n; i = e) {
			char c = sql.charAt(i);
			// The '\0' stands in for the end of the text, so the two-character tests need no
			// bounds check.
			char next = i + 1 < n ? sql.charAt(i + 1) : '\0';
			if (c == '\'') {
				e = quoteEnd(i);
				literal(i, e);
				parsed.append("'#'");
				continue;
			}
			if (c == '"') {
				e = quoteEnd(i);
			} else if (c == '-' && next == '-') {
				e = sql.indexOf('\n', i + 2);
				// The end stops at the newline without including it, so the next step copies the
				// newline as a plain character.
				e = e < 0 ? n : e;
			} else if (c == '/' && next == '*') {
				e = sql.indexOf("*/", i + 2);
				e = e < 0 ? n : e + 2;
			} else if (c >= '0' && c <= '9' && (i == 0 || !word(sql.charAt(i - 1)))) {
				// a number runs over digits, '.' and letters: 12, 1.5, 0x1F
				e = i + 1;
				while (e < n && (word(sql.charAt(e)) || sql.charAt(e) == '.')) {
					e++;
				}
				literal(i, e);
				parsed.append('#');
				continue;
			} else {
				e = i + 1;
			}
			parsed.append(sql, i, e);
		}
		return this;
	}

	/** The end (exclusive) of the quoted part starting at i; a doubled quote stays inside, an open one runs to the end. */
	private int quoteEnd(int i) {
		char q = sql.charAt(i);
		int n = sql.length();
		for (int j = i + 1; j < n; j++) {
			if (sql.charAt(j) == q) {
				if (j + 1 < n && sql.charAt(j + 1) == q) {
					j++;
				} else {
					return j + 1;
				}
			}
		}
		return n;
	}

	private static boolean word(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	private void literal(int from, int to) {
		// The comma goes before every literal except the first.
		if (count++ > 0) {
			param.append(',');
		}
		param.append(sql, from, to);
	}

	public String getParsedSql() {
		return parsed.toString();
	}

	/** The literals joined with ',', or null when there were none. */
	public String getParameter() {
		return count == 0 ? null : param.toString();
	}
}
