/*
 * Holds long[] rows keyed by two ints, at most MAX_ROWS per period. fill swaps in a fresh map and
 * turns the old rows into one list per column.
 */
package valvadex.agent.stat;

import java.util.HashMap;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * Rows of counts keyed by two ints, kept until the next counter pack. Callers update rows holding its lock.
 */
class StatTable {
	static final int MAX_ROWS = 1000;

	private final String name;
	private final String[] columns;
	private HashMap<Long, long[]> rows = new HashMap<Long, long[]>();

	StatTable(String name, String... columns) {
		this.name = name;
		this.columns = columns;
	}

	/** The row of (a, b), new with its first columns a, b, c; null when the table is full. */
	long[] row(int a, int b, int c) {
		// b is masked so that its sign bits stay out of the high half: a=1, b=-1 gives
		// 0x1FFFFFFFF, where without the mask the key would be -1.
		Long key = ((long) a << 32) | (b & 0xffffffffL);
		long[] r = rows.get(key);
		// Once the table is full, new keys get null and their updates are dropped until fill
		// starts over; rows already present keep counting.
		if (r == null && rows.size() < MAX_ROWS) {
			r = new long[columns.length];
			r[0] = a;
			r[1] = b;
			r[2] = c;
			rows.put(key, r);
		}
		return r;
	}

	/** Puts the rows into a counter pack's data, a list per column under the table's name, and starts over. */
	void fill(MapValue data) {
		HashMap<Long, long[]> done;
		// This is the same lock the callers hold while updating, so no update reaches the old map
		// after it has been taken.
		synchronized (this) {
			done = rows;
			rows = new HashMap<Long, long[]>();
		}
		if (done.isEmpty()) {
			return;
		}
		MapValue m = new MapValue();
		for (int i = 0; i < columns.length; i++) {
			ListValue l = m.newList(columns[i]);
			for (long[] r : done.values()) {
				l.add(r[i]);
			}
		}
		data.put(name, m);
	}
}
