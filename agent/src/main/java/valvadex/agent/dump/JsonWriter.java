/*
 * Writes an ActiveTxDumpModel as indented JSON text by hand, so that every transaction field and
 * every step row lands on a line of its own. write sets the order: the header, then tx for each
 * transaction, which ends with its steps built by row. sqlParams follows only when plainValues()
 * is set. field ends every value with a comma, so each block is closed by a fixed line whose
 * member needs no comma. withoutValues rebuilds a statement from DumpTextCache, so that plain
 * values never appear in the JSON.
 */
package valvadex.agent.dump;

import java.io.IOException;
import java.io.Writer;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.dump.ActiveTxDumpModel.StepRow;
import valvadex.agent.dump.ActiveTxDumpModel.Tx;
import valvadex.lang.step.SqlStepX;
import valvadex.org.json.JSONArray;
import valvadex.org.json.JSONObject;
import valvadex.util.ArrayUtil;
import valvadex.util.Base64;

/**
 * The dump as JSON, line by line in the layout DumpFileReader reads: the header fields, one block a transaction
 * (its "no" line first, one line a step row), then, with SQL values on, sqlParams: for each transaction number one
 * line of {step or "active": [p1, p2, pcrc]}, the values as the step holds them (encrypted with the paramkey), base64.
 * With SQL values on, the JSON shows the statements without them; only the text file has them merged.
 */
class JsonWriter {

	static final String HEAD = "    ";
	static final String IN = "        ";

	static void write(ActiveTxDumpModel m, Writer w) throws IOException {
		w.write("{\n  \"activeTxDump\": {\n");
		header(m, w);
		w.write("    \"transactions\": [\n");
		for (int i = 0; i < m.txs.size(); i++) {
			tx(m, m.txs.get(i), w);
			// Commas go only between transactions; tx leaves its object open for this line to
			// close.
			w.write(i + 1 < m.txs.size() ? "      },\n" : "      }\n");
		}
		// The transactions array closes with a comma only when sqlParams follows it.
		if (m.plainValues()) {
			w.write("    ],\n    \"sqlParams\": {\n");
			sqlParams(m, w);
			w.write("    }\n");
		} else {
			w.write("    ]\n");
		}
		w.write("  }\n}\n");
	}

	static void header(ActiveTxDumpModel m, Writer w) throws IOException {
		field(w, HEAD, "time", m.dateTime(m.dumpTime));
		field(w, HEAD, "timestamp", m.dumpTime);
		field(w, HEAD, "tz", m.tz);
		field(w, HEAD, "trigger", m.trigger);
		field(w, HEAD, "reason", m.reason);
		field(w, HEAD, "oname", m.oname);
		field(w, HEAD, "oid", m.oid);
		field(w, HEAD, "pcode", m.pcode);
		field(w, HEAD, "host", m.host);
		field(w, HEAD, "pid", m.pid);
		field(w, HEAD, "agentVersion", m.agentVersion);
		field(w, HEAD, "total", m.total);
		field(w, HEAD, "count", m.txs.size());
		field(w, HEAD, "stepMax", m.stepMax);
		field(w, HEAD, "stepsForSlowest", m.stepsForSlowest);
		field(w, HEAD, "stepRows", m.stepRowCount());
		field(w, HEAD, "textMissing", m.textMissing);
		field(w, HEAD, "sqlValues", m.plainValues());
		// The counter line also ends with a comma, which the transactions line written next needs.
		if (m.pack != null) {
			// a MapValue prints as a JSON object
			w.write(HEAD + "\"counter\": {\"time\": " + m.pack.time + ", \"data\": " + m.pack.data + "},\n");
		}
	}

	static void tx(ActiveTxDumpModel m, Tx tx, Writer w) throws IOException {
		w.write("      {\n");
		field(w, IN, "no", tx.no);
		field(w, IN, "txid", tx.txid);
		field(w, IN, "name", tx.name);
		field(w, IN, "urlHash", tx.urlHash);
		field(w, IN, "method", tx.method);
		field(w, IN, "query", tx.query);
		field(w, IN, "startTime", m.dateTime(tx.startTime));
		field(w, IN, "dumpTime", m.dateTime(tx.dumpTime));
		field(w, IN, "elapsed", tx.elapsed);
		field(w, IN, "cpu", tx.cpu);
		field(w, IN, "status", tx.status);
		field(w, IN, "thread", tx.thread);
		field(w, IN, "ip", tx.ip);
		field(w, IN, "login", tx.login);
		field(w, IN, "wclientId", tx.wclientId);
		field(w, IN, "sqlCount", tx.sqlCount);
		field(w, IN, "sqlTime", tx.sqlTime);
		field(w, IN, "fetchCount", tx.fetchCount);
		field(w, IN, "fetchTime", tx.fetchTime);
		field(w, IN, "dbcTime", tx.dbcTime);
		field(w, IN, "httpcCount", tx.httpcCount);
		field(w, IN, "httpcTime", tx.httpcTime);
		field(w, IN, "mtid", tx.mtid);
		field(w, IN, "mdepth", tx.mdepth);
		field(w, IN, "mcaller", tx.mcaller);
		field(w, IN, "mcallerStep", tx.mcallerStep);
		if (tx.activeSql != null) {
			// With plain values, the active statement comes from the cached text, cut to
			// active_tx_dump_sql_max_length; it gets empty content, so no error part is added.
			String text = m.plainValues() && tx.activeStep != null
					? withoutValues(tx.activeStep, "", ConfActiveTxDump.active_tx_dump_sql_max_length) : tx.activeSql;
			w.write(IN + "\"activeSql\": {\"text\": " + JSONObject.quote(text) + ", \"elapsed\": " + tx.activeElapsed + "},\n");
		}
		if (tx.activeHttpc != null) {
			w.write(IN + "\"activeHttpc\": {\"url\": " + JSONObject.quote(tx.activeHttpc) + ", \"elapsed\": " + tx.activeElapsed + "},\n");
		}
		w.write(IN + "\"stack\": [");
		// Each stack line starts on a line of its own; an empty stack prints as [].
		for (int i = 0; i < tx.stack.length; i++) {
			w.write((i == 0 ? "\n" : ",\n") + IN + "  " + JSONObject.quote(tx.stack[i]));
		}
		w.write(tx.stack.length == 0 ? "],\n" : "\n" + IN + "],\n");
		field(w, IN, "stackMore", tx.stackMore);
		w.write(IN + "\"steps\": [\n");
		for (int i = 0; i < tx.rows.size(); i++) {
			// Rows are indented 10 spaces and separated by commas; steps is the last member, so no
			// comma follows its array.
			w.write("          " + row(m, tx.rows.get(i)) + (i + 1 < tx.rows.size() ? ",\n" : "\n"));
		}
		w.write(IN + "]\n");
	}

