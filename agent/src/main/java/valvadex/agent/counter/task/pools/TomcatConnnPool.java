package valvadex.agent.counter.task.pools;

/** org.apache.tomcat.jdbc.pool.ConnectionPool. */
public class TomcatConnnPool extends PoolObjectReflect {
	public static String className = "TomcatConnnPool";

	public TomcatConnnPool() {
		super(className, "getName", "getActive", "getIdle", "getPoolProperties.getMaxActive");
	}
}
