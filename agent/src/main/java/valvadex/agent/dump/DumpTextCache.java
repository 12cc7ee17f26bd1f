/*
 * Holds the texts that the dump writers look up by step hash, keyed by text type and hash, with a
 * count per type and a running byte estimate. put adds or replaces a text, then evicts the least
 * recently used entries until the estimate is within the configured limit. get is an access too
 * and refreshes an entry's place. Every method synchronizes on the class, since even get changes
 * the access order.
 */
package valvadex.agent.dump;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.data.DataTextAgent;

/**
 * The texts behind the hashes of steps (as DataTextAgent registers them), so that a dump can show them. The least
 * recently used go once they pass active_tx_dump_text_cache_mb.
 */
public class DumpTextCache {

	/** The text types a dump shows, by TextPack.xtype. */
	static final String[] NAMES = new String[12];
	static {
		NAMES[DataTextAgent.TYPE_SQL] = "sql";
		NAMES[DataTextAgent.TYPE_DBC] = "dbc";
		NAMES[DataTextAgent.TYPE_URL] = "url";
		NAMES[DataTextAgent.TYPE_ERROR] = "error";
		NAMES[DataTextAgent.TYPE_METHOD] = "method";
		NAMES[DataTextAgent.TYPE_HOST] = "host";
		NAMES[DataTextAgent.TYPE_MESSAGE] = "message";
	}

	/**
	 * Access order (true) makes iteration start at the entry least recently put or read, which is
	 * the one the eviction loop removes first.
	 */
	private static final LinkedHashMap<Long, String> texts = new LinkedHashMap<Long, String>(1024, 0.75f, true);
	private static final int[] counts = new int[NAMES.length];
	private static long bytes;

	public static synchronized void put(byte type, int hash, String text) {
		// Types without a name, such as TYPE_SERVICE and 0, are never kept.
		if (type < 0 || type >= NAMES.length || NAMES[type] == null || text == null) {
			return;
		}
		String old = texts.put(key(type, hash), text);
		if (old == null) {
			// Replacing a text keeps the count; only a new key raises it.
			counts[type]++;
		}
		bytes += size(text) - (old == null ? 0 : size(old));
		// With 8 MB the limit is 8388608 bytes; a limit of 0 empties the cache on every put,
		// including the text just added.
		long max = ConfActiveTxDump.active_tx_dump_text_cache_mb * 1024 * 1024;
		Iterator<Map.Entry<Long, String>> it = texts.entrySet().iterator();
		// The entry just put is last in the order, so it goes only after every older entry has
		// gone.
		while (bytes > max && it.hasNext()) {
			Map.Entry<Long, String> e = it.next();
			bytes -= size(e.getValue());
			// The type is taken back from the key's high 32 bits.
			counts[(int) (e.getKey().longValue() >>> 32)]--;
			it.remove();
		}
	}

	static synchronized String get(byte type, int hash) {
		return texts.get(key(type, hash));
	}

	/** e.g. "sql=12 dbc=1 ... 3KB/8MB" */
	static synchronized String sizes() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i] != null) {
				sb.append(NAMES[i]).append('=').append(counts[i]).append(' ');
			}
		}
		return sb.append(bytes / 1024).append("KB/").append(ConfActiveTxDump.active_tx_dump_text_cache_mb).append("MB").toString();
	}

	private static Long key(byte type, int hash) {
		return Long.valueOf(((long) type << 32) | (hash & 0xffffffffL));
	}

	/** Rough heap size of a kept text: its chars and the entry around it. */
	private static long size(String text) {
		// A text of 100 characters counts as 264 bytes.
		return 2L * text.length() + 64;
	}
}
