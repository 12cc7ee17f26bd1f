/*
 * Reads Hikari pools by the poolName member; the max comes through the config member's
 * getMaximumPoolSize.
 */
package valvadex.agent.counter.task.pools;

/** com.zaxxer.hikari.pool.HikariPool, keyed "HikariPool" as ConnectionPoolASM puts it. */
public class HikariConnPool extends PoolObjectReflect {
	public static String className = "HikariPool";

	public HikariConnPool() {
		super(className, "poolName", "getActiveConnections", "getIdleConnections", "config.getMaximumPoolSize");
	}
}
