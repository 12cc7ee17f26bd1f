/*
 * Loads a properties file for lookups and edits single keys by rewriting it as text. write splits
 * the text into natural lines, groups them into logical lines the way Properties.load does, and
 * asks Properties which key each group holds. It then replaces or drops the groups of the target
 * key and joins everything back.
 */
package valvadex.lang.conf;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import valvadex.util.FileUtil;

/**
 * Reads a properties file and changes one key in it, keeping every other line (comments, order, blank lines) as it
 * was. The file is ISO-8859-1, as Properties.load reads it.
 */
public class ConfigMake {
	private static final String CHARSET = "ISO-8859-1";

	private final Properties props = new Properties();

	/** A missing or unreadable file loads as empty. */
	public static ConfigMake load(File file) {
		ConfigMake m = new ConfigMake();
		byte[] b = FileUtil.readAll(file);
		try {
			if (b != null)
				m.props.load(new StringReader(new String(b, CHARSET)));
		} catch (IOException e) {
		}
		return m;
	}

	/** The value, or null when the key is absent. */
	public String getText(String key) {
		return props.getProperty(key);
	}

	/** Sets the key's line in place (the first one; later duplicates are dropped), or appends it when absent. */
	public static void add(File file, String key, String value) {
		write(file, key, key + "=" + escape(value));
	}

	/** Drops every line of the key. */
	public static void remove(File file, String key) {
		write(file, key, null);
	}

	private static synchronized void write(File file, String key, String line) {
		try {
			byte[] b = FileUtil.readAll(file);
			String text = b == null ? "" : new String(b, CHARSET);
			// Any CRLF in the file makes the whole rewrite use CRLF; otherwise LF is used, also in
			// place of a lone CR.
			String nl = text.indexOf("\r\n") >= 0 ? "\r\n" : "\n";
			List<String> out = new ArrayList<String>();
			boolean done = false;
			// The -1 limit keeps a trailing empty string, so a final line break survives the join.
			String[] lines = text.split("\r\n|\r|\n", -1);
			for (int i = 0; i < lines.length; i++) {
				// a logical line: its natural lines joined while one ends with an odd number of backslashes
				int first = i;
				// The last natural line is never joined, so a dangling backslash at the end of the
				// file cannot run past the array.
				while (i < lines.length - 1 && continues(lines[i], i == first))
					i++;
				if (!isKey(lines, first, i, key)) {
					for (int j = first; j <= i; j++)
						out.add(lines[j]);
				} else if (!done && line != null) {
					out.add(line);
					done = true;
				}
			}
			if (!done && line != null) {
				// the last element is "" when the file ends with a line break
				int end = out.size() > 0 && out.get(out.size() - 1).length() == 0 ? out.size() - 1 : out.size();
				out.add(end, line);
				if (end == out.size() - 1)
					out.add("");
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < out.size(); i++)
				sb.append(i > 0 ? nl : "").append(out.get(i));
			FileUtil.save(file, sb.toString().getBytes(CHARSET));
		} catch (IOException e) {
			throw new RuntimeException("cannot write " + file + ": " + e);
		}
	}

	/** A comment line never continues; a continued one may start with '#'. */
	private static boolean continues(String s, boolean first) {
		String t = s.trim();
		if (first && (t.startsWith("#") || t.startsWith("!")))
			return false;
		int n = 0;
		// A line ending in one backslash continues; one ending in two holds an escaped backslash
		// and does not.
		for (int i = s.length() - 1; i >= 0 && s.charAt(i) == '\\'; i--)
			n++;
		return n % 2 == 1;
	}

	private static boolean isKey(String[] lines, int from, int to, String key) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++)
			sb.append(lines[i]).append('\n');
		Properties p = new Properties();
		p.load(new StringReader(sb.toString()));
		return p.containsKey(key);
	}

	/** The value as Properties.load reads it back: backslashes, line breaks, a leading blank and non-ASCII escaped. */
	private static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\')
				sb.append("\\\\");
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c == ' ' && i == 0)
				sb.append("\\ ");
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
