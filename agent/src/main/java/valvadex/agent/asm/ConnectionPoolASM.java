/*
 * Builds, once per instance, a map from connection-pool class names to report keys, driven by
 * configuration switches, then uses it in two ways. reserved hands every mapped class to the
 * ReservedSet, and transform wraps a matching class's visitor in a ConnectionPoolCV that carries
 * that class's key. The switches are read only in the constructor, so later changes to them do not
 * alter an existing instance's map. Custom classes are added after the defaults, so a custom entry
 * for the same class replaces the default key.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.counter.task.pools.AtomikosDataSourcePool;
import valvadex.agent.counter.task.pools.AtomikosJmsPool;
import valvadex.agent.counter.task.pools.BasicDataSourcePool;
import valvadex.agent.counter.task.pools.C3P0DataSourcePool;
import valvadex.agent.counter.task.pools.DruidConnPool;
import valvadex.agent.counter.task.pools.HybrisDataSourcePool;
import valvadex.agent.counter.task.pools.JBossConnPool;
import valvadex.agent.counter.task.pools.JBossDataSourcePool;
import valvadex.agent.counter.task.pools.JeusConnPool;
import valvadex.agent.counter.task.pools.MyDataSource;
import valvadex.agent.counter.task.pools.RedisJedisPool;
import valvadex.agent.counter.task.pools.TomcatConnPool;
import valvadex.agent.counter.task.pools.WebLogicConnPool;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Picks pool classes by JVM internal name (slash-separated). The value is the key handed to
 * ConnectionPoolCV.
 */
public class ConnectionPoolASM extends IASM implements Opcodes {
	/**
	 * Several class names may share one key, so the values are not unique.
	 */
	public Map<String, String> target = new HashMap<String, String>();

	/**
	 * Every target class, default or custom, is reserved.
	 */
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target.keySet());
	}

	public ConnectionPoolASM() {
		target.clear();

		// Custom pool classes are added whether or not this master switch is on. Each default
		// family also has its own switch.
		if (ConfHook.hook_default_pool_enabled) {
			setDefaultPoolClass();
		}

		// 用户自定义的数据库连接池数据类
		target.putAll(HookingSet.getClassAndKey(ConfHook.custom_pool_classes));
	}

	/**
	 * Apart from the per-pool switches, the MyDataSource entry at the end is added whenever
	 * defaults are enabled at all.
	 */
	private void setDefaultPoolClass() {

		if (ConfHook.hook_hikari_pool_enabled) {
			// Hikari uses a literal key rather than a className constant.
			target.put("com/zaxxer/hikari/pool/HikariPool", "HikariPool");
		}

		if (ConfHook.hook_dbcp_pool_enabled) {
			// DBCP 1 and 2 and Tomcat's repackaged copies all report under the same key.
			target.put("org/apache/commons/dbcp/BasicDataSource", BasicDataSourcePool.className);
			target.put("org/apache/commons/dbcp2/BasicDataSource", BasicDataSourcePool.className);

			target.put("org/apache/tomcat/dbcp/dbcp/BasicDataSource", BasicDataSourcePool.className);
			target.put("org/apache/tomcat/dbcp/dbcp2/BasicDataSource", BasicDataSourcePool.className);
		}

		if (ConfHook.hook_tomcat_pool_enabled) {
			target.put("org/apache/tomcat/jdbc/pool/ConnectionPool", TomcatConnPool.className);
		}

		if (ConfHook.hook_weblogic_pool_enabled) {
			// WebLogic uses classNameId, not className.
			target.put("weblogic/jdbc/common/internal/ConnectionPool", WebLogicConnPool.classNameId);
		}

		if (ConfHook.hook_jeus_pool_enabled) {
			target.put("jeus/jdbc/connectionpool/ConnectionPoolImpl", JeusConnPool.className);
		}

		if (ConfHook.hook_jboss_pool_enabled) {
			target.put("org/jboss/jca/core/connectionmanager/pool/PoolStatisticsImpl", JBossConnPool.className);
		}

		if (ConfHook.hook_jboss_datasource_pool_enabled) {
			target.put("org/jboss/jca/core/api/management/DataSource", JBossDataSourcePool.className);
		}

		if (ConfHook.hook_jedis_pool_enabled) {
			target.put("redis/clients/jedis/JedisPool", RedisJedisPool.className);
		}

		if (ConfHook.hook_hybris_pool_enabled) {
			target.put("de/hybris/platform/jdbcwrapper/DataSourceImpl", HybrisDataSourcePool.className);
		}

		if (ConfHook.hook_c3p0_pool_enabled) {
			target.put("com/mchange/v2/c3p0/ComboPooledDataSource", C3P0DataSourcePool.className);
		}

		if (ConfHook.hook_druid_pool_enabled) {
			target.put("com/alibaba/druid/pool/DruidDataSource", DruidConnPool.className);
		}

		if (ConfHook.hook_atomikos_pool_enabled) {
			// Both Atomikos JDBC package layouts map to the same data-source key. The JMS factory
			// below gets the separate AtomikosJmsPool key.
			target.put("com/atomikos/jdbc/AbstractDataSourceBean", AtomikosDataSourcePool.className);
			target.put("com/atomikos/jdbc/internal/AbstractDataSourceBean", AtomikosDataSourcePool.className);
			target.put("com/atomikos/jms/AtomikosConnectionFactoryBean", AtomikosJmsPool.className);
		}

		// 特定的连接池类
		target.put("bmt/ds/MyDataSource", MyDataSource.className);

	}

	/**
	 * Matching is by exact class name only. A subclass of a listed pool class is not wrapped, and
	 * classDesc is not consulted.
	 */
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// className must be in internal form to match the keys; other classes pass through
		// unchanged.
		if (target.containsKey(className)) {
			// For example, "org/apache/commons/dbcp2/BasicDataSource" gets a ConnectionPoolCV
			// built with BasicDataSourcePool.className, the same key as the DBCP 1 class.
			return new ConnectionPoolCV(cv, target.get(className));
		}
		return cv;
	}
}
