/*
 * Keeps one entry per text type and hash in a shared, size-bounded map, and forwards a text on its
 * first add to both the dump text cache and the pack sender; later adds of the same pair stop at
 * the map. Each type has one shared instance, and add keys its entry by that instance's type, so
 * the same hash under two types is two texts. all() copies the kept packs in insertion order so
 * they can be sent again.
 */
package valvadex.agent.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.dump.DumpTextCache;
import valvadex.lang.pack.TextPack;

/**
 * Steps and packs carry hashes of their texts; each text goes to the collector once, the first time it is added.
 */
public class DataTextAgent {
	public static final byte TYPE_SERVICE = 1;
	public static final byte TYPE_SQL = 2;
	public static final byte TYPE_DBC = 3;
	public static final byte TYPE_URL = 4;
	public static final byte TYPE_ERROR = 5;
	public static final byte TYPE_METHOD = 6;
	public static final byte TYPE_HOST = 10;
	public static final byte TYPE_MESSAGE = 11;

	/** texts kept to be sent again on a new collector link */
	private static final int MAX = 20000;
	/**
	 * Insertion-ordered: once a put makes the map hold 20001 entries, the oldest is dropped, so a
	 * text evicted here is sent and cached again on its next add.
	 */
	private static final Map<Long, TextPack> texts = new LinkedHashMap<Long, TextPack>() {
		protected boolean removeEldestEntry(Map.Entry<Long, TextPack> e) {
			return size() > MAX;
		}
	};

	public static final DataTextAgent SERVICE = new DataTextAgent(TYPE_SERVICE);
	public static final DataTextAgent SQL = new DataTextAgent(TYPE_SQL);
	public static final DataTextAgent DBC = new DataTextAgent(TYPE_DBC);
	public static final DataTextAgent URL = new DataTextAgent(TYPE_URL);
	public static final DataTextAgent ERROR = new DataTextAgent(TYPE_ERROR);
	public static final DataTextAgent METHOD = new DataTextAgent(TYPE_METHOD);
	public static final DataTextAgent HOST = new DataTextAgent(TYPE_HOST);
	public static final DataTextAgent MESSAGE = new DataTextAgent(TYPE_MESSAGE);

	private final byte type;

	private DataTextAgent(byte type) {
		this.type = type;
	}

	public void add(int hash, String text) {
		if (text == null) {
			return;
		}
		// The type goes in the high 32 bits and the hash, taken as unsigned, in the low 32: type 2
		// with hash -1 gives 0x2FFFFFFFF, so a negative hash does not spill into the type bits.
		Long key = Long.valueOf(((long) type << 32) | (hash & 0xffffffffL));
		TextPack p;
		// The check and the put happen under one lock, so two threads adding the same text at once
		// send it only once.
		synchronized (texts) {
			if (texts.containsKey(key)) {
				return;
			}
			p = new TextPack();
			p.xtype = type;
			p.hash = hash;
			p.text = text;
			texts.put(key, p);
		}
		// text hooks
		DumpTextCache.put(type, hash, text);
		// The cache and the sender run outside the lock, with a pack that was built inside it and
		// is not changed after the put.
		DataPackSender.send(p);
	}

	public static void dbc(int hash, String text) {
		DBC.add(hash, text);
	}

	/** Every kept text, for a new collector link. */
	static List<TextPack> all() {
		synchronized (texts) {
			// The list is a copy, so the caller can walk it without the lock while adds go on.
			return new ArrayList<TextPack>(texts.values());
		}
	}
}
