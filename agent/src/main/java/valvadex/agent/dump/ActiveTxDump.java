/*
 * Writes snapshots of active transactions to dump files, either automatically from a background
 * daemon thread or on demand. trigger records a pending reason and cycle time and wakes the single
 * thread. run takes that request, and runAuto applies the enabled flag and the minimum interval
 * before writing. writeNow enforces a 10-second spacing between successful manual dumps and writes
 * on the caller's thread. Both paths go through write, which admits one writer at a time; doWrite
 * then checks settings, directory and disk space, builds the model, writes and renames the files,
 * logs and runs cleanup.
 */
package valvadex.agent.dump;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class ActiveTxDump extends Thread {

	public static final String AUTO = "AUTO";
	public static final String MANUAL = "MANUAL";

	/** MANUAL 쓰기 최소 간격. */
	static final long MANUAL_MIN_INTERVAL = 10000L;
	static final int BUFFER = 64 * 1024;
	static final String NO_FILE_TYPE = "no dump file type enabled: active_tx_dump_json_enabled and active_tx_dump_txt_enabled are false";

	/** 최근 카운터. dump 모델을 만들 때 함께 넘긴다. */
	public static volatile CounterPack1 lastPack;

	/**
	 * Created lazily by getInstance under the class lock, so the thread is started at most once.
	 */
	private static ActiveTxDump instance;
	/**
	 * Guarded by the class lock; it is true while a write from either path is running.
	 */
	private static boolean busy;
	private static long lastAutoTime;
	private static long lastManualTime;
	private static boolean freeSpaceWarned;

	/**
	 * Only the latest AUTO request is kept: a trigger that arrives before the thread takes the
	 * previous one overwrites it, so bursts collapse into a single dump.
	 */
	private static String pendingTrigger;
	private static long pendingTime;

	private ActiveTxDump() {
	}

	public final static synchronized ActiveTxDump getInstance() {
		if (instance == null) {
			instance = new ActiveTxDump();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	/**
	 * AUTO dump 요청. 쓰기는 별도 스레드에서 한다.
	 */
	public static void trigger(String reason, long cycleTime) {
		// The first call creates and starts the thread, so callers never start it separately.
		ActiveTxDump th = getInstance();
		synchronized (th) {
			pendingTrigger = reason;
			pendingTime = cycleTime;
			th.notifyAll();
		}
	}

	/**
	 * MANUAL dump 요청. 짧은 간격 스팸이면 파일을 쓰지 않고 결과에 error를 담아 반환한다.
	 */
	public static Result writeNow() {
		long now = System.currentTimeMillis();
		synchronized (ActiveTxDump.class) {
			// Example: last success at 100000 and now 103500 gives wait 6500, so the reply says
			// retry after 7s (6500/1000+1).
			long wait = MANUAL_MIN_INTERVAL - (now - lastManualTime);
			if (wait > 0) {
				Logger.println("ActiveTxDump", "manual dump not written: too frequent, "
						+ (now - lastManualTime) + "ms since last < " + MANUAL_MIN_INTERVAL + "ms");
				return new Result(null, 0, "too frequent, retry after " + (wait / 1000 + 1) + "s");
			}
		}
		// The write runs outside the class lock, so no lock is held during file IO. Only a success
		// moves lastManualTime, so refused or failed attempts do not open a new 10-second window.
		Result r = write(MANUAL, null);
		if (r.error == null) {
			synchronized (ActiveTxDump.class) {
				lastManualTime = now;
			}
		} else {
			// error는 명령 응답에도 담기지만 에이전트 로그에도 남긴다.
			Logger.println("ActiveTxDump", "manual dump not written: " + r.error);
		}
		return r;
	}

	public void run() {
		for (;;) {
			String reason;
			long cycleTime;
			// The wait loop absorbs spurious wakeups, and the request is cleared inside the
			// monitor so the next trigger is not lost.
			synchronized (this) {
				while (pendingTrigger == null) {
					ThreadUtil.wait(this);
				}
				reason = pendingTrigger;
				cycleTime = pendingTime;
				pendingTrigger = null;
			}
			// Catching Throwable keeps the daemon loop alive after a failed dump.
			try {
				runAuto(reason, cycleTime);
			} catch (Throwable t) {
				Logger.println("ActiveTxDump", 60, t);
			}
		}
	}

	/** AUTO 조건 검사 — active_tx_dump_interval보다 짧으면 dump를 남기지 않는다. */
	private static void runAuto(String reason, long cycleTime) {
		if (!ConfActiveTxDump.active_tx_dump_enabled) {
			return;
		}
		// Compares against the last accepted cycle time, not the wall clock. Example: interval
		// 60000, last 120000, cycle 150000 gives elapsed 30000, so the dump is skipped.
		long elapsed = cycleTime - lastAutoTime;
		if (elapsed < ConfActiveTxDump.active_tx_dump_interval) {
			DumpDir.debug("skip auto dump: " + elapsed + "ms since last cycle < interval "
					+ ConfActiveTxDump.active_tx_dump_interval + "ms");
			return;
		}
		// Set before writing, so a failed write still uses up this interval.
		lastAutoTime = cycleTime;
		Result r = write(AUTO, reason);
		if (r.error != null) {
			Logger.println("ActiveTxDump", 60, "auto dump not written: " + r.error);
		}
	}

	/** 동시 쓰기 금지(busy). 1명 점유 중 다른 요청은 즉시 거부한다. */
	static Result write(String trigger, String reason) {
		// Test and set happen in one block, so a second caller gets "busy" at once instead of
		// waiting. The finally block clears the flag even when doWrite throws.
		synchronized (ActiveTxDump.class) {
			if (busy) {
				return new Result(null, 0, "busy");
			}
			busy = true;
		}
		try {
			return doWrite(trigger, reason);
		} catch (Throwable t) {
			Logger.println("ActiveTxDump", 60, t);
			return new Result(null, 0, String.valueOf(t));
		} finally {
			synchronized (ActiveTxDump.class) {
				busy = false;
			}
		}
	}

	private static Result doWrite(String trigger, String reason) throws IOException {
		boolean json = ConfActiveTxDump.active_tx_dump_json_enabled;
		boolean txt = ConfActiveTxDump.active_tx_dump_txt_enabled;
		if (!json && !txt) {
			return new Result(null, 0, NO_FILE_TYPE);
		}
		File root = DumpDir.getDir();
		if (!root.exists()) {
			// The return value is ignored; the isDirectory check below decides.
			root.mkdirs(); // best-effort
		}
		if (!root.isDirectory()) {
			return new Result(null, 0, "cannot create dump directory " + root.getPath());
		}
		String lowDisk = checkFreeSpace(root);
		if (lowDisk != null) {
			return new Result(null, 0, lowDisk);
		}
		long t0 = DateUtil.nanoToMillis();
		ActiveTxDumpModel m = ActiveTxDumpModel.build(trigger, reason, lastPack);
		long captureMs = DateUtil.nanoToMillis() - t0;
		// The id is chosen and the files are written under DumpDir.LOCK, which the delete command
		// and cleanup also use.
		synchronized (DumpDir.LOCK) {
			String id = DumpDir.newId(root, new Date(m.dumpTime));
			if (id == null) {
				return new Result(null, 0, "too many dumps in one second");
			}
			File hour = DumpDir.hourDir(root, id);
			if (!hour.isDirectory() && !hour.mkdirs()) {
				return new Result(null, 0, "cannot create dump directory " + hour.getPath());
			}
			long t1 = DateUtil.nanoToMillis();
			String error = writeFiles(m, hour, id, json, txt);
			if (error != null) {
				return new Result(null, 0, error);
			}
			// 꺼진 타입은 크기 대신 off로 표시한다.
			String txtBytes = txt ? String.valueOf(new File(hour, id + ".txt").length()) : "off";
			String jsonBytes = json ? String.valueOf(new File(hour, id + ".json").length()) : "off";
			// 성공 요약 1줄 — 파라미터값 제외.
			Logger.println("ActiveTxDump", "dump " + id + " trigger=" + trigger
					+ (reason == null ? "" : " reason=" + reason) + " tx=" + m.txs.size() + "/" + m.total
					+ " txt=" + txtBytes + " json=" + jsonBytes + (m.plainValues() ? " values=plain" : "")
					+ " capture=" + captureMs + "ms write=" + (DateUtil.nanoToMillis() - t1) + "ms");
			// Cleanup runs only after a successful write, still under the lock, using the day,
			// file-count and MB limits.
			DumpCleanup.cleanup(root, ConfActiveTxDump.active_tx_dump_keep_days, ConfActiveTxDump.active_tx_dump_keep_files,
					ConfActiveTxDump.active_tx_dump_keep_mb);
			return new Result(id, m.dumpTime, null);
		}
	}

	/**
	 * `.tmp`에 쓴 뒤 `.txt → .json` 순서로 rename한다.
	 * 실패하면 `.tmp`와 최종 파일을 모두 지우고 사유를 반환한다.
	 */
	static String writeFiles(ActiveTxDumpModel m, File hour, String id, boolean json, boolean txt) {
		File txtFile = new File(hour, id + ".txt");
		File jsonFile = new File(hour, id + ".json");
		File txtTmp = new File(hour, id + ".txt.tmp");
		File jsonTmp = new File(hour, id + ".json.tmp");
		try {
			// Both temporary files are written before any rename, so a failed write leaves no
			// final file. If the json rename fails after the txt rename, the catch deletes the txt
			// file.
			if (txt) {
				writeFile(txtTmp, m, true);
			}
			if (json) {
				writeFile(jsonTmp, m, false);
			}
			if ((txt && !txtTmp.renameTo(txtFile)) || (json && !jsonTmp.renameTo(jsonFile))) {
				throw new IOException("cannot rename " + txtTmp.getName() + " / " + jsonTmp.getName());
			}
			return null;
		} catch (Throwable t) {
			// 최종 파일 쌍이 일부만 남지 않도록 `.tmp`와 최종 파일을 함께 치운다.
			boolean d1 = delete(txtTmp);
			boolean d2 = delete(jsonTmp);
			boolean d3 = delete(txtFile);
			boolean d4 = delete(jsonFile);
			Logger.println("ActiveTxDump", 60, "dump " + id + " not written: " + t
					+ " removed=" + d1 + "," + d2 + "," + d3 + "," + d4);
			return "write failed: " + t;
		}
	}

	private static void writeFile(File tmp, ActiveTxDumpModel m, boolean text) throws IOException {
		Writer w = null;
		try {
			// UTF-8 output through a 64 KB buffer. It is flushed explicitly and closed in finally,
			// even when the writer throws.
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"), BUFFER);
			if (text) {
				TxtWriter.write(m, w);
			} else {
				JsonWriter.write(m, w);
			}
			w.flush();
		} finally {
			FileUtil.close(w);
		}
	}

	private static boolean delete(File f) {
		return !f.exists() || f.delete();
	}

	/**
	 * dump 쓰기 전 여유 공간 검사.
	 * 측정할 수 없으면 검사를 건너뛰고 처음 한 번만 로그로 알린다.
	 */
	static String checkFreeSpace(File dir) {
		long free = usableMb(dir);
		long min = ConfActiveTxDump.active_tx_dump_min_free_mb;
		DumpDir.debug("free space " + free + "MB min " + min + "MB dir=" + dir.getPath());
		// A negative value means the space cannot be measured. The warning is logged once per JVM,
		// and the check is skipped rather than blocking dumps.
		if (free < 0) {
			if (!freeSpaceWarned) {
				freeSpaceWarned = true;
				Logger.println("ActiveTxDump", "free disk space cannot be measured on this JVM; "
						+ "active_tx_dump_min_free_mb is not applied");
			}
			return null;
		}
		// Example: free 300 and min 500 give "disk space low: 300MB < 500MB (dir)".
		if (free < min) {
			return "disk space low: " + free + "MB < " + min + "MB (" + dir.getPath() + ")";
		}
		return null;
	}

	/** 사용 가능 공간(MB). 측정 불가(JDK6 미만/예외)는 -1. */
	static long usableMb(File dir) {
		// File.getUsableSpace does not exist on Java 5, so -1 is returned there.
		if (SystemUtil.IS_JAVA_1_5) {
			return -1;
		}
		try {
			// Integer division truncates, so 1.5 MB of free space reports as 1.
			return dir.getUsableSpace() / (1024 * 1024);
		} catch (Throwable t) {
			return -1;
		}
	}

	/** 쓰기 결과. error가 not-null이면 dump는 기록되지 않았다 (id=null). */
	public static class Result {

		public final String id;
		public final long time;
		public final String error;

		Result(String id, long time, String error) {
			this.id = id;
			this.time = time;
			this.error = error;
		}
	}
}
