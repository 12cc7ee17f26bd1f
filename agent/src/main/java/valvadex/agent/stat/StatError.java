/*
 * A single shared instance counts errors in a StatTable keyed by the hash of the error text and by
 * service. addError registers the texts and bumps the row, and fill hands the rows to a counter
 * pack and empties the table.
 */
package valvadex.agent.stat;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

/**
 * Errors by text and service since the last counter pack, with the last SQL and transaction of each.
 */
public class StatError {
	private static final StatError instance = new StatError();

	public static StatError getInstance() {
		return instance;
	}

	private final StatTable table = new StatTable("error_stat", "error", "service", "sql", "txid", "count");

	/**
	 * Registers the error's text ("class: message") and counts it; returns the hashes of the class name
	 * (high half) and of the message (low half, the class name again without a message), each registered.
	 */
	public long addError(ErrorArg arg) {
		// A null exception is named "error", so an ErrorArg that carries only a message still
		// counts.
		String name = arg.exception == null ? "error" : arg.exception.getClass().getName();
		String text = arg.message == null ? name : name + ": " + arg.message;
		int hash = HashUtil.hash(text);
		DataTextAgent.ERROR.add(hash, text);
		String msg = arg.message == null ? name : arg.message;
		int high = HashUtil.hash(name), low = HashUtil.hash(msg);
		DataTextAgent.ERROR.add(high, name);
		DataTextAgent.ERROR.add(low, msg);
		synchronized (table) {
			// The key is (text hash, service). The SQL only seeds column 2 when the row is
			// created; after that, each call overwrites the SQL and the txid, so a row shows the
			// latest ones.
			long[] r = table.row(hash, arg.service, arg.sql);
			if (r != null) {
				r[2] = arg.sql;
				r[3] = arg.txid;
				r[4]++;
			}
		}
		// low is masked so that a negative message hash cannot set bits in the high half.
		return (long) high << 32 | low & 0xffffffffL;
	}

	public void fill(MapValue data) {
		table.fill(data);
	}
}
