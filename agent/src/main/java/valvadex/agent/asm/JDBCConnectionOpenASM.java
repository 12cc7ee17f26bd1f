/*
 * Selects the classes whose getConnection() is instrumented to trace connection opens. The
 * constructor maps known pool and data-source classes, by internal slash name, to a HookingSet for
 * getConnection()Ljava/sql/Connection;. This is skipped when default open hooks are off.
 * Configured patterns from ConfHook are kept in a list. reserved() reports both the map keys and
 * the pattern list. transform() returns DbcOpenCV for a matched class while DB open hooks are
 * enabled, and otherwise the visitor unchanged.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCConnectionOpenASM extends IASM implements Opcodes {
	/**
	 * Loaded from configuration at field initialisation, independent of the default-enabled flag
	 * checked in the constructor.
	 */
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_connection_open_patterns);
	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public JDBCConnectionOpenASM() {
		// With defaults disabled the map stays empty, and only configured patterns can match in
		// transform.
		if (ConfHook.hook_connection_open_default_enabled == false) {
			return;
		}

		// WAS , CONNECTION POOL
		AsmUtil.add(reserved, "org/apache/commons/dbcp/BasicDataSource", "getConnection()Ljava/sql/Connection;");

		AsmUtil.add(reserved, "org/apache/tomcat/dbcp/dbcp/BasicDataSource", "getConnection()Ljava/sql/Connection;");
		AsmUtil.add(reserved, "org/apache/tomcat/jdbc/pool/DataSourceProxy", "getConnection()Ljava/sql/Connection;");
		AsmUtil.add(reserved, "org/apache/tomcat/dbcp/dbcp2/BasicDataSource", "getConnection()Ljava/sql/Connection;");

		AsmUtil.add(reserved, "org/apache/commons/dbcp2/BasicDataSource", "getConnection()Ljava/sql/Connection;");

		AsmUtil.add(reserved, "jeus/jdbc/connectionpool/DataSourceWrapper", "getConnection()Ljava/sql/Connection;");
		AsmUtil.add(reserved, "jeus/jdbc/datasource/DataSourceWrapper", "getConnection()Ljava/sql/Connection;");

		AsmUtil.add(reserved, "com/zaxxer/hikari/HikariDataSource", "getConnection()Ljava/sql/Connection;");
		AsmUtil.add(reserved, "weblogic/jdbc/common/internal/RmiDataSource", "getConnection()Ljava/sql/Connection;");
		AsmUtil.add(reserved, "org/jboss/jca/adapters/jdbc/WrapperDataSource", "getConnection()Ljava/sql/Connection;");
		AsmUtil.add(reserved, "com/jolbox/bonecp/BoneCPDataSource", "getConnection()Ljava/sql/Connection;");
		AsmUtil.add(reserved, "com/alibaba/druid/pool/DruidPooledConnection", "getConnection()Ljava/sql/Connection;");

		AsmUtil.add(reserved, "com/atomikos/jdbc/AbstractDataSourceBean", "getConnection()Ljava/sql/Connection;");
		AsmUtil.add(reserved, "com/atomikos/jdbc/nonxa/AtomikosNonXADataSourceBean",
				"getConnection()Ljava/sql/Connection;");
		AsmUtil.add(reserved, "com/atomikos/jdbc/internal/AbstractDataSourceBean",
				"getConnection()Ljava/sql/Connection;");

		AsmUtil.add(reserved, "com/atomikos/jdbc/AtomikosNonPoolingDataSourceBean",
				"getConnection()Ljava/sql/Connection;");
		
		// BMT Use
		AsmUtil.add(reserved, "bmt/ds/MyDataSource", "getConnection()Ljava/sql/Connection;");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbopen_enabled == false)
			return cv;

		// The fixed map is consulted before the patterns. A class listed there, such as
		// com/zaxxer/hikari/HikariDataSource, gets its reserved HookingSet even if a configured
		// pattern also matches it.
		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new DbcOpenCV(cv, mset, className);
		}
		
		// Patterns are tried in list order, and the first match is used.
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new DbcOpenCV(cv, mset, className);
			}
		}
		return cv;
	}
}
