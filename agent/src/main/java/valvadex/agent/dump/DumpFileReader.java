package valvadex.agent.dump;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import valvadex.org.json.JSONArray;
import valvadex.org.json.JSONObject;
import valvadex.util.FileUtil;

/**
 * Reads the activeTxDump file.
 *
 * - The layout is fixed line by line, so instead of parsing the whole JSON, reads follow line markers.
 * - Every function opens and closes its own RandomAccessFile.
 */
class DumpFileReader {

	/** Line markers of the dump file layout. */
	static final byte[] ROOT_OPEN = ascii("{");
	static final byte[] DUMP_OPEN = ascii("  \"activeTxDump\": {");
	static final byte[] TX_OPEN = ascii("    \"transactions\": [");
	static final byte[] TX_CLOSE = ascii("    ]");
	static final byte[] TX_CLOSE_MORE = ascii("    ],");
	static final byte[] PARAMS_OPEN = ascii("    \"sqlParams\": {");
	static final byte[] ACTIVE_SQL = ascii("        \"activeSql\": ");
	static final byte[] ROW = ascii("          { \"pstep\": ");
	static final String ERROR_MARK = "\n<ERROR>  ";
	static final byte[] BLOCK_OPEN = ascii("      {");
	static final byte[] BLOCK_CLOSE = ascii("      }");
	static final byte[] BLOCK_CLOSE_MORE = ascii("      },");

	/**
	 * Header search stops once the reader passes this many bytes. A transactions line that starts
	 * later is rejected as a layout error.
	 */
	static final int HEADER_MAX = 65536;
	static final String LAYOUT = "unexpected file layout";

