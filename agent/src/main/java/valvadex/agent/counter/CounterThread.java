/*
 * A single daemon thread, started lazily by getInstance, that builds a CounterPack1 every INTERVAL
 * milliseconds. The pack takes values from the meters, the stats and the pool counts, is handed to
 * the active-transaction dump, and is then queued to DataPackSender.
 */
package valvadex.agent.counter;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.counter.task.pools.PoolObjectReflect;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.dump.ActiveTxDump;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.ThreadUtil;

/**
 * Every 5 seconds a CounterPack1 with what the agent counts goes to the collector.
 */
public class CounterThread extends Thread {
	public static final long INTERVAL = 5000;
	private static CounterThread instance;

	/**
	 * Synchronized so that concurrent first calls start exactly one thread.
	 */
	public static synchronized CounterThread getInstance() {
		if (instance == null) {
			instance = new CounterThread();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	public void run() {
		while (true) {
			// Sleeping first means the first pack goes out one interval after start.
			ThreadUtil.sleep(INTERVAL);
			try {
				CounterPack1 p = new CounterPack1();
				p.time = System.currentTimeMillis();
				p.data.put("active_tx", TraceContextManager.size());
				// MeterSQL.fill zeroes its totals, so its values cover only the time since the
				// previous pack.
				MeterSQL.getInstance().fill(p.data);
				StatSql.getInstance().fill(p.data);
				StatError.getInstance().fill(p.data);
				PoolObjectReflect.putCounts(p.data);
				// counter hooks
				ActiveTxDump.lastPack = p;
				if (ConfActiveTxDump.active_tx_dump_enabled) {
					ActiveTxDump.trigger("interval", p.time);
				}
				DataPackSender.send(p);
			} catch (Throwable t) {
				Logger.println("CounterThread", 60, t);
			}
		}
	}
}
