/*
 * Per-transaction state: identity and HTTP details, counters the hooks add to, the running SQL
 * step, captured bodies, extra fields and the Profile of steps. TraceMain fills it at the start
 * and reads it into a TxPack at the end.
 */
package valvadex.agent.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.HashUtil;

/**
 * One running transaction.
 */
public class TraceContext {
	public long txid;
	public Thread thread;
	public long startTime;
	/** CPU time (ms) of the thread when the transaction started, -1 when unknown */
	public long startCpu = -1;
	public boolean closed;
	public boolean addActiveTxListEnabled = true;
	/** elapsed time as of the last look at the active list */
	public long currentElapsed;

	public String serviceName;
	public int service_hash;
	public String http_method;
	public String http_query;
	public String remoteIp;
	public int status;
	public long wclientId;
	public String login;
	/** hash of the error text, 0 for none */
	public int error;

	public final Profile profile = new Profile();

	/**
	 * These totals go into the TxPack at the end; method_count and method_time grow in
	 * TraceMain.endMethod.
	 */
	public int sql_count;
	public int sql_time;
	public int rs_count;
	public long rs_time;
	public int method_count;
	public int method_time;
	/** the SQL now running and its text */
	public SqlStepX sql;
	public String sqlText;

	public int active_httpc_hash;
	public int httpc_stime;
	public String httpc_url;

	/** HTTP bodies being captured: the request one kept for the end, the response one, and whether it is wrapped */
	public BodyBuffer requestBodyBuffer;
	public BodyBuffer responseBodyBuffer;
	public boolean responseOutputWrapped;

	private MapValue extra;

	public int getElapsedTime() {
		// Wall-clock milliseconds since startTime, cast to int.
		return (int) (System.currentTimeMillis() - startTime);
	}

	public synchronized Value getExtraField(String key) {
		return extra == null ? null : extra.get(key);
	}

	public synchronized void setExtraField(String key, Value value) {
		extraFields().put(key, value);
	}

	/**
	 * Created on first use, under the object's lock like the getter and setter, so two threads
	 * cannot each create their own map.
	 */
	public synchronized MapValue extraFields() {
		if (extra == null) {
			extra = new MapValue();
		}
		return extra;
	}

	public void handleSqlErrorStack(Throwable t) {
		setError(t);
	}

	public void handleMethodErrorStack(Throwable t) {
		setError(t);
	}

	/** The first error of the transaction stays. */
	public void setError(Throwable t) {
		// A null throwable also returns, so ending without an exception never clears an error
		// already recorded.
		if (error != 0 || t == null) {
			return;
		}
		// The text is "class: message", or the class name alone when there is no message; its hash
		// is registered as error text.
		String text = t.getMessage() == null ? t.getClass().getName() : t.getClass().getName() + ": " + t.getMessage();
		error = HashUtil.hash(text);
		DataTextAgent.ERROR.add(error, text);
	}
}
