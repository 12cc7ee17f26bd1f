/*
 * Reads tomcat-jdbc pools by name, with the max taken from the pool's properties object.
 */
package valvadex.agent.counter.task.pools;

/** org.apache.tomcat.jdbc.pool.ConnectionPool. */
public class TomcatConnPool extends PoolObjectReflect {
	public static String className = "TomcatConnPool";

	public TomcatConnPool() {
		super(className, "getName", "getActive", "getIdle", "getPoolProperties.getMaxActive");
	}
}
