/*
 * Reads WebLogic pools, counting reserved connections as active and available ones as idle.
 */
package valvadex.agent.counter.task.pools;

/** weblogic.jdbc.common.internal.ConnectionPool, keyed by classNameId as ConnectionPoolASM puts it. */
public class WebLogicConnPool extends PoolObjectReflect {
	public static String classNameId = "WebLogicConnPool";

	public WebLogicConnPool() {
		super(classNameId, "getName", "getNumReserved", "getNumAvailable", "getMaxCapacity");
	}
}
