/*
 * Holds only the ConPool key string for Jedis pools.
 */
package valvadex.agent.counter.task.pools;

/**
 * The ConPool key of redis.clients.jedis.JedisPool. No reader is registered for it, so
 * UserDefinedDbPool counts it by its getNumActive and getNumIdle.
 */
public class RedisJedisPool {
	public static String className = "RedisJedisPool";
}
