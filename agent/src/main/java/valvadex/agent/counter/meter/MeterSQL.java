/*
 * One shared accumulator of SQL and fetch totals. add and addFetch are called per statement, and
 * fill reads then zeroes everything in one synchronized step, so no count can fall between the
 * read and the reset.
 */
package valvadex.agent.counter.meter;

import valvadex.lang.value.MapValue;

/**
 * SQL totals of the whole agent since the last counter pack.
 */
public class MeterSQL {
	private static final MeterSQL instance = new MeterSQL();

	public static MeterSQL getInstance() {
		return instance;
	}

	private int count, error, fetch;
	private long time, fetchTime;

	public synchronized void add(int dbc, int elapsed, boolean err) {
		count++;
		time += elapsed;
		if (err) {
			error++;
		}
	}

	/**
	 * Fetch counts rows, not calls: two fetches of 10 and 5 rows add 15.
	 */
	public synchronized void addFetch(int dbc, int rows, int elapsed) {
		fetch += rows;
		fetchTime += elapsed;
	}

	/** Puts the totals into a counter pack's data and starts over. */
	public synchronized void fill(MapValue data) {
		data.put("sql_count", count);
		data.put("sql_error", error);
		data.put("sql_time", time);
		data.put("sql_fetch", fetch);
		data.put("sql_fetch_time", fetchTime);
		count = error = fetch = 0;
		time = fetchTime = 0;
	}
}