	static String header(File json) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(json, "r");
		try {
			return readHeader(new Lines(raf, 0)).text;
		} finally {
			FileUtil.close(raf);
		}
	}

	/** Returns the header object and the position of the first block's line. */
	static Header readHeader(Lines in) throws IOException {
		if (in.next() == false || in.is(ROOT_OPEN) == false || in.next() == false || in.is(DUMP_OPEN) == false) {
			throw new IOException(LAYOUT);
		}

		// from is the byte after the activeTxDump line, so the header is every line between it and
		// the transactions line.
		long from = in.pos;
		while (in.next()) {
			if (in.pos > HEADER_MAX) {
				break;
			}
			if (in.is(TX_OPEN) == false) {
				continue;
			}

			// The int cast holds because the loop breaks once the reader passes HEADER_MAX.
			String lines = utf8(read(in.raf, from, (int) (in.lineStart - from)), 0, (int) (in.lineStart - from));
			int end = lines.length();
			// Drops trailing whitespace and one trailing comma so the lines form a valid object
			// body: "    \"a\": 1,\n" becomes "    \"a\": 1".
			while (end > 0 && Character.isWhitespace(lines.charAt(end - 1))) {
				end--;
			}
			if (end > 0 && lines.charAt(end - 1) == ',') {
				end--;
			}

			// in.pos here is the byte after the transactions line's newline, where the first
			// block's line starts.
			return new Header("{\n" + lines.substring(0, end) + "\n}", in.pos);
		}

		throw new IOException(LAYOUT);
	}

	/**
	 * Reads up to max blocks, starting from pos when pos > 0 (a block cursor). pos <= 0 reads from the first
	 * block. Stop rules: max blocks reached, the next block would exceed softCap, or the transactions array ends.
	 */
	static Page blocks(File json, long pos, long partPos, int max, int softCap, int hardCap) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(json, "r");
		try {
			Page page = new Page(raf.length());
			long start;
			if (pos <= 0) {
				start = readHeader(new Lines(raf, 0)).firstBlock;
			} else {
				start = checkBlockStart(raf, pos, page.size);
			}
			if (partPos > 0) { // continuation part of one oversized block
				return part(raf, page, start, partPos, hardCap);
			}

			Lines in = new Lines(raf, start);
			long total = 0;
			for (;;) {
				boolean line = in.next();
				// An array end is accepted only before any block is read, that is, when the array
				// is empty. After a "}," line another block must follow.
				if (line && (in.is(TX_CLOSE) || in.is(TX_CLOSE_MORE)) && page.blocks.isEmpty()) { // no more blocks
					return page;
				}
				if (line == false || in.is(BLOCK_OPEN) == false) {
					throw new IOException(LAYOUT);
				}
				long blockStart = in.lineStart;

				// Checked only once the line is known to open a block, so next always holds a
				// block start that checkBlockStart accepts.
				if (page.blocks.size() >= max) { // page is full
					page.next = blockStart;
					return page;
				}

				boolean more = closeBlock(in);
				// Bytes from the block's open line through its closing brace, excluding any comma.
				// Example: blockStart 100 and a close line at 180 give 180 + 7 - 100 = 87.
				long n = in.lineStart + BLOCK_CLOSE.length - blockStart;
				// Only a block that starts the page is split into parts.
				if (page.blocks.isEmpty() && n > hardCap) { // an oversized block, served in parts
					return part(raf, page, blockStart, 0, hardCap);
				}
				// The first block is always taken, even past softCap, so a page holds at least one
				// block unless the array ends.
				if (page.blocks.isEmpty() == false && total + n > softCap) { // next block would pass softCap
					page.next = blockStart;
					return page;
				}
				page.blocks.add(utf8(read(raf, blockStart, (int) n), 0, (int) n));
				total += n;
				if (more == false) {
					return page;
				}
			}
		} finally {
			FileUtil.close(raf);
		}
	}

	/** One hardCap slice at offset within the block that starts at blockStart. */
	static Page part(RandomAccessFile raf, Page page, long blockStart, long offset, int hardCap) throws IOException {
		Lines in = new Lines(raf, blockStart);
		if (in.next() == false || in.is(BLOCK_OPEN) == false) {
			throw new IOException("invalid position " + blockStart);
		}
		boolean more = closeBlock(in);
		// blockEnd stops after the closing brace, before the comma or newline.
		long blockEnd = in.lineStart + BLOCK_CLOSE.length;
		long from = blockStart + offset;
		if (offset < 0 || from >= blockEnd) {
			throw new IOException("invalid part position " + offset);
		}

		int n = (int) Math.min(hardCap, blockEnd - from);
		byte[] b = read(raf, from, n);
		// A slice that starts on a UTF-8 continuation byte means offset is not a partNext value
		// from an earlier call.
		if ((b[0] & 0xC0) == 0x80) {
			throw new IOException("invalid part position " + offset);
		}
		// Only a slice that ends inside the block is trimmed. The last slice ends on the brace.
		int cut = from + n < blockEnd ? utf8Cut(b, n) : n; // keep a multi-byte char whole
		page.part = utf8(b, 0, cut);
		// partNext is relative to blockStart, like offset. -1 marks the block's last slice.
		page.partNext = from + cut < blockEnd ? offset + cut : -1;
		// Set on every part so the caller can move on to the next block after the last part.
		page.next = more ? in.pos : -1;
		return page;
	}

	/**
	 * Reads up to the block's close line: "}," returns true (another block follows), "}" returns false.
	 */
	static boolean closeBlock(Lines in) throws IOException {
		while (in.next()) {
			if (in.is(BLOCK_CLOSE_MORE)) {
				return true;
			}
			if (in.is(BLOCK_CLOSE)) {
				return false;
			}
			// These lines cannot appear inside a block, so reaching one means the close line is
			// missing.
			if (in.is(BLOCK_OPEN) || in.is(TX_OPEN) || in.is(TX_CLOSE) || in.is(TX_CLOSE_MORE)) {
				break;
			}
		}
		throw new IOException(LAYOUT);
	}

	/** SQL text plus bind values for one (no, step) row, or null if they do not exist. */
	static Param param(File json, int no, String step) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(json, "r");
		try {
			Lines in = new Lines(raf, readHeader(new Lines(raf, 0)).firstBlock);
			boolean active = "active".equals(step);
			// The trailing comma keeps step 1 from matching step 12. noLine uses the same rule for
			// no.
			String rowStep = "\"step\": " + step + ",";
			byte[] noLine = ascii("        \"no\": " + no + ",");
			byte[] key = ascii("      \"" + no + "\": ");
			Param p = new Param();
			// block is true only from the matching "no" line up to the next block's open line.
			// section turns true at sqlParams, and after that only key lines are tested.
			boolean block = false;
			boolean section = false;
			while (in.next()) {
				if (section == false) {
					if (in.is(PARAMS_OPEN)) {
						section = true;
					} else if (in.is(BLOCK_OPEN)) {
						block = false;
					} else if (in.is(noLine)) {
						block = true;
					} else if (block && p.text == null && (active ? in.startsWith(ACTIVE_SQL) : in.startsWith(ROW))) {
						String line = line(raf, in);
						if (active) {
							p.text = object(line).optString("text", null);
						} else if (line.indexOf(rowStep) >= 0) {
							String c = object(line).optString("content", "");
							int e = c.indexOf(ERROR_MARK); // "key=[]\n<ERROR>  message"
							p.text = e < 0 ? c : c.substring(0, e);
						}
					}
					continue;
				}
				if (in.startsWith(key)) {
					// don't fall back to another step and show the wrong value
					p.values = object(line(raf, in)).optJSONArray(step);
					return p.text != null && p.values != null ? p : null;
				}
			}
			return null;
		} finally {
			FileUtil.close(raf);
		}
	}

	static String line(RandomAccessFile raf, Lines in) throws IOException {
		int n = (int) (in.lineEnd - in.lineStart);
		return utf8(read(raf, in.lineStart, n), 0, n);
	}

	static JSONObject object(String line) {
		// Keeps the text from the first '{' through the last '}', dropping the key prefix and any
		// trailing comma.
		return new JSONObject(line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1));
	}

	/** Validates that pos starts a block line. */
	static long checkBlockStart(RandomAccessFile raf, long pos, long size) throws IOException {
		// Reads the byte before pos, the marker and the newline after it: 1 + 7 + 1 = 9 bytes.
		// Callers pass only pos > 0.
		int n = BLOCK_OPEN.length + 2;
		if (pos - 1 + n > size) {
			throw new IOException("invalid position " + pos);
		}
		byte[] b = read(raf, pos - 1, n);
		boolean ok = b[0] == '\n' && b[n - 1] == '\n';
		for (int i = 0; ok && i < BLOCK_OPEN.length; i++) {
			ok = b[i + 1] == BLOCK_OPEN[i];
		}
		if (ok == false) {
			throw new IOException("invalid position " + pos);
		}
		return pos;
	}

	/**
	 * One slice of the dump text file. pos < 0 reads the file's last length bytes.
	 * Returns an empty chunk as start == end == size when pos is at the end of the file.
	 */
	static Chunk chunk(File txt, long pos, int length) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(txt, "r");
		try {
			Chunk c = new Chunk();
			c.size = raf.length();
			// A start equal to size yields an empty chunk with start == end == size.
			long s = pos < 0 ? Math.max(0, c.size - length) : pos;
			if (s > c.size) {
				throw new IOException("invalid position " + pos);
			}

			long e = Math.min(c.size, s + length);
			byte[] b = read(raf, s, (int) (e - s));
			int from = 0;
			// At offset 0 there is no earlier byte, so only a later start can split a character.
			while (s > 0 && from < b.length && (b[from] & 0xC0) == 0x80) { // drop a leading continuation byte
				from++;
			}
			// Math.max keeps to >= from when the whole slice is continuation bytes. start and end
			// are byte offsets, so end can be passed back as the next pos.
			int to = Math.max(from, e < c.size ? utf8Cut(b, b.length) : b.length); // keep a trailing multi-byte char whole

			c.start = s + from;
			c.end = s + to;
			c.text = utf8(b, from, to - from);
			return c;
		} finally {
			FileUtil.close(raf);
		}
	}

	/** n when the first n bytes end with a complete character, else the index of the incomplete character's lead byte. */
	static int utf8Cut(byte[] b, int n) {
		if (n == 0) {
			return 0;
		}
		// Steps back over at most 3 continuation bytes to reach the lead byte. Example: n = 10
		// ending in E3 81 puts the lead at 8, and 8 + 3 > 10, so 8 is returned.
		int i = n - 1;
		int back = 0;
		while (i > 0 && back < 3 && (b[i] & 0xC0) == 0x80) {
			i--;
			back++;
		}
		int lead = b[i] & 0xFF;
		int need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
		return i + need <= n ? n : i;
	}

	static byte[] read(RandomAccessFile raf, long pos, int n) throws IOException {
		byte[] b = new byte[n];
		raf.seek(pos);
		raf.readFully(b);
		return b;
	}

	static String utf8(byte[] b, int off, int len) throws UnsupportedEncodingException {
		return new String(b, off, len, "UTF-8");
	}

	static byte[] ascii(String s) {
		try {
			return s.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/** Reads the file line by line through a buffer, keeping the first bytes of each line for marker checks. */
	static class Lines {
		final RandomAccessFile raf;
		final byte[] buf = new byte[8192];
		final byte[] head = new byte[32]; // for the line markers
		long bufPos;
		int len;
		int i;
		int headLen;
		long lineStart;
		long lineEnd;
		long pos;

		Lines(RandomAccessFile raf, long start) {
			this.raf = raf;
			this.bufPos = start;
			this.pos = start;
		}

		/**
		 * Returns false only at end of file with no bytes left. A last line without a newline
		 * still counts, and lineEnd excludes the newline.
		 */
		boolean next() throws IOException {
			lineStart = pos;
			headLen = 0;
			boolean any = false;
			for (;;) {
				if (i >= len && fill() == false) {
					lineEnd = pos;
					return any;
				}
				byte b = buf[i++];
				pos++;
				if (b == '\n') {
					lineEnd = pos - 1;
					return true;
				}
				any = true;
				// Only the first 32 bytes are kept, so every marker passed to is or startsWith
				// must fit in head.
				if (headLen < head.length) {
					head[headLen++] = b;
				}
			}
		}

		boolean startsWith(byte[] prefix) {
			if ((lineEnd - lineStart) < prefix.length || prefix.length > head.length) {
				return false;
			}
			for (int i = 0; i < prefix.length; i++) {
				if (head[i] != prefix[i]) {
					return false;
				}
			}
			return true;
		}

		boolean is(byte[] line) {
			if ((lineEnd - lineStart) != line.length) {
				return false;
			}
			for (int i = 0; i < line.length; i++) {
				if (head[i] != line[i]) {
					return false;
				}
			}
			return true;
		}

		private boolean fill() throws IOException {
			// bufPos moves past the bytes already consumed. len is 0 before the first fill, so
			// reading begins at the start position.
			bufPos += len;
			raf.seek(bufPos);
			int n = raf.read(buf, 0, buf.length);
			len = n < 0 ? 0 : n;
			i = 0;
			return len > 0;
		}
	}

	static class Header {
		final String text;
		final long firstBlock;

		Header(String text, long firstBlock) {
			this.text = text;
			this.firstBlock = firstBlock;
		}
	}

	static class Page {
		final long size;
		final List<String> blocks = new ArrayList<String>();
		String part;
		long partNext = -1;
		long next = -1;

		Page(long size) {
			this.size = size;
		}
	}

	static class Param {
		String text;
		JSONArray values;
	}

	static class Chunk {
		long start;
		long end;
		long size;
		String text;
	}
}
