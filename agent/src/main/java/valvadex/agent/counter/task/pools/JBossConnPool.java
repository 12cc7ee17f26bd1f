/*
 * Reads IronJacamar pool statistics by their in-use and idle counts and the maxPoolSize member,
 * with no name path given.
 */
package valvadex.agent.counter.task.pools;

/** IronJacamar's PoolStatisticsImpl, which knows no pool name. */
public class JBossConnPool extends PoolObjectReflect {
	public static String className = "JBossConnPool";

	public JBossConnPool() {
		super(className, null, "getInUseCount", "getIdleCount", "maxPoolSize");
	}
}
