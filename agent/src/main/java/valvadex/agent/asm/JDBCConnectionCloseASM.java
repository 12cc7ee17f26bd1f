/*
 * Selects the classes that get connection-close instrumentation. Unless default hooks are
 * disabled, the constructor fills two maps from class name to HookingSet: pool wrapper close()
 * methods, and proxy invoke handlers. Configured patterns from ConfHook are always loaded.
 * reserved() reports both maps' keys. transform() wraps a matching class in DbcCloseCV, trying
 * configured patterns first, then the plain map, then the proxy map, which also passes true.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCConnectionCloseASM extends IASM implements Opcodes {
	/**
	 * Built at field initialisation, so configured patterns apply even when the default entries
	 * below are skipped.
	 */
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_connection_close_patterns);
	private HashMap<String, HookingSet> reserved = new HashMap<String, HookingSet>();
	private HashMap<String, HookingSet> proxyReserved = new HashMap<String, HookingSet>();

	public JDBCConnectionCloseASM() {
		if (!ConfHook.hook_connection_close_default_enabled) {
			return;
		}
		// WAS, CONNECTION POOL
		AsmUtil.add(reserved, "org.apache.commons.dbcp.PoolingDataSource$PoolGuardConnectionWrapper", "close()V");

		AsmUtil.add(reserved, "org.apache.tomcat.dbcp.dbcp.PoolingDataSource$PoolGuardConnectionWrapper", "close()V");
		AsmUtil.add(reserved, "org.apache.tomcat.dbcp.dbcp2.PoolingDataSource$PoolGuardConnectionWrapper",
				"close()V");
		AsmUtil.add(reserved, "org.apache.commons.dbcp2.PoolingDataSource$PoolGuardConnectionWrapper", "close()V");
		AsmUtil.add(reserved, "com.zaxxer.hikari.pool.ProxyConnection", "close()V");

		// Descriptor of an InvocationHandler-style invoke(Object, Method, Object[]) returning
		// Object.
		String invoke = "invoke(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;";

		//proxy close
		AsmUtil.add(proxyReserved, "com.atomikos.jdbc.AtomikosConnectionProxy", invoke);
		AsmUtil.add(proxyReserved, "com.atomikos.jdbc.nonxa.AtomikosThreadLocalConnection", invoke);
		AsmUtil.add(proxyReserved, "com.atomikos.util.DynamicProxySupport", invoke);
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
		classSet.addClass(proxyReserved.keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbopen_enabled == false)
			return cv;
		HookingSet mset;
		// The first pattern that includes the class wins, so the order of the configured list
		// decides which HookingSet is used.
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new DbcCloseCV(cv, mset, className);
			}
		}
		mset = reserved.get(className);
		if (mset != null) {
			return new DbcCloseCV(cv, mset, className);
		}
		mset = proxyReserved.get(className);
		if (mset != null) {
			// Only proxy entries get the extra true argument to DbcCloseCV.
			return new DbcCloseCV(cv, mset, className, true);
		}
		return cv;
	}
}
