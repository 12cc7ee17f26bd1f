/*
 * One shared reader tries common method names for each value, and can serve any key through the
 * static process.
 */
package valvadex.agent.counter.task.pools;

import valvadex.util.IntIntMap;

/**
 * Pools under a ConPool key with no reader of its own (custom_pool_classes, the Jedis pool), read by
 * the usual names of pool methods.
 */
public class UserDefinedDbPool extends PoolObjectReflect {
	private static UserDefinedDbPool reader = new UserDefinedDbPool("UserDefinedDbPool");

	UserDefinedDbPool(String id) {
		super(id, "getName,getPoolName,getUniqueResourceName,getUrl,getJdbcUrl",
				"getNumActive,getActiveConnections,getActiveCount,getActive",
				"getNumIdle,getIdleConnections,getIdleCount,getIdle", "getMaxTotal,getMaxActive,getMaximumPoolSize,getMaxPoolSize");
	}

	public static void process(String key, IntIntMap db_num_active, IntIntMap db_num_idle) {
		// The key passed in is the ConPool key to read. It is also the classId used for logs, the
		// fallback name and the detail, not the reader's own id.
		reader.collect(key, db_num_active, db_num_idle);
	}
}
