/*
 * Takes a snapshot of transactions that are still running and turns them into plain objects for a
 * dump report. build() first records agent identity and per-dump settings, then picks eligible
 * traces, longest-running first, and captures each one into a Tx with its step rows. A failure or
 * a trace that ends mid-capture only drops that one transaction. identity() must run before
 * capture(), because it sets stepMax and the per-dump plain-value helper that capture() and
 * stepText use. candidates() fills total as it walks the traces.
 */
package valvadex.agent.dump;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import valvadex.Version;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.control.ActiveTx;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.CompareUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * 활성 트랜잭션 덤프 데이터 모델 — 실행 중 TraceContext 를 렌더용 POJO 로 스냅샷.
 * 트레이스 단위 예외 격리.
 */
public class ActiveTxDumpModel {
	/**
	 * The start row is step 1 and collected steps are index+2, so 0 never collides with a real
	 * step number.
	 */
	public static final int RUNNING_STEP = 0; // 덤프 시점 실행 중 row 의 step 번호
	/**
	 * Indexed by the act_status value; capture() prints any status outside this range as its raw
	 * number.
	 */
	static final String[] STATUS = { "METHOD", "SQL", "HTTPC", "DBC", "SOCKET" };
	static final Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext>> ELAPSED_DESC = new Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext>>() {
		public int compare(LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o1, LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o2) {
			// Longer elapsed time sorts first (500 before 300). Equal elapsed times fall back to
			// ascending txid (7 before 9), so the order is deterministic.
			int x = CompareUtil.compareTo(o2.getValue().currentElapsed, o1.getValue().currentElapsed);
			return x != 0 ? x : CompareUtil.compareTo(o1.getValue().txid, o2.getValue().txid);
		}
	};

	// meta
	final long dumpTime;
	final String trigger, reason;
	String tz, oname;
	int oid;
	long pcode;
	String host;
	int pid;
	String agentVersion;
	CounterPack1 pack;
	/**
	 * total counts every eligible trace, including those cut by max_count. textMissing is copied
	 * from stepText after capture.
	 */
	int total, stepMax, stepsForSlowest, textMissing;

	final List<Tx> txs = new ArrayList<Tx>();
	private final DumpStepText stepText = new DumpStepText(); // render text + plain step 생산
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	ActiveTxDumpModel(long dumpTime, String trigger, String reason) {
		this.dumpTime = dumpTime;
		this.trigger = trigger;
		this.reason = reason;
	}

	static ActiveTxDumpModel build(String trigger, String reason, CounterPack1 pack) {
		long t0 = System.currentTimeMillis();
		ActiveTxDumpModel m = new ActiveTxDumpModel(t0, trigger, reason);
		m.identity(pack);
		List<TraceContext> list = m.candidates();
		int stepTxMax = ConfActiveTxDump.active_tx_dump_step_tx_max;
		int skipped = 0;
		for (int i = 0; i < list.size(); i++) {
			TraceContext ctx = list.get(i);
			try {
				// Numbering and the step budget both use the written count, so they stay contiguous
				// when candidates are skipped.
				Tx tx = m.capture(ctx, m.txs.size() + 1, m.txs.size() < stepTxMax);
				// A null result means the trace closed or had no thread; it is counted as skipped,
				// not as a failure.
				if (tx == null) {
					skipped++;
				} else {
					m.txs.add(tx);
				}
			} catch (Throwable t) { // 트레이스 단위 예외 격리
				skipped++;
				if (Logger.checkOk("ActiveTxDump-capture", 60))
					Logger.println("ActiveTxDump", "capture failed txid=" + ctx.txid + " " + t);
			}
		}
		// Only the first stepTxMax written transactions asked for steps. With stepTxMax=3 and 10
		// written this gives 3, and it gives 0 when stepMax disables steps.
		m.stepsForSlowest = m.stepMax > 0 ? Math.min(stepTxMax, m.txs.size()) : 0;
		m.textMissing = m.stepText.missingCount;
		DumpDir.debug("captured total=" + m.total + " candidates=" + list.size() + " written=" + m.txs.size() + " skipped=" + skipped
				+ " stepsForSlowest=" + m.stepsForSlowest + " steps=" + m.stepRowCount() + " textMissing=" + m.textMissing + " "
				+ (System.currentTimeMillis() - t0) + "ms cache " + DumpTextCache.sizes()
				+ (m.plainValues() ? " " + m.stepText.plain.counts() : ""));
		return m;
	}

