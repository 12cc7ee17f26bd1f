/*
 * Reads the Hybris data source, whose physical-open count also includes connections in use.
 */
package valvadex.agent.counter.task.pools;

/** de.hybris.platform.jdbcwrapper.DataSourceImpl; open connections not in use are idle. */
public class HybrisDataSourcePool extends PoolObjectReflect {
	public static String className = "HybrisDataSourcePool";

	public HybrisDataSourcePool() {
		super(className, "getID", "getNumInUse", "getNumPhysicalOpen", "getMaxAllowedPhysicalOpen");
	}

	protected int[] read(Object pool) {
		int v[] = super.read(pool);
		// Idle is open minus in use, floored at 0, so 10 open with 4 in use gives 6. If either
		// value is unknown, both stay as read.
		if (v[ACT] >= 0 && v[IDLE] >= 0)
			v[IDLE] = Math.max(0, v[IDLE] - v[ACT]);
		return v;
	}
}
