/*
 * Turns recorded profile steps into display strings for an active-transaction dump by switching on
 * the numeric step type and handing each kind to its own formatter. Hashed texts are looked up in
 * DumpTextCache. An unresolved hash renders as "<kind #hash>", sets the row's textMissing flag and
 * raises missingCount, so one instance keeps a running count across calls. Long values pass
 * through limit(), and cutAt() lets already-cut text through unchanged. SQL goes through the
 * optional plain formatter when one is set, otherwise through literal escaping unless
 * normalization is on.
 */
package valvadex.agent.dump;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.ActiveStackStep;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.DBCStepX;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.RemoteStep;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.step.SocketStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.BitUtil;
import valvadex.util.EscapeLiteralSQL;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

/**
 * Converts a Step into one display line. Long text is only cut, never dropped.
 */
class DumpStepText {
	/**
	 * cut() appends CUT_MARK, the number of removed chars and CUT_END.
	 * cutAt() recognises this exact shape so an already-cut value is left alone.
	 */
	static final String CUT_MARK = " ... (+";
	static final String CUT_END = " chars)";

	/**
	 * Raised by every missing() call and never reset in this class, so it totals unresolved hashes
	 * over the instance's life.
	 */
	int missingCount;

	/**
	 * When non-null, sql(), active() and cached() hand the text to it instead of calling sqlText
	 * directly.
	 */
	DumpSqlPlain plain;

	String content(ActiveTxDumpModel.StepRow r, Step s) {
		switch (s.getStepType()) {
			case 17:
				return method(r, (MethodStepX) s);
			case 18:
				return sql(r, (SqlStepX) s);
			case 21: {
				DBCStepX x = (DBCStepX) s;
				// DBCStepX carries an int error, so errorInt is used here; the steps rendered with
				// errorLong carry a long holding two hashes.
				return dbc(r, x.hash, x.sid, x.serial, x.inst_id) + errorInt(r, x.error);
			}
			case 8: {
				DBCStep c = (DBCStep) s;
				// Zeros for sid, serial and inst mean dbc() prints none of those fields.
				return dbc(r, c.hash, 0, 0, 0) + errorInt(r, c.error);
			}
			case 20: {
				RemoteStep rs = (RemoteStep) s;
				return "[RemoteStep] host: " + text(r, DataTextAgent.TYPE_HOST, rs.host, "host")
						+ ", query: " + limit(rs.query) + errorLong(r, rs.error);
			}
			case 5: {
				SocketStep k = (SocketStep) s;
				return "[TcpConnect] " + IPUtil.toString(k.ipaddr) + ":" + k.port + errorLong(r, k.error);
			}
			case 19:
				return httpc(r, (HttpcStepX) s);
			case 7:
				return message(r, (MessageStep) s);
			case 22: {
				MessageStepX mx = (MessageStepX) s;
				String body = body(mx.desc);
				return limit(mx.title) + (body != null ? "\n" + body : "");
			}
			case 3:
				// A negative fetch count is shown as 0.
				return "[RESULT SET] Fetch: " + Math.max(((ResultSetStep) s).fetch, 0);
			case 6:
				return "ActiveStack <Seq: " + ((ActiveStackStep) s).seq + ">";
			case 15:
				return text(r, DataTextAgent.TYPE_MESSAGE, ((SecureMsgStep) s).hash, "message");
			default:
				return "step type " + s.getStepType();
		}
	}

	String method(ActiveTxDumpModel.StepRow r, MethodStepX m) {
		if (m.component != null) {
			return limit(m.component) + (StringUtil.isNotEmpty(m.exception) ? " Exception: " + limit(m.exception) : "");
		}
		// The cache is read directly so that classMethod() only reshapes a real name and never the
		// "<method #hash>" placeholder.
		String name = DumpTextCache.get(DataTextAgent.TYPE_METHOD, m.hash);
		return name == null ? text(r, DataTextAgent.TYPE_METHOD, m.hash, "method") : classMethod(name);
	}

