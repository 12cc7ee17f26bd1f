package valvadex.agent.asm.jdbc;

/**
 * Names the JDBC hooks call into.
 */
public class JdbcAsm {
	/** internal name of TraceSQL, the owner of every injected JDBC call */
	public static final String TRACE_SQL = "valvadex/agent/trace/sql/TraceSQL";
}
