/*
 * Marks the MariaDB Connection class for transaction tracing and wraps it in MariaDbTransactionCV
 * while SQL hooks are enabled. If default statement hooks are off, target stays empty and
 * transform returns the visitor unchanged.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCMariaDbTransactionASM extends IASM implements Opcodes {
	public final HashSet<String> target = new HashSet<String>();

	public JDBCMariaDbTransactionASM() {
		if (!ConfHook.hook_jdbc_stmt_default_enabled) {
			return;
		}
		target.add("org/mariadb/jdbc/Connection");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbsql_enabled) {
			return cv;
		}

		if (!target.contains(className)) {
			return cv;
		}

		return new MariaDbTransactionCV(cv, className);
	}
}
