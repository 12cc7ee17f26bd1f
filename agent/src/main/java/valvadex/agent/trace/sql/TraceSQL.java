/*
 * Turns JDBC hook calls into steps on the thread's transaction. A statement start registers the
 * escaped SQL, notes the connection's shortened URL as its dbc, and parks the step in ctx.sql. Its
 * end takes the step back and records it through TxSql.sql, so only one statement runs per context
 * at a time. A connection opening becomes a DBC step, and pooled closes become method steps pushed
 * and popped on the Profile.
 */
package valvadex.agent.trace.sql;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.SqlTrace;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.ParsedSql;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.util.EscapeLiteralSQL;
import valvadex.util.HashUtil;

/**
 * Called by the code the JDBC hooks inject. A start returns the running step (null when nothing is traced) and
 * its end records it; no call here throws into the application.
 */
public class TraceSQL {
	/** java.sql calls (statement's connection, connection's URL); AgentTransformer swaps it on Java 9+ */
	public static SqlTrace isql = SqlTraceFactory.java8;

	/** The escaped text registered as SQL text: its hash, and the literals cut out of it. */
	public static ParsedSql escapeLiteral(String sql) {
		// Cutting out the literals lets statements that differ only in their values share one text
		// and hash.
		EscapeLiteralSQL els = new EscapeLiteralSQL(sql).process();
		String text = els.getParsedSql();
		int hash = HashUtil.hash(text);
		DataTextAgent.SQL.add(hash, text);
		return new ParsedSql(hash, els.getParameter());
	}

	/** Values encrypted with the paramkey (crc taken over the plain bytes); null for none. */
	public static byte[] toParamBytes(String p, BYTE crc) {
		if (p == null || p.length() == 0) {
			return null;
		}
		// modes 3 and 4 of the dump decode with the configured encoding, the others with the default one
		int mode = ConfTrace._sql_param_dump_mode;
		byte[] b;
		try {
			b = mode == 3 || mode == 4 ? p.getBytes(ConfTrace.trace_sql_param_encoding) : p.getBytes();
		} catch (Exception e) {
			// An unknown encoding falls back to the platform's default bytes.
			b = p.getBytes();
		}
		return ParamSecurity.encrypt(b, crc);
	}

	/** Before Statement.execute...(sql): stmt is the statement. */
	public static Object start(Object stmt, String sql) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// an execute that calls another one is recorded once
		if (ctx == null || ctx.sql != null) {
			return null;
		}
		Object conn = null;
		try {
			// If the statement's connection cannot be found, conn stays null and the step is
			// recorded without a dbc.
			conn = isql.getConnection(stmt);
		} catch (Throwable t) {
		}
		return begin(ctx, conn, sql);
	}

	/** Before a statement the connection runs itself (COMMIT, ROLLBACK). */
	public static Object startWithConnection(Object conn, String sql) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.sql != null) {
			return null;
		}
		return begin(ctx, conn, sql);
	}

	public static Object startSetAutoCommit(Object conn, boolean autoCommit) {
		// Autocommit changes are recorded as pseudo-SQL texts, one text for each value.
		return startWithConnection(conn, autoCommit ? "set autocommit=1" : "set autocommit=0");
	}

	/** The running step: ctx.sql with ctx.sqlText until its end. */
	private static Object begin(TraceContext ctx, Object conn, String sql) {
		try {
			SqlStepX step = new SqlStepX();
			step.start_time = ctx.getElapsedTime();
			// Only the hash is kept; the literals are dropped here.
			step.hash = escapeLiteral(sql).sqlHash;
			String url = url(conn);
			if (url != null) {
				step.dbc = HashUtil.hash(url);
				DataTextAgent.dbc(step.dbc, url);
			}
			ctx.sqlText = sql;
			// Set last, so a failure above leaves no half-started step on the context.
			ctx.sql = step;
			return step;
		} catch (Throwable t) {
			Logger.println("TraceSQL", 10, "start " + t);
			return null;
		}
	}

	public static boolean execute(boolean result, Object stat) {
		// execute and executeUpdate pass the driver's result through, so the hook can wrap the
		// return value.
		end(stat, null);
		return result;
	}

	public static int executeUpdate(int result, Object stat) {
		end(stat, null);
		return result;
	}

	/** Records the running step as TxSql.sql does, with the error thrown (or null). */
	public static void end(Object stat, Throwable thr) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Identity check: a token that is not the running step is ignored.
		if (stat == null || ctx == null || ctx.sql != stat) {
			return;
		}
		SqlStepX run = ctx.sql;
		String sql = ctx.sqlText;
		// Cleared first, which frees the context for the next statement.
		ctx.sql = null;
		ctx.sqlText = null;
		// Example: a statement started 120 ms into the transaction and ending at 150 ms has an
		// elapsed time of 30.
		SqlStepX step = TxSql.sql(ctx, run.dbc, sql, null, ctx.getElapsedTime() - run.start_time, thr);
		// TxSql.sql stamps the step when it is called, here the end
		step.start_time = run.start_time;
	}

	/** After DataSource.getConnection() returned conn: a DBC step with its URL. */
	public static void dbcOpenEnd(Object conn, long stime) {
		if (TraceContextManager.getLocalContext() == null) {
			return;
		}
		String url = url(conn);
		if (url != null) {
			// Elapsed is the wall time since stime, which the caller takes at the start of
			// getConnection.
			TxSql.dbc(url, (int) (System.currentTimeMillis() - stime));
		}
	}

	/** Start of a pooled connection's close: the method step name, e.g. "[ProxyConnection].CLOSE-DBC()". */
	public static Object dbcCloseStart(int hash, String name, Object conn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return null;
		}
		try {
			MethodStepX step = new MethodStepX();
			step.hash = hash;
			DataTextAgent.METHOD.add(hash, name);
			step.start_time = ctx.getElapsedTime();
			// Pushed so that statements run during the close nest under this step.
			ctx.profile.push(step);
			return step;
		} catch (Throwable t) {
			return null;
		}
	}

	/** InvocationHandler.invoke of a connection proxy: traced only for close. */
	public static Object dbcProxyCloseStart(int hash, String name, Object proxy, Method method) {
		// Other proxy methods return null and are not traced.
		return method != null && "close".equals(method.getName()) ? dbcCloseStart(hash, name, proxy) : null;
	}

	public static void dbcCloseEnd(Object stat, Throwable thr) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (stat == null || ctx == null) {
			return;
		}
		MethodStepX step = (MethodStepX) stat;
		step.elapsed = ctx.getElapsedTime() - step.start_time;
		// Unlike endMethod, this leaves method_count and method_time unchanged.
		ctx.profile.pop(step);
		ctx.handleMethodErrorStack(thr);
	}

	/** The connection's URL up to its options ('?' or ';'), which may hold a password; null when unknown. */
	static String url(Object conn) {
		try {
			String url = isql.getUrl(conn);
			for (int i = 0; url != null && i < url.length(); i++) {
				if (url.charAt(i) == '?' || url.charAt(i) == ';') {
					return url.substring(0, i);
				}
			}
			return url;
		} catch (Throwable t) {
			return null;
		}
	}
}
