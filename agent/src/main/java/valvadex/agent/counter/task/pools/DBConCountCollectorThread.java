/*
 * Runs a daemon thread that samples connection pool counts after each sleep of at least 5 seconds.
 * Each pass builds new active and idle maps keyed by pool hash. These maps are filled from the
 * enabled JMX, Tomcat and WebLogic sources, and then from each class id in ConPool, through the
 * matching registered IConnPoolObject or otherwise UserDefinedDbPool. With v2 tag counts on, the
 * DB and JMS fold packs are sent after all sources have run. Only then are the finished maps
 * assigned to the public fields.
 */
package valvadex.agent.counter.task.pools;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.JavaXDBConPoolFold;
import valvadex.agent.control.ds.JavaXJmsConPoolFold;
import valvadex.agent.counter.task.pools.other.JmxPool;
import valvadex.agent.counter.task.pools.other.TomcatDataSource;
import valvadex.agent.counter.task.pools.other.WebLogicDS10;
import valvadex.agent.trace.ConPool;
import valvadex.util.IntIntMap;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class DBConCountCollectorThread extends Thread {

	private static DBConCountCollectorThread instance = null;

	/**
	 * Synchronization ensures that only one collector thread is created and started.
	 */
	public static final synchronized DBConCountCollectorThread getInstance() {
		if (instance == null) {
			instance = new DBConCountCollectorThread();
			instance.setName("ValvaDex-DBConCountCollector");
			instance.setDaemon(true);
			instance.start();
		}
		return (instance);
	}

	public IntIntMap db_num_active = new IntIntMap(7, 1.0f);
	public IntIntMap db_num_idle = new IntIntMap(7, 1.0f);
	/**
	 * Parsers are keyed by their id(), which must match the class id under which ConPool tracks
	 * its objects.
	 */
	public StringKeyLinkedMap<IConnPoolObject> parser = new StringKeyLinkedMap<IConnPoolObject>();

	public DBConCountCollectorThread() {
		add(new BasicDataSourcePool());
		add(new C3P0DataSourcePool());
		add(new HikariConnPool());
		add(new HybrisDataSourcePool());
		add(new JBossConnPool());
		add(new JBossDataSourcePool());
		add(new JeusConnPool());
		add(new TomcatConnPool());
		add(new WebLogicConnPool());
		add(new DruidConnPool());
		add(new AtomikosDataSourcePool());
		add(new AtomikosJmsPool());
		add(new MyDataSource());
	}

	private void add(IConnPoolObject p) {
		// A parser whose id is already registered replaces the earlier one.
		parser.put(p.id(), p);
	}

	public void run() {
		while (true) {
			// The interval has a floor of 5000 ms even if it is configured lower.
			ThreadUtil.sleep(Math.max(ConfPool.counter_pool_interval, 5000));
			try {
				process();
			} catch (Throwable t) {
				// The throwable is caught inside the loop, so one failed pass does not end the
				// thread.
				Logger.println("Valvadex-DBC", 10, t);
			}
		}
	}

	Configure conf = Configure.getInstance();

	private void process() {
		if (ConfPool.counter_pool_enabled == false) {
			// When collection is disabled, the public maps become null, so readers must handle
			// null.
			this.db_num_active = null;
			this.db_num_idle = null;
			return;
		}
		// Each pass fills new maps, so readers keep seeing the previous complete set until the
		// assignment at the end.
		IntIntMap num_act = new IntIntMap(11, 1.0f);
		IntIntMap num_idle = new IntIntMap(11, 1.0f);

		if (ConfPool.jmx_pool_enabled) {
			JmxPool.process(num_act, num_idle);
		}

		if (ConfPool.tomcat_ds_enabled) {
			TomcatDataSource.process(num_act, num_idle);
		}

		if (ConfPool.weblogic_ds_enabled) {
			WebLogicDS10.process(num_act, num_idle);
		}

		StringEnumer en = ConPool.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			IConnPoolObject cp = parser.get(key);
			if (cp != null) {
				cp.process(num_act, num_idle);
			} else {
				// A class id with no registered parser is handled by UserDefinedDbPool.
				UserDefinedDbPool.process(key, num_act, num_idle);
			}
		}

		if (conf.tagcount_subset_v2_enabled) {
			// The packs are sent after every parser has run, so they hold this pass's rows, and
			// the reset makes the next pass start new packs.
			JavaXDBConPoolFold.sendAndReset();
			JavaXJmsConPoolFold.sendAndReset();
		}
		this.db_num_active = num_act;
		this.db_num_idle = num_idle;
	}

}
