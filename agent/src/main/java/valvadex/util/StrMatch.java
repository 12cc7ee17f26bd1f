/*
 * Splits the pattern once, at construction. A match checks the head and the tail, then finds each
 * middle part from left to right after the previous one, inside the region the tail does not
 * cover.
 */
package valvadex.util;

/**
 * Name matching with '*' wildcards anywhere: "a/b/C" exact, "a/b/*" prefix, "*Impl" suffix,
 * "*Dao*" contains, "a*b*c" in order, "*" everything. '*' matches any text, empty too.
 */
public class StrMatch {
	private final String pattern;
	/** The literal parts between the '*'s; first and last are "" when the pattern starts or ends with '*'. */
	private final String[] parts;

	public StrMatch(String pattern) {
		this.pattern = pattern;
		this.parts = pattern.split("\\*", -1);
	}

	public String getPattern() {
		return pattern;
	}

	public boolean include(String name) {
		if (name == null)
			return false;
		int last = parts.length - 1;
		if (last == 0)
			return name.equals(pattern);
		String head = parts[0], tail = parts[last];
		// The length test stops the head and tail from overlapping, so "ab*bc" does not match
		// "abc".
		if (name.length() < head.length() + tail.length() || !name.startsWith(head) || !name.endsWith(tail))
			return false;
		int pos = head.length();
		int end = name.length() - tail.length();
		for (int i = 1; i < last; i++) {
			// Empty middle parts come from adjacent '*'s and need nothing extra to match.
			if (parts[i].length() == 0)
				continue;
			pos = name.indexOf(parts[i], pos);
			if (pos < 0 || pos + parts[i].length() > end)
				return false;
			pos += parts[i].length();
		}
		return true;
	}
}
