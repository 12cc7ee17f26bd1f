/*
 * Reads JEUS pools, trying both spellings of each method in turn, for example getConnectionPoolId
 * before getConnectionPoolID.
 */
package valvadex.agent.counter.task.pools;

/** jeus.jdbc.connectionpool.ConnectionPoolImpl. */
public class JeusConnPool extends PoolObjectReflect {
	public static String className = "JeusConnPool";

	public JeusConnPool() {
		super(className, "getConnectionPoolId,getConnectionPoolID", "getActiveConnectionCount,getNumberOfActiveConnections",
				"getIdleConnectionCount,getNumberOfIdleConnections", "getMaxPoolSize");
	}
}
