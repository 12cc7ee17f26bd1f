/*
 * Reads DBCP-style pools named by getUrl; the max tries getMaxTotal first, then getMaxActive.
 */
package valvadex.agent.counter.task.pools;

/** BasicDataSource of DBCP 1 and 2 and of Tomcat's copies, named by URL. */
public class BasicDataSourcePool extends PoolObjectReflect {
	public static String className = "BasicDataSourcePool";

	public BasicDataSourcePool() {
		super(className, "getUrl", "getNumActive", "getNumIdle", "getMaxTotal,getMaxActive");
	}
}
