/*
 * Feeds WebLogic runtime MBeans to JmxPool.read, with active from ActiveConnectionsCurrentCount,
 * idle from NumAvailable, and no max attribute.
 */
package valvadex.agent.counter.task.pools.other;

import valvadex.util.IntIntMap;

/** WebLogic 10 data sources, read from their JDBCDataSourceRuntime MBeans, which give no max. */
public class WebLogicDS10 {
	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		JmxPool.read("WebLogicDS10", "com.bea:Type=JDBCDataSourceRuntime,*", "ActiveConnectionsCurrentCount",
				"NumAvailable", null, db_num_active, db_num_idle);
	}
}
