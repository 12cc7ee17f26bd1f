package valvadex.agent.dump;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.util.ArrayUtil;
import valvadex.util.StringUtil;

/**
 * Produces the plain SQL text for the dump: when the captured values can be decrypted, merge() swaps the
 * placeholders (? / # / '#') for their values, and counts how statements were handled.
 */
class DumpSqlPlain {

	static final String KEY_CHANGED = "\n<values unavailable: the paramkey changed after capture>";
	static final String STATEMENT_CHANGED = "\n<values unavailable: the statement changed while the dump was taken>";
	static final List<String> NONE = Collections.emptyList();

	/**
	 * Running totals across all plain calls, reported by counts().
	 */
	int stmts;
	int filled;
	int keyChanged;
	int mismatch;

	/** Counts from the last merge: values used, places left without a value, and values available. */
	private int used1, used2, open1, open2, size1, size2;

	/** The plain text for one step, or the statement text when no values were decrypted. */
	String plain(String text, SqlStepX s) {
		stmts++;
		if (s == null) { // the statement changed while the dump was taken
			return text + STATEMENT_CHANGED;
		}

		if (ArrayUtil.isEmpty(s.p1) && ArrayUtil.isEmpty(s.p2)) {
			return text;
		}

		String[] v = values(s.p1, s.p2, s.pcrc);
		if (v == null) {
			keyChanged++;
			return text + KEY_CHANGED;
		}

		String out = merge(text, v[0], v[1]);
		// Both value lists are empty, so the text is returned unchanged and not counted as filled.
		if ((size1 + size2) == 0) { // no values to fill
			return text;
		}

		filled++;
		// Unused values, or places left without a value, mean the values do not line up with the text;
		// this is reported unless DumpStepText.cutAt finds a cut in the text.
		boolean left = used1 < size1 || used2 < size2 || (size1 > 0 && open1 > 0) || (size2 > 0 && open2 > 0);
		if (left && DumpStepText.cutAt(text) < 0) {
			mismatch++;
			return out + "\n<values do not match the text: literals " + used1 + "/" + size1 + ", binds "
					+ used2 + "/" + size2 + " used, places without a value " + (open1 + open2) + ">";
		}
		return out;
	}

	/** Merges the Statement values p1 and the PreparedStatement values p2 into the text's placeholders. */
	String merge(String text, String v1, String v2) {
		List<String> p1 = tokens(v1);
		List<String> p2 = tokens(v2);
		// plain reads these sizes, and the used and open counts set by fill, right after this call
		// returns.
		size1 = p1.size();
		size2 = p2.size();
		StringBuilder sb = new StringBuilder(text.length() + 64);
		fill(text, p1, p2, sb);
		return sb.toString();
	}

	/** Both values of one set, or null when the paramkey changed since capture. */
	static String[] values(byte[] e1, byte[] e2, byte pcrc) {
		// One crc is passed to both decrypt calls and its final value is compared with pcrc. A
		// difference is reported as a changed paramkey.
		BYTE crc = new BYTE();
		byte[] b1 = ParamSecurity.decrypt(e1, crc);
		byte[] b2 = ParamSecurity.decrypt(e2, crc);
		return crc.value == pcrc ? new String[] { string(b1), string(b2) } : null;
	}

