/*
 * Carries one error's details into StatError.addError; setTraceCtx and appendSql fill in the
 * service, the transaction and the SQL.
 */
package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

/**
 * One error to count: what was thrown and where (service, transaction, SQL).
 */
public class ErrorArg {
	public Throwable exception;
	public String message;
	public int service;
	public long txid;
	public int sql;

	public void setTraceCtx(TraceContext ctx) {
		service = ctx.service_hash;
		txid = ctx.txid;
	}

	public void appendSql(int sqlHash) {
		sql = sqlHash;
	}
}
