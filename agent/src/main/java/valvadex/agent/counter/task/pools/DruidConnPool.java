/*
 * Reads Druid pools by name, with getActiveCount as active and getPoolingCount as idle.
 */
package valvadex.agent.counter.task.pools;

/** com.alibaba.druid.pool.DruidDataSource; its pooling count is the idle connections. */
public class DruidConnPool extends PoolObjectReflect {
	public static String className = "DruidConnPool";

	public DruidConnPool() {
		super(className, "getName", "getActiveCount", "getPoolingCount", "getMaxActive");
	}
}
