/*
 * Chooses JDBC statement classes to instrument with StatementCV. The target set starts with
 * configured class names, and built-in driver statement classes are added unless default statement
 * hooks are disabled. reserved() reports the set. transform() wraps a class only when SQL hooks
 * are enabled and its internal name is in the set.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCStatementASM extends IASM implements Opcodes {

	/**
	 * Starts from the configured classes; the built-in names are added to the same set.
	 */
	public final HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_stmt_classes);

	public JDBCStatementASM() {
		if (!ConfHook.hook_jdbc_stmt_default_enabled) {
			return;
		}
		// JDBC
		target.add("org/mariadb/jdbc/MySQLStatement");
		// The Oracle statement class is added only when its own flag is also on.
		if (ConfHook.hook_oracle_stmt_enabled) {
			target.add("oracle/jdbc/driver/OracleStatement");
		}
		target.add("com/mysql/jdbc/StatementImpl");
		target.add("com/mysql/cj/jdbc/StatementImpl");
		target.add("org/apache/derby/impl/jdbc/EmbedStatement");
		target.add("org/apache/derby/client/am/Statement");
		target.add("bmt/jdbc/FakeStatement");
		target.add("jdbc/FakeStatement");
		target.add("net/sourceforge/jtds/jdbc/JtdsStatement");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerStatement");
		// Being a HashSet, names added twice, such as this Tibero class again further down, end up
		// as one entry.
		target.add("com/renmeno/tibero/jdbc/TbStatement");
		target.add("org/hsqldb/jdbc/JDBCStatement");
		target.add("cubrid/jdbc/driver/CUBRIDStatement");
		target.add("org/mariadb/jdbc/MariaDbStatement");
		target.add("org/mariadb/jdbc/Statement");
		target.add("org/postgresql/jdbc/PgStatement");
		target.add("com/edb/jdbc/PgStatement");
		target.add("com/ibm/as400/access/AS400JDBCStatement");
		target.add("com/informix/jdbc/IfxStatement");
		target.add("Altibase/jdbc/driver/AltibaseStatement");
		target.add("Altibase/jdbc/driver/ABRStatement");
		target.add("Altibase5/jdbc/driver/ABStatement");
		target.add("com/renmeno/tibero/jdbc/TbStatement");
		target.add("com/renmeno/tibero/jdbc/driver/TbStatement");
		target.add("org/h2/jdbc/JdbcStatement");
		target.add("com/sybase/jdbc2/jdbc/SybStatement");
		target.add("com/sybase/jdbc4/jdbc/SybStatement");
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

		// Logs each class chosen for instrumentation under the BCI tag before wrapping it.
		Logger.println("BCI", "jdbc-stmt " + className);
		return new StatementCV(cv);

	}

}
