/*
 * Feeds Tomcat's DataSource MBeans to JmxPool.read, matching all of them by wildcard and taking
 * maxTotal, else maxActive, as the max.
 */
package valvadex.agent.counter.task.pools.other;

import valvadex.util.IntIntMap;

/** The data sources Tomcat declares as resources, read from its Catalina:type=DataSource MBeans. */
public class TomcatDataSource {
	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		JmxPool.read("TomcatDataSource", "Catalina:type=DataSource,*", "numActive", "numIdle", "maxTotal,maxActive",
				db_num_active, db_num_idle);
	}
}
