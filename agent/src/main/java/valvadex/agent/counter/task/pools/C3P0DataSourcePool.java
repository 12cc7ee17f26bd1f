/*
 * Reads C3P0 pools by their default-user busy and idle counts, named by getJdbcUrl.
 */
package valvadex.agent.counter.task.pools;

/** com.mchange.v2.c3p0.ComboPooledDataSource, named by JDBC URL. */
public class C3P0DataSourcePool extends PoolObjectReflect {
	public static String className = "C3P0DataSourcePool";

	public C3P0DataSourcePool() {
		super(className, "getJdbcUrl", "getNumBusyConnectionsDefaultUser", "getNumIdleConnectionsDefaultUser",
				"getMaxPoolSize");
	}

	/** The counting methods would start a pool not yet used, so such a data source reads 0. */
	protected int[] read(Object pool) {
		// A null poolManager field gives 0 active and 0 idle with only the max read, for example
		// {0, 0, 15}.
		if (get(pool, "poolManager") == null)
			return new int[] { 0, 0, getIntNoException(pool, max) };
		return super.read(pool);
	}
}