	void identity(CounterPack1 p) {
		final SecurityMaster secu = SecurityMaster.getInstance();
		this.pack = p;
		// The zone offset is formatted at dumpTime in the JVM default time zone.
		this.tz = new SimpleDateFormat("Z").format(new Date(dumpTime));
		this.oname = secu.ONAME;
		this.oid = secu.OID;
		this.pcode = secu.PCODE;
		this.host = SysJMX.getHostName();
		this.pid = SysJMX.getProcessPID();
		this.agentVersion = Version.getVersion();
		this.stepMax = ConfActiveTxDump.active_tx_dump_step_max;
		this.stepText.plain = ConfActiveTxDump.active_tx_dump_sql_plain_enabled ? new DumpSqlPlain() : null; // 매 dump refresh
	}

	boolean plainValues() {
		return stepText.plain != null;
	}

	/** 경과시간 desc 정렬 -> max 개만 선정. total 은 대상 트랜잭션 전체 수. */
	List<TraceContext> candidates() {
		// Iteration follows the ELAPSED_DESC order, so the max limit keeps the longest-running
		// transactions.
		LongKeyLinkedMap<TraceContext> m = TraceContextManager.getContextList().sortOut(ELAPSED_DESC);
		int max = ConfActiveTxDump.active_tx_dump_max_count;
		List<TraceContext> out = new ArrayList<TraceContext>();
		Enumeration<TraceContext> en = m.values();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null || ctx.closed || !ctx.addActiveTxListEnabled)
				continue; // 종료/비대상 트랜잭션 skip
			// This counts before the max check, so the header can show how many eligible
			// transactions were left out.
			total++;
			if (out.size() < max)
				out.add(ctx);
		}
		return out;
	}

	Tx capture(TraceContext ctx, int no, boolean withSteps) throws IOException {
		Thread t = ctx.thread;
		if (ctx.closed || t == null)
			return null;
		// Passing 0 asks detailOf for no steps when this transaction is past the step budget.
		MapValue d = ActiveTx.detailOf(ctx, withSteps ? this.stepMax : 0);
		// now is taken after the snapshot, and startTime is derived from it. For example,
		// now=10000 and elapsed=250 give startTime=9750.
		long now = System.currentTimeMillis();
		if (ctx.closed)
			return null; // 스냅샷 생성 중 종료된 트랜잭션은 skip
		Tx tx = new Tx();
		tx.no = no;
		tx.txid = d.getLong("txid");
		tx.name = d.getText("tx_name");
		tx.urlHash = d.getInt("tx_hash");
		tx.method = d.getText("method");
		tx.elapsed = d.getInt("elapsed");
		tx.dumpTime = now;
		tx.startTime = now - tx.elapsed;
		// -1 marks "no cpu time reported", so it is not confused with a real 0.
		tx.cpu = d.containsKey("cputime") ? d.getInt("cputime") : -1;
		int st = d.getInt("act_status");
		// For example, 1 maps to "SQL" and 7 maps to "7".
		tx.status = (st >= 0 && st < STATUS.length) ? STATUS[st] : String.valueOf(st);
		tx.thread = "[" + d.getLong("threadId") + "] " + t.getName() + " " + d.getText("threadStateName");
		counts(tx, d);
		client(tx, d, ctx);
		active(tx, d, ctx);
		stack(tx, d);
		rows(tx, d, withSteps);
		return tx;
	}

	void counts(Tx tx, MapValue d) {
		tx.dbcTime = d.getInt("dbcTime");
		tx.sqlCount = d.getInt("sqlCount");
		tx.sqlTime = d.getInt("sqlTime");
		tx.fetchCount = d.getInt("fetchCount");
		tx.fetchTime = d.getLong("fetchTime");
		tx.httpcCount = d.getInt("httpcCount");
		tx.httpcTime = d.getInt("httpcTime");
		tx.mtid = d.getLong("mtid");
		tx.mdepth = d.getInt("mdepth");
		tx.mcaller = d.getLong("mcaller");
		tx.mcallerStep = d.getLong("mcaller_step");
	}

	void client(Tx tx, MapValue d, TraceContext ctx) {
		Value ip = d.get("ip");
		// The ip may arrive as text or as an int-encoded address; an int goes through IPUtil.
		tx.ip = ip instanceof TextValue ? ((TextValue) ip).value : IPUtil.toString(d.getInt("ip"));
		tx.wclientId = d.getLong("wclientId");
		tx.login = ctx.login; // login 은 ctx 에서
		Configure conf = Configure.getInstance();
		String q = d.getText("http_query");
		// The query is kept only when active query capture is enabled and the query is non-empty,
		// cut to http_query_max_length.
		if (conf.active_http_query_enabled && StringUtil.isNotEmpty(q))
			tx.query = StringUtil.limiting(q, conf.http_query_max_length);
	}

	void active(Tx tx, MapValue d, TraceContext ctx) {
		if (d.containsKey("act_sql")) {
			int hash = d.getInt("act_sql");
			tx.activeElapsed = d.getInt("act_elapsed");
			SqlStepX s = ctx.sql;
			// ctx.sql is used only if it is still the statement the snapshot reported; otherwise
			// it may already be a later statement.
			boolean same = s != null && s.hash == hash;
			// For example, elapsed=1200 and start_time=900 give 300; max() stops a negative
			// result.
			if (same) tx.activeElapsed = Math.max(0, tx.elapsed - s.start_time); // 트랜잭션 경과시간 - 활성 step 시작시간
			String raw = ctx.sqlText;
			int max = ConfActiveTxDump.active_tx_dump_sql_max_length;
			if (same && raw != null) {
				tx.activeSql = DumpStepText.cut(stepText.active(raw, s), max);
				tx.activeStep = s; // 활성 SQL params 표시용
			} else {
				String cached = DumpTextCache.get(DataTextAgent.TYPE_SQL, hash);
				// When the live text cannot be used, the text cache by hash is tried; if that has
				// nothing, stepText.missing supplies the placeholder.
				tx.activeSql = cached != null ? DumpStepText.cut(stepText.cached(cached), max) : stepText.missing("sql", hash);
			}
		} else if (d.containsKey("act_httpc")) {
			tx.activeElapsed = d.getInt("act_elapsed");
			if (ctx.active_httpc_hash == d.getInt("act_httpc"))
				tx.activeElapsed = Math.max(0, tx.elapsed - ctx.httpc_stime); // ctx 와 같은 httpc 일 때만 재계산
			String h = d.getText("act_httpc_host");
			int port = d.getInt("act_httpc_port");
			// host:port + url (cache 우선, 없으면 ctx.httpc_url)
			String url = DumpTextCache.get(DataTextAgent.TYPE_URL, d.getInt("act_httpc"));
			if (url == null) url = ctx.httpc_url;
			// For example, "api", 8080 and "/v1" give "api:8080/v1". A port of 0 or less drops the
			// ":port" part, and a null host or url becomes empty.
			tx.activeHttpc = (h == null ? "" : h) + (port > 0 ? ":" + port : "") + (url == null ? "" : url);
		}
	}

	void stack(Tx tx, MapValue d) {
		ListValue cs = d.getList("callstack");
		int n = cs == null ? 0 : cs.size();
		// The stack is capped by config. With 40 frames and depth 25, stackMore is 15.
		int depth = Math.min(n, ConfActiveTxDump.active_tx_dump_stack_depth);
		tx.stack = new String[depth];
		for (int i = 0; i < depth; i++)
			tx.stack[i] = cs.getString(i);
		tx.stackMore = n - depth;
	}

	/** step row 생성. step 번호: start=1, running=0, 수집 step=index+2. */
	void rows(Tx tx, MapValue d, boolean withSteps) throws IOException {
		// pstep -1 means no parent; the row is timed at the derived startTime.
		StepRow start = new StepRow(-1, 1, tx.startTime, 0, 0, "Start Transaction");
		start.type = "start";
		tx.rows.add(start);
		String note;
		long prev = 0; // 마지막 수집 step 의 start_time (dump row gap 기준)
		// When steps are skipped, a single note row takes their place and prev stays 0, so the
		// dump row's gap equals the whole elapsed time.
		if ((note = stepNote(d, withSteps)) != null) {
			StepRow r = new StepRow(-1, -1, 0, 0, 0, null);
			r.note = note;
			tx.rows.add(r);
		} else {
			prev = addSteps(tx, d.getMap("profileStep"));
		}
		// The gap is measured from the last collected step's start. With elapsed 800 and the last
		// step at 650, the gap is 150.
		StepRow mark = new StepRow(-1, RUNNING_STEP, tx.dumpTime, gap(tx.elapsed, prev), tx.elapsed, "Running at dump time");
		mark.type = "dump"; // 덤프 시점 row (elapsed=트랜잭션 경과시간)
		tx.rows.add(mark);
	}

	/**
	 * The checks run in order (global stepMax, per-transaction budget, profiling off), and the
	 * first match supplies the note.
	 */
	String stepNote(MapValue d, boolean withSteps) {
		if (this.stepMax <= 0)
			return "steps not captured: active_tx_dump_step_max=0";
		if (!withSteps)
			return "steps not captured: active_tx_dump_step_tx_max";
		MapValue ps = d.getMap("profileStep");
		if (ps == null || ps.getInt("mode") == 0) // mode 0 = profile off
			return "steps not available: transaction is not profiled";
		return null;
	}

	/** controller steps 디코드 -> render rows 추가. return 마지막 step.start_time(gap 계산 basis). */
	long addSteps(Tx tx, MapValue ps) throws IOException {
		Value blob = ps.get("steps");
		// If steps are missing or not a blob, no step rows are added and 0 is returned as the gap
		// basis.
		if (!(blob instanceof BlobValue))
			return 0;
		Step[] steps = Step.toObjects(((BlobValue) blob).value);
		IntSet open = new IntSet(); // 진행중 step index (Step.index 와 같은 0-based)
		ListValue ai = ps.getList("active_index");
		// active_index lists the step indexes that were still open at snapshot time.
		for (int i = 0; ai != null && i < ai.size(); i++)
			open.put(ai.getInt(i));
		long prev = 0;
		for (int i = 0; i < steps.length; i++) {
			Step s = steps[i];
			int tm = s.start_time;
			boolean isOpen = open.contains(s.index); // 배열 position 이 아닌 step index 기준
			// Parent and step numbers share the +2 offset, and a negative parent becomes -1. An
			// open step's elapsed is time so far, so tm=300 with elapsed=1000 gives 700.
			StepRow r = new StepRow(s.parent < 0 ? -1 : s.parent + 2, s.index + 2, tx.startTime + tm, gap(tm, prev),
					isOpen ? tx.elapsed - tm : DumpStepText.elapsedOf(s), null);
			r.running = isOpen;
			r.cpu = DumpStepText.cpuOf(s);
			r.type = DumpStepText.type(s);
			r.content = stepText.content(r, s);
			tx.rows.add(r);
			// prev follows array order; gap() clamps to 0 if a later step starts earlier.
			prev = tm;
		}
		return prev;
	}

	/** 음수 gap = 0. */
	static int gap(long tm, long prev) {
		// For example, tm=100 and prev=250 give 0, and tm=400 and prev=250 give 150.
		return (int) (tm > prev ? tm - prev : 0);
	}

	int stepRowCount() { // header 집계용(모든 row, running/start/dump 포함)
		int n = 0;
		for (int i = 0; i < txs.size(); i++)
			n += txs.get(i).rows.size();
		return n;
	}

	/** render formatting: yyyy-MM-dd HH:mm:ss.SSS / HH:mm:ss.SSS. */
	String dateTime(long t) { return dateTimeFormat.format(new Date(t)); }
	/**
	 * Uses the same instance formatter pattern as dateTime but without the date part.
	 */
	String time(long t) { return timeFormat.format(new Date(t)); }

	// ---------- 모델 ----------
	static class Tx {
		/**
		 * A 1-based sequence in written order, with no gaps left by skipped candidates.
		 */
		int no;
		long txid;
		String name;
		int urlHash;
		String method;
		String query;
		long startTime, dumpTime;
		/**
		 * cpu is -1 when the snapshot had no cputime.
		 */
		int elapsed, cpu;
		String status;
		String thread;
		// counter
		int dbcTime, sqlCount, sqlTime, fetchCount, httpcCount, httpcTime, mdepth;
		long fetchTime, mtid, mcaller, mcallerStep, wclientId;
		String ip, login;
		// active (act_* 전용)
		String activeSql, activeHttpc;
		/**
		 * Set only when the live SQL step matches the snapshot's active hash.
		 */
		SqlStepX activeStep;
		int activeElapsed;
		String[] stack;
		int stackMore;
		/**
		 * The order is the start row, then either a note row or the collected steps, then the
		 * dump-time row.
		 */
		final List<StepRow> rows = new ArrayList<StepRow>();
	}

	/** render 용 step row. */
	static class StepRow {
		/**
		 * -1 when the row has no parent step.
		 */
		final int pstep;
		final int step;
		/**
		 * Absolute wall-clock milliseconds, built from the transaction's startTime plus the step
		 * offset.
		 */
		final long time;
		/**
		 * gap is the time since the previous row's start; elapsed is the step's own duration, or
		 * its time so far if it is still running.
		 */
		final int gap, elapsed;
		String content;
		String type; // step 종류명
		int cpu; // step cpu time
		boolean running, textMissing;
		String note;
		SqlStepX sql; // SQL step
		StepRow(int pstep, int step, long time, int gap, int elapsed, String content) {
			this.pstep = pstep;
			this.step = step;
			this.time = time;
			this.gap = gap;
			this.elapsed = elapsed;
			this.content = content;
		}
	}
}
