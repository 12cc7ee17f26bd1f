/*
 * Reads IronJacamar data sources by JNDI name. Counts come through getPoolStatistics or, when that
 * gives nothing, through getPool.getStatistics.
 */
package valvadex.agent.counter.task.pools;

/** IronJacamar's management DataSource, named by JNDI name. */
public class JBossDataSourcePool extends PoolObjectReflect {
	public static String className = "JBossDataSourcePool";

	public JBossDataSourcePool() {
		super(className, "getJndiName", "getPoolStatistics.getInUseCount,getPool.getStatistics.getInUseCount",
				"getPoolStatistics.getIdleCount,getPool.getStatistics.getIdleCount", "getPoolConfiguration.getMaxSize");
	}
}