	/**
	 * Walks the statement and substitutes p1 for '#' / '#' pairs and p2 for '?' in occurrence order. Comments and
	 * single-quoted literals are copied unchanged, and a '?' inside double quotes stays. A placeholder with no value
	 * left is kept as it is and counted.
	 */
	void fill(String t, List<String> p1, List<String> p2, StringBuilder sb) {
		// Comments are tested before quotes, and a quoted '#' is matched before the quote toggles.
		// So "a = ? and b = '#'" with binds [5] and literals [x] gives "a = 5 and b = 'x'". A '#'
		// inside double quotes is still replaced, but nothing inside single quotes is.
		used1 = used2 = open1 = open2 = 0;
		boolean sq = false, dq = false;
		int n = t.length();
		for (int i = 0; i < n; i++) {
			char c = t.charAt(i);
			if (sq == false) {
				char next = i + 1 < n ? t.charAt(i + 1) : '\0';
				if (c == '/' && next == '*') {
					int e = t.indexOf("*/", i + 2);
					e = e < 0 ? n : e + 2;
					sb.append(t, i, e);
					i = e - 1;
					continue;
				}
				if (c == '-' && next == '-') {
					int e = t.indexOf('\n', i + 2);
					e = e < 0 ? n : e;
					sb.append(t, i, e);
					i = e - 1;
					continue;
				}
				if (c == '\'' && next == '#' && i + 2 < n && t.charAt(i + 2) == '\'') {
					if (used1 < p1.size()) {
						sb.append(quoted(p1.get(used1++)));
					} else {
						open1++;
						sb.append("'#'");
					}
					i += 2;
					continue;
				}
				if (c == '#') {
					if (used1 < p1.size()) {
						sb.append(p1.get(used1++));
						continue;
					}
					open1++;
				} else if (c == '?' && dq == false) {
					if (used2 < p2.size()) {
						sb.append(p2.get(used2++));
						continue;
					}
					open2++;
				}
			}
			if (c == '\'' && dq == false) {
				sq = !sq;
			} else if (c == '"' && sq == false) {
				dq = !dq;
			}
			sb.append(c);
		}
	}

	/** A value for a '#' slot, wrapped in single quotes unless it already starts with one. */
	static String quoted(String v) {
		return v.length() > 0 && v.charAt(0) == '\'' ? v : "'" + v + "'";
	}

	/**
	 * Decodes plaintext bytes, using the configured SQL parameter encoding when the dump mode is 3 or 4.
	 */
	static String string(byte[] b) {
		if (b == null) {
			return null;
		}
		int mode = ConfTrace._sql_param_dump_mode;
		// Other modes decode with the platform default charset.
		if (mode != 3 && mode != 4) {
			return new String(b);
		}
		try {
			return new String(b, ConfTrace.trace_sql_param_encoding);
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/**
	 * Splits values joined with ','; a value in single or double quotes keeps its quotes and may contain ','.
	 */
	static List<String> tokens(String p) {
		if (StringUtil.isEmpty(p)) {
			return NONE;
		}
		List<String> out = new ArrayList<String>();
		// "'a,b',c" gives 'a,b' and c; ",x" gives "" and x; "a," gives only a. A quote closes a
		// token only when followed by ',' or the end, and i++ then skips that comma.
		int stat = 0; // 0: start, 1: plain token, 2: inside a quoted token
		char prev = 0;
		StringBuilder buf = new StringBuilder();
		for (int i = 0, max = p.length(); i < max; i++) {
			char c = p.charAt(i);
			if (c == '"' || c == '\'') {
				buf.append(c);
				// A quote in the last position opens nothing and stays part of the token. A quote
				// inside a plain token switches it to quoted, so "ab'c,d'" is one token.
				if (stat == 0 || stat == 1) { // start of the token
					if (i + 1 < max) {
						stat = 2;
						prev = c;
					}
				} else if (prev == c && (i + 1 >= max || p.charAt(i + 1) == ',')) { // end of the token
					stat = 0;
					out.add(buf.toString());
					buf.setLength(0);
					prev = 0;
					i++;
				}
				continue;
			}
			if (c == ',') { // possibly a separator
				if (stat == 0) {
					out.add("");
				} else if (stat == 1) {
					out.add(buf.toString());
					buf.setLength(0);
					prev = 0;
					stat = 0;
				} else {
					buf.append(c);
				}
				continue;
			}
			if (stat == 0) {
				stat = 1;
			}
			buf.append(c);
		}
		if (stat > 0) {
			out.add(buf.toString());
		}
		return out;
	}

	String counts() {
		return "plain stmts=" + stmts + " filled=" + filled + " keyChanged=" + keyChanged + " mismatch=" + mismatch;
	}

}
