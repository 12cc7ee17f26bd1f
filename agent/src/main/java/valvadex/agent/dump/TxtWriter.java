/*
 * Renders the same model as plain text. write prints three or four header lines, then tx prints
 * each transaction's summary lines, its stack and a fixed-width step table. Unlike the JSON, the
 * active statement and the step content are printed as the model holds them. indent keeps texts of
 * several lines aligned under the content column.
 */
package valvadex.agent.dump;

import java.io.IOException;
import java.io.Writer;

import valvadex.agent.dump.ActiveTxDumpModel.StepRow;
import valvadex.agent.dump.ActiveTxDumpModel.Tx;
import valvadex.util.StringUtil;

/**
 * The dump as text to read: the header, then each transaction with its stack and a table of its steps.
 */
class TxtWriter {

	static final String ROW = "    %5s %5s  %-12s %7s %8s %6s  %s\n";
	/** a new line up to the content column of ROW */
	static final String NEXT_LINE = String.format("\n%55s", "");

	static void write(ActiveTxDumpModel m, Writer w) throws IOException {
		w.write("Active transaction dump  " + m.dateTime(m.dumpTime) + " " + m.tz + "  " + m.trigger
				+ (m.reason == null ? "" : " (" + m.reason + ")") + "\n");
		w.write("object   " + m.oname + " (oid " + m.oid + ", pcode " + m.pcode + ")  host " + m.host + "  pid " + m.pid
				+ "  agent " + m.agentVersion + "\n");
		w.write("running  " + m.total + ", shown " + m.txs.size() + ", steps of the " + m.stepsForSlowest
				+ " slowest (at most " + m.stepMax + " each), texts missing " + m.textMissing
				+ (m.plainValues() ? ", SQL with values" : "") + "\n");
		if (m.pack != null) {
			w.write("counter  " + m.pack.data + "\n");
		}
		for (int i = 0; i < m.txs.size(); i++) {
			tx(m, m.txs.get(i), w);
		}
	}

	static void tx(ActiveTxDumpModel m, Tx tx, Writer w) throws IOException {
		w.write("\n[" + tx.no + "] " + tx.name + (tx.method == null ? "" : "  " + tx.method) + "  txid " + tx.txid + "\n");
		w.write("    start " + m.dateTime(tx.startTime) + "  elapsed " + tx.elapsed + " ms  cpu "
				+ (tx.cpu < 0 ? "-" : tx.cpu + " ms") + "  status " + tx.status + "\n");
		w.write("    thread " + tx.thread + "\n");
		w.write("    ip " + (StringUtil.isEmpty(tx.ip) ? "-" : tx.ip) + "  login " + (tx.login == null ? "-" : tx.login) + "  wclientId " + tx.wclientId + "\n");
		if (tx.query != null) {
			w.write("    query " + tx.query + "\n");
		}
		w.write("    sql " + tx.sqlCount + " (" + tx.sqlTime + " ms)  fetch " + tx.fetchCount + " (" + tx.fetchTime
				+ " ms)  httpc " + tx.httpcCount + " (" + tx.httpcTime + " ms)  dbc " + tx.dbcTime + " ms\n");
		if (tx.activeSql != null) {
			w.write("    active SQL " + tx.activeElapsed + " ms: " + indent(tx.activeSql) + "\n");
		}
		if (tx.activeHttpc != null) {
			w.write("    active HTTPC " + tx.activeElapsed + " ms: " + tx.activeHttpc + "\n");
		}
		w.write("    stack\n");
		for (int i = 0; i < tx.stack.length; i++) {
			w.write("        at " + tx.stack[i] + "\n");
		}
		if (tx.stackMore > 0) {
			w.write("        ... " + tx.stackMore + " more\n");
		}
		w.write("    steps\n");
		w.write(String.format(ROW, "pstep", "step", "time", "gap", "elapsed", "cpu", "content"));
		for (int i = 0; i < tx.rows.size(); i++) {
			StepRow r = tx.rows.get(i);
			if (r.note != null) {
				// A note skips the table columns and prints indented 10 spaces.
				w.write("          " + r.note + "\n");
				continue;
			}
			// A step still running is marked in front of its content.
			String content = (r.running ? "(running) " : "") + r.content;
			// A negative pstep prints as -.
			w.write(String.format(ROW, r.pstep < 0 ? "-" : String.valueOf(r.pstep), String.valueOf(r.step), m.time(r.time),
					String.valueOf(r.gap), String.valueOf(r.elapsed), String.valueOf(r.cpu), indent(content)));
		}
	}

	/** Later lines of a text under the content column. */
	static String indent(String s) {
		return s == null ? "" : s.replace("\n", NEXT_LINE);
	}
}