	/** One line that starts with `{ "pstep": ` and holds `"step": N,` (DumpFileReader.param finds a row so). */
	static String row(ActiveTxDumpModel m, StepRow r) {
		StringBuilder sb = new StringBuilder("{ \"pstep\": ").append(r.pstep).append(", \"step\": ").append(r.step).append(", ");
		if (r.note != null) {
			// A note row carries only pstep, step and note.
			return sb.append("\"note\": ").append(JSONObject.quote(r.note)).append(" }").toString();
		}
		// Unlike the active statement, a row's statement from the cache is never cut
		// (Integer.MAX_VALUE).
		String content = m.plainValues() && r.sql != null ? withoutValues(r.sql, r.content, Integer.MAX_VALUE) : r.content;
		return sb.append("\"time\": \"").append(m.time(r.time)).append("\", \"gap\": ").append(r.gap)
				.append(", \"elapsed\": ").append(r.elapsed).append(", \"cpu\": ").append(r.cpu)
				.append(", \"type\": ").append(JSONObject.quote(r.type)).append(", \"running\": ").append(r.running)
				.append(", \"textMissing\": ").append(r.textMissing)
				.append(", \"content\": ").append(JSONObject.quote(content)).append(" }").toString();
	}

	/** The statement as shown without values, with the error part of content kept. */
	static String withoutValues(SqlStepX s, String content, int max) {
		String text = DumpTextCache.get(DataTextAgent.TYPE_SQL, s.hash);
		// When the statement is not in the cache, a placeholder with its hash is shown, never the
		// content with values.
		text = text == null ? "<sql #" + s.hash + ">"
				: DumpStepText.cut(DumpStepText.sqlText(text, Configure.getInstance().trace_sql_normalize_enabled), max);
		int e = content.indexOf(DumpFileReader.ERROR_MARK);
		// Everything from ERROR_MARK onward is copied from content, so the error message survives
		// while the statement is replaced.
		return e < 0 ? text : text + content.substring(e);
	}

	static void sqlParams(ActiveTxDumpModel m, Writer w) throws IOException {
		boolean first = true;
		for (int i = 0; i < m.txs.size(); i++) {
			Tx tx = m.txs.get(i);
			JSONObject o = new JSONObject();
			// The keys are the step number, or active for the running statement; a transaction
			// with neither is left out entirely.
			if (hasValues(tx.activeStep)) {
				o.put("active", entry(tx.activeStep));
			}
			for (int j = 0; j < tx.rows.size(); j++) {
				StepRow r = tx.rows.get(j);
				if (hasValues(r.sql)) {
					o.put(String.valueOf(r.step), entry(r.sql));
				}
			}
			if (o.length() > 0) {
				// Each transaction is one line keyed by its number, with the comma written before
				// every line but the first.
				w.write((first ? "" : ",\n") + "      \"" + tx.no + "\": " + o);
				first = false;
			}
		}
		// The last line is ended only when one was written, so an empty sqlParams is just its
		// braces.
		if (!first) {
			w.write("\n");
		}
	}

	static boolean hasValues(SqlStepX s) {
		// Either array being non-empty is enough.
		return s != null && (!ArrayUtil.isEmpty(s.p1) || !ArrayUtil.isEmpty(s.p2));
	}

	static JSONArray entry(SqlStepX s) {
		// Always three items: p1 and p2, each base64 or null, and then pcrc.
		return new JSONArray().put(base64(s.p1)).put(base64(s.p2)).put(s.pcrc);
	}

	static Object base64(byte[] b) {
		return ArrayUtil.isEmpty(b) ? JSONObject.NULL : Base64.encode(b);
	}

	/** `indent"key": value,` */
	static void field(Writer w, String indent, String key, Object value) throws IOException {
		// The JSON library renders the value, so strings are quoted and escaped while numbers and
		// booleans stay bare.
		w.write(indent + "\"" + key + "\": " + JSONObject.valueToString(value) + ",\n");
	}
}
