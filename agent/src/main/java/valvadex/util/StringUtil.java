/*
 * Null-tolerant static helpers for trimming, emptiness checks, splitting on delimiters and
 * limiting length; none of them keeps state.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {

	/** null stays null. */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** null gives "". */
	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/** null or only white space. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** The text after the last sep, e.g. "a/b/C" gives "C"; the whole text when sep is absent. */
	public static String cutLastString(String s, char sep) {
		if (s == null)
			return null;
		// lastIndexOf gives -1 when sep is absent, so the substring starts at 0 and the whole text
		// comes back; a trailing sep gives an empty string.
		return s.substring(s.lastIndexOf(sep) + 1);
	}

	/**
	 * Splits on any of the delim characters; tokens are trimmed and empty ones dropped.
	 * null gives null.
	 */
	public static String[] tokenizer(String s, String delim) {
		if (s == null)
			return null;
		List<String> out = new ArrayList<String>();
		// StringTokenizer already skips runs of delimiters, and the trim and length check also
		// drop tokens that were only white space, e.g. "a, ,b" with "," gives a and b.
		StringTokenizer st = new StringTokenizer(s, delim);
		while (st.hasMoreTokens()) {
			String t = st.nextToken().trim();
			if (t.length() > 0)
				out.add(t);
		}
		return out.toArray(new String[out.size()]);
	}

	/** At most max characters; null stays null. */
	public static String truncate(String s, int max) {
		// A negative max is clamped to 0, giving an empty string for any non-null s; max 3 on
		// "abcdef" gives "abc".
		return s == null || s.length() <= max ? s : s.substring(0, Math.max(0, max));
	}

	/**
	 * Same result as truncate.
	 */
	public static String limiting(String s, int max) {
		return truncate(s, max);
	}
}