	/**
	 * For example, "a.b.C.run(int)" gives name "a.b.C.run" and dot at 5, so the result is
	 * "a.b.C#run". A '(' or '.' at index 0 is left as is.
	 */
	static String classMethod(String fullName) {
		int x = fullName.indexOf('(');
		String name = x > 0 ? fullName.substring(0, x) : fullName;
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) + "#" + name.substring(dot + 1) : name;
	}

	String sql(ActiveTxDumpModel.StepRow r, SqlStepX q) {
		String s = DumpTextCache.get(DataTextAgent.TYPE_SQL, q.hash);
		if (s == null) {
			// This path skips text(), so it sets the flag itself. r.sql is set below only when the
			// text resolved.
			r.textMissing = true;
			return missing("sql", q.hash) + errorLong(r, q.error);
		}

		r.sql = q;
		return limit(plain != null ? plain.plain(s, q)
				: sqlText(s, Configure.getInstance().trace_sql_normalize_enabled)) + errorLong(r, q.error);
	}

	/**
	 * Plain text of a statement that is still running. When normalization is
	 * on, the literals are escaped before the exposure mode is applied.
	 */
	String active(String raw, SqlStepX s) {
		if (plain == null) {
			return sqlText(raw, false);
		}
		return plain.plain(Configure.getInstance().trace_sql_normalize_enabled ? sqlText(raw, false) : raw, s);
	}

	/** Text of a cached statement that has no step of its own. */
	String cached(String text) {
		return plain != null ? plain.plain(text, null)
				: sqlText(text, Configure.getInstance().trace_sql_normalize_enabled);
	}

	String httpc(ActiveTxDumpModel.StepRow r, HttpcStepX h) {
		StringBuffer sb = new StringBuffer("[HttpCall] ");
		sb.append(text(r, DataTextAgent.TYPE_HOST, h.host, "host"));
		if (h.port > 0) {
			sb.append(':').append(h.port);
		}
		// The URL is appended right after host or port with no separator. A non-empty originUrl
		// wins over the hashed url.
		sb.append(StringUtil.isNotEmpty(h.originUrl) ? limit(h.originUrl) : text(r, DataTextAgent.TYPE_URL, h.url, "url"));
		if (h.driver != null) {
			sb.append(" <").append(h.driver).append(':').append(h.stepId).append('>');
		}
		return sb.append(errorLong(r, h.error)).toString();
	}

	String dbc(ActiveTxDumpModel.StepRow r, int hash, int sid, int serial, int inst) {
		// A zero hash means the connection has no text yet. Nothing is looked up, so the row is
		// not marked missing.
		if (hash == 0) {
			return "[DB] (opening connection)";
		}
		String url = text(r, DataTextAgent.TYPE_DBC, hash, "dbc");
		StringBuffer sb = new StringBuffer(dbType(url)).append(' ').append(url);
		if (sid != 0) {
			sb.append(" sid: ").append(sid);
		}
		if (serial != 0) {
			// The instance id is printed only together with a non-zero serial.
			sb.append(" serial: ").append(serial).append(" inst: ").append(inst);
		}
		return sb.toString();
	}

	String message(ActiveTxDumpModel.StepRow r, MessageStep m) {
		String s = text(r, DataTextAgent.TYPE_MESSAGE, m.hash, "message");
		if (m.value > 0) {
			s += " #" + m.value;
		}
		String body = body(m.desc);
		return body != null ? s + "\n" + body : s;
	}

	/**
	 * Trailing whitespace is trimmed, and null or all-whitespace input gives null so callers
	 * append no newline.
	 */
	static String body(String desc) {
		if (desc == null) {
			return null;
		}
		int end = desc.length();
		while (end > 0 && Character.isWhitespace(desc.charAt(end - 1))) {
			end--;
		}
		return end == 0 ? null : limit(desc.substring(0, end));
	}

	String errorLong(ActiveTxDumpModel.StepRow r, long error) {
		if (error == 0) {
			return "";
		}
		// The long packs two int error hashes, high half first. Each is resolved on its own, so
		// either half can show as missing.
		return "\n<ERROR>  "
				+ text(r, DataTextAgent.TYPE_ERROR, BitUtil.getHigh(error), "error")
				+ ", " + text(r, DataTextAgent.TYPE_ERROR, BitUtil.getLow(error), "error");
	}

	String errorInt(ActiveTxDumpModel.StepRow r, int error) {
		return error == 0 ? "" : "\n<ERROR>  " + text(r, DataTextAgent.TYPE_ERROR, error, "error");
	}

	String text(ActiveTxDumpModel.StepRow r, byte type, int hash, String kind) {
		String s = DumpTextCache.get(type, hash);
		if (s == null) {
			r.textMissing = true;
			return missing(kind, hash);
		}
		return s;
	}

	String missing(String kind, int hash) {
		missingCount++;
		return "<" + kind + " #" + hash + ">";
	}

	static String sqlText(String sql, boolean normalized) {
		// normalized=true returns the input untouched because the text is taken as already
		// normalized.
		if (sql == null || normalized) {
			return sql;
		}
		/*
		 * An already-cut value keeps the marker byte for byte: only the text
		 * before the marker is escaped.
		 */
		int mark = cutAt(sql);
		try {
			EscapeLiteralSQL els = new EscapeLiteralSQL(mark < 0 ? sql : sql.substring(0, mark));
			els.process();
			return mark < 0 ? els.getParsedSql() : els.getParsedSql() + sql.substring(mark);
		} catch (Throwable t) {
			return "(sql text unavailable)";
		}
	}

	/** Cuts at a code point boundary and marks the number of removed chars. */
	static String cut(String s, int max) {
		// When s is longer than max, max must be at least 1 because charAt(max - 1) is read below.
		if (s == null || s.length() <= max || cutAt(s) >= 0) {
			return s;
		}
		// Example: max 10, length 25. If index 9 is a high surrogate, end is 9 and " ... (+16
		// chars)" is appended; otherwise end is 10 and the suffix is "+15 chars".
		int end = Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max;
		return s.substring(0, end) + CUT_MARK + (s.length() - end) + " chars)";
	}

	/** Offset of the cut marker, only when the string ends with one; -1 otherwise. */
	static int cutAt(String s) {
		// The last marker occurrence counts only if the string also ends with CUT_END, so a " ...
		// (+" in the middle of ordinary text is not taken as a cut.
		int i = s.lastIndexOf(CUT_MARK);
		return i >= 0 && s.endsWith(CUT_END) ? i : -1;
	}

	static String limit(String s) {
		return cut(s, ConfActiveTxDump.active_tx_dump_step_text_max_length);
	}

	/**
	 * Buckets follow {@link #content}'s own groups.
	 */
	static String type(Step s) {
		// Keep these groups in step with content(). Type 15, a secure message, falls in "msg".
		switch (s.getStepType()) {
			case 17:
				return "method";
			case 18:
				return "sql";
			case 8:
			case 21:
				return "dbc";
			case 19:
				return "httpc";
			case 7:
			case 22:
			case 15:
				return "msg";
			case 20:
				return "remote";
			case 5:
				return "socket";
			case 3:
				return "rs";
			case 6:
				return "stack";
			default:
				return "other";
		}
	}

	static String dbType(String url) {
		if (url != null && url.startsWith("jdbc:")) {
			// For example, "jdbc:oracle:thin:@h" finds ':' at 11 and gives "[ORACLE]". "jdbc::x"
			// finds it at 5 and falls back to "[DB]".
			int e = url.indexOf(':', 5);
			if (e > 5) {
				return "[" + url.substring(5, e).toUpperCase() + "]";
			}
		}
		return "[DB]";
	}

	static int elapsedOf(Step s) {
		// For a MessageStep the elapsed value comes from its time field instead of getElapsed().
		return s instanceof MessageStep ? ((MessageStep) s).time : s.getElapsed();
	}

	static int cpuOf(Step s) {
		// Only these four step classes carry a start CPU value. Every other step reports 0.
		if (s instanceof MethodStepX) {
			return ((MethodStepX) s).start_cpu;
		}
		if (s instanceof SqlStepX) {
			return ((SqlStepX) s).start_cpu;
		}
		if (s instanceof HttpcStepX) {
			return ((HttpcStepX) s).start_cpu;
		}
		if (s instanceof RemoteStep) {
			return ((RemoteStep) s).start_cpu;
		}
		return 0;
	}
}
