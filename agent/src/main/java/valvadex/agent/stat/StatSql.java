/*
 * A shared instance sums executions, errors and time, plus fetched rows and fetch time, for each
 * (service, SQL hash) pair. It keeps them in a StatTable that fill empties.
 */
package valvadex.agent.stat;

import valvadex.lang.value.MapValue;

/**
 * SQL statistics by service and SQL text since the last counter pack.
 */
public class StatSql {
	private static final StatSql instance = new StatSql();

	public static StatSql getInstance() {
		return instance;
	}

	private final StatTable table = new StatTable("sql_stat", "service", "sql", "dbc", "count", "error", "time",
			"fetch", "fetch_time");

	public void addSqlTime(int service, long txid, int dbc, int sql, int elapsed, boolean error) {
		synchronized (table) {
			// The dbc is stored only when the row is created; later calls with another dbc add to
			// the same row.
			long[] r = table.row(service, sql, dbc);
			if (r != null) {
				r[3]++;
				r[4] += error ? 1 : 0;
				r[5] += elapsed;
			}
		}
	}

	public void addFetch(int service, int dbc, int sql, int fetch, int elapsed) {
		synchronized (table) {
			long[] r = table.row(service, sql, dbc);
			// A fetch for a pair not executed in this period creates its row with a count of zero.
			if (r != null) {
				r[6] += fetch;
				r[7] += elapsed;
			}
		}
	}

	public void fill(MapValue data) {
		table.fill(data);
	}
}
