/*
 * Records database activity into the current trace context as profile steps: parsed SQL
 * executions, whole-text queries through nosql, result-set fetches and connection openings. Each
 * recorder may also add an error through StatError, for a thrown exception, slow SQL or a large
 * fetch. sql and fetch also feed MeterSQL and StatSql, and sql and nosql add to the context's SQL
 * count and time. The string-host sql overload hashes and registers the host text, then hands off
 * to the int overload. Each method catches every Throwable, so a tracing failure never reaches the
 * traced caller.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.ParsedSql;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class TxSql {

	/**
	 * Static and shared by sql and nosql, so after five logged failures across both methods, later
	 * failures are not logged.
	 */
	static int logcount;

	public static SqlStepX sql(TraceContext ctx, String dbhost, String sql, String param, int elapsed, Throwable thr) {
		// Stays 0 when dbhost is null or empty, so the step then carries no connection hash.
		int dbhash = 0;
		if (dbhost != null && dbhost.length() > 0) {
			final int dbc_hash = HashUtil.hash(dbhost);
			DataTextAgent.dbc(dbc_hash, dbhost);
			dbhash = dbc_hash;
		}

		return sql(ctx, dbhash, sql, param, elapsed, thr);

	}

	public static SqlStepX sql(TraceContext ctx, int dbc_hash, String sql, String param, int elapsed, Throwable thr) {

		// Created before the try so the caller still gets a step, possibly half filled, if
		// anything below throws.
		SqlStepX step = new SqlStepX();
		try {
			step.dbc = dbc_hash;

			// The step hash comes from the escaped form, and the literals that escapeLiteral pulls
			// out, psql.param, become p1 below.
			final ParsedSql psql = TraceSQL.escapeLiteral(sql);
			step.hash = psql.sqlHash;
			step.xtype = 48;
			if (ConfTrace.trace_sql_param_enabled) {
				// One crc holder is passed to both calls, so pcrc reflects p1 and p2 together.
				BYTE crc = new BYTE();
				step.p1 = TraceSQL.toParamBytes(psql.param, crc);
				step.p2 = TraceSQL.toParamBytes(param, crc);
				step.pcrc = crc.value;
			}
			step.start_time = ctx.getElapsedTime();
			step.elapsed = elapsed;

			// A thrown exception takes precedence, and the slow check runs only when there is
			// none. step.error holds the id from addError, and a nonzero value marks the step as
			// failed for the meter and statistics calls.
			if (thr != null) {
				ErrorArg arg = new ErrorArg();
				arg.exception = thr;
				arg.message = thr.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(step.hash);
				step.error = StatError.getInstance().addError(arg);
				ctx.handleSqlErrorStack(thr);
			} else if (step.elapsed > ConfTrace.trace_error_sql_time_max) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.slow_sql;
				arg.message = VALVADEX_ERROR.slow_sql.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(step.hash);

				step.error = StatError.getInstance().addError(arg);
			}

			MeterSQL.getInstance().add(step.dbc, step.elapsed, step.error != 0);
			StatSql.getInstance().addSqlTime(ctx.service_hash, ctx.txid, step.dbc, step.hash, step.elapsed,
					step.error != 0);

			ctx.sql_count++;
			ctx.sql_time += step.elapsed;
			ctx.profile.add(step);
		} catch (Throwable t) {
			if (logcount < 5) {
				logcount++;
				Logger.println("Trace SQL", t);
			}
		}
		return step;
	}

	public static SqlStepX nosql(TraceContext ctx, String dbconn, String sql, String param, int elapsed, Throwable thr) {

		SqlStepX step = new SqlStepX();
		try {
			// An empty query returns a bare step with no profile entry and no change to the
			// context counts.
			if (StringUtil.isEmpty(sql))
				return step;

			if (StringUtil.isNotEmpty(dbconn)) {
				step.dbc = HashUtil.hash(dbconn);
				DataTextAgent.dbc(step.dbc, dbconn);
			}
			// The raw text is hashed without literal escaping, so the same statement with
			// different literal values gets different hashes.
			step.hash = HashUtil.hash(sql);

			DataTextAgent.SQL.add(step.hash, sql);

			// Only p2 is filled here, since no literals are extracted. Unlike sql, there is no
			// slow-SQL check and no MeterSQL or StatSql update.
			if (ConfTrace.trace_sql_param_enabled && StringUtil.isNotEmpty(param)) {
				BYTE crc = new BYTE();
				step.p2 = TraceSQL.toParamBytes(param, crc);
				step.pcrc = crc.value;
			}
			step.start_time = ctx.getElapsedTime();
			step.elapsed = elapsed;

			if (thr != null) {
				ErrorArg arg = new ErrorArg();
				arg.exception = thr;
				arg.message = thr.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(step.hash);

				step.error = StatError.getInstance().addError(arg);
				ctx.handleSqlErrorStack(thr);
			}

			ctx.sql_count++;
			ctx.sql_time += step.elapsed;
			ctx.profile.add(step);
		} catch (Throwable t) {
			if (logcount < 5) {
				logcount++;
				Logger.println("Trace NOSQL", t);
			}
		}
		return step;
	}

	public static void fetch(TraceContext ctx, int dbc, int sqlhash, int rs_count, int rs_time) {
		try {
			ResultSetStep p = new ResultSetStep();

			p.dbc = dbc;
			p.sqlhash = sqlhash;
			// The start is worked back from the current time: an elapsed of 500 with an rs_time of
			// 700 gives -200, which is clamped to 0.
			int start = ctx.getElapsedTime() - rs_time;
			p.start_time = start < 0 ? 0 : start;
			p.fetch = rs_count;
			p.elapsed = rs_time;
			ctx.profile.add(p);

			// The error id is not kept on the fetch step, which only feeds StatError.
			if (rs_count > ConfTrace.trace_error_jdbc_fetch_max) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.too_many_records;
				arg.message = VALVADEX_ERROR.too_many_records.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(sqlhash);
				StatError.getInstance().addError(arg);
			}
			ctx.rs_time += rs_time;
			ctx.rs_count += rs_count;

			MeterSQL.getInstance().addFetch(p.dbc, p.fetch, p.elapsed);
			StatSql.getInstance().addFetch(ctx.service_hash, p.dbc, sqlhash, p.fetch, p.elapsed);
		} catch (Throwable e) {
		}
	}

	public static void dbc(String connUrl, int elapsed) {
		try {

			// Reads the context bound to the calling thread, and does nothing when there is none.
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return;
			}

			DBCStep step = new DBCStep();

			int dbc_hash = HashUtil.hash(connUrl);
			DataTextAgent.dbc(dbc_hash, connUrl);
			step.hash = dbc_hash;

			// this method call in end phase
			step.start_time = ctx.getElapsedTime() - elapsed;
			step.elapsed = elapsed;

			ctx.profile.add(step);
		} catch (Throwable t) {
			Logger.println("Trace DB Connection", 10, "dbc open internal error ", t);
		}
	}

	static long last_log = System.currentTimeMillis();

}
