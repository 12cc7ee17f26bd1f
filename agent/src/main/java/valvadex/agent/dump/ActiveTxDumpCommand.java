package valvadex.agent.dump;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.Value;
import valvadex.org.json.JSONArray;
import valvadex.util.Base64;
import valvadex.util.DateUtil;
import valvadex.util.StringUtil;

/**
 * active tx dump 명령 처리. `cmd`로 분기하고 모든 결과/상태는 응답 ParamPack에 채운다.
 *
 * 실패 시 error에 사유를 채운다.
 *
 * 응답 크기: 설정한도의 절반(최소 8KB)을 하드캡으로 두고 soft 목표는 그 이하로 둔다.
 * 단일 항목이 예산을 넘으면 본문을 partPos부터 잘라 part에 담고 partNext를 돌려준다.
 */
public class ActiveTxDumpCommand {

	static final int TX_DEFAULT = 100;
	/** ptotal 상한. */
	static final int TX_MAX = 200;
	/** tx 응답의 soft 목표 — 하드캡과 이 값의 최소를 쓴다. */
	static final int TX_SOFT_BYTES = 512 * 1024;
	static final int TEXT_BYTES = 256 * 1024;
	/** delete 1회 처리 id 상한. */
	static final int DELETE_MAX = 100;
	/** 응답 예산 하한. */
	static final int MIN_REPLY_BYTES = 8 * 1024;

	/**
	 * Only IOException is turned into an error reply; other exceptions leave this method. Every
	 * handled command gets one debug line and, if error is set, a failure log entry.
	 */
	public static void handle(ParamPack p) {
		String cmd = p.getText("cmd");
		long t0 = DateUtil.nanoToMillis(); // write 경로와 같은 클럭
		// 각 핸들러는 자기 결과를 summary로 반환한다. 디버그 모드에서만 timing과 함께
		// 한 줄로 남기고, 실패는 logFailure가 남긴다.
		String done;
		try {
			File root = DumpDir.getDir();
			if ("dump".equals(cmd)) {
				done = dump(p);
			} else if ("list".equals(cmd)) {
				done = new DumpList(root, p, System.currentTimeMillis()).run(p);
			} else if ("header".equals(cmd)) {
				done = header(p, root);
			} else if ("tx".equals(cmd)) {
				done = tx(p, root);
			} else if ("text".equals(cmd)) {
				done = text(p, root);
			} else if ("param".equals(cmd)) {
				done = param(p, root);
			} else if ("delete".equals(cmd)) {
				done = delete(p, root);
			} else {
				p.put("error", "unknown cmd");
				done = "unknown";
			}
		} catch (IOException e) {
			p.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
			done = "failed " + e;
		}
		DumpDir.debug("cmd=" + cmd + " " + done + " " + (DateUtil.nanoToMillis() - t0) + "ms");
		logFailure(p, cmd);
	}

	/**
	 * error가 채워진 응답을 에이전트 로그에도 남긴다. cmd/id는 길이를 제한하고,
	 * 명령별로 Logger.checkOk 빈도 제한을 둔다. dump 실패는 writeNow가 이미 로그한다.
	 */
	static void logFailure(ParamPack p, String cmd) {
		String error = p.getText("error");
		if (error == null || "dump".equals(cmd)) {
			return;
		}
		// The rate limit is keyed per command, so repeated failures of one command do not silence
		// failure logs for the others.
		if (!Logger.checkOk("ActiveTxDump-" + cmd, 10)) {
			return;
		}
		String id = p.getText("id");
		// cmd and id come from the request and are truncated so an oversized value cannot flood
		// the log.
		Logger.println("ActiveTxDump", "cmd=" + StringUtil.truncate(String.valueOf(cmd), 20)
				+ (id == null ? "" : " id=" + StringUtil.truncate(id, 100))
				+ " failed: " + error);
	}

	/**
	 * dump 명령 — 명령 스레드에서 즉시 쓰기 시도한다(busy면 거부).
	 * 성공 시 id/time을 채운다.
	 */
	static String dump(ParamPack p) {
		ActiveTxDump.Result r = ActiveTxDump.writeNow();
		if (r.error != null) {
			p.put("error", r.error);
			return "refused " + r.error;
		}
		p.put("id", r.id);
		p.put("time", r.time);
		return "written " + r.id;
	}

	/** header — .json 파일에서 헤더 부분만 읽어 문자열로 반환. */
	static String header(ParamPack p, File root) throws IOException {
		File f = file(p, root, p.getText("id"), ".json");
		if (f == null) {
			return "rejected " + p.getText("error");
		}
		String h = DumpFileReader.header(f);
		p.put("header", h);
		return "id=" + p.getText("id") + " chars=" + h.length();
	}

	/** tx 블록 페이지네이션 (pos/next/size) + 블록 내부 분할. */
	static String tx(ParamPack p, File root) throws IOException {
		File f = file(p, root, p.getText("id"), ".json");
		if (f == null) {
			return "rejected " + p.getText("error");
		}
		int hard = replyLimit();
		// soft never exceeds hard. With net_send_max_bytes 2,000,000, hard is 1,000,000 and soft
		// is 524,288. With 10,000, both are 8,192.
		int soft = Math.min(TX_SOFT_BYTES, hard);
		int n = p.getInt("ptotal");
		// A missing, zero or negative ptotal gives 100 blocks; requests above 200 are capped at
		// 200.
		int max = n <= 0 ? TX_DEFAULT : Math.min(n, TX_MAX);
		long pos = p.getLong("pos");
		long partPos = p.getLong("partPos");
		DumpFileReader.Page page = DumpFileReader.blocks(f, pos, partPos, max, soft, hard);
		// A reply carries either a slice of one oversized block or a list of whole blocks, never
		// both.
		if (page.part != null) {
			p.put("part", page.part);
			p.put("partNext", page.partNext);
		} else {
			ListValue blocks = p.newList("blocks");
			for (int i = 0; i < page.blocks.size(); i++) {
				blocks.add(page.blocks.get(i));
			}
		}
		p.put("next", page.next);
		p.put("size", page.size);
		return "id=" + p.getText("id") + " pos=" + pos + " partPos=" + partPos
				+ " blocks=" + page.blocks.size()
				+ " part=" + (page.part == null ? "-" : page.part.length() + "ch partNext=" + page.partNext)
				+ " next=" + page.next + " size=" + page.size
				+ " soft=" + soft + " hard=" + hard;
	}

	/** text 커서 페이징. 0 이하나 예산(TEXT_BYTES와 응답 한도의 작은 값) 초과 요청은 예산으로, 4 미만은 4로 맞춘다. */
	static String text(ParamPack p, File root) throws IOException {
		File f = file(p, root, p.getText("id"), ".txt");
		if (f == null) {
			return "rejected " + p.getText("error");
		}
		int cap = Math.min(TEXT_BYTES, replyLimit());
		int length = p.getInt("length");
		// With cap 262,144, length 0 becomes 262,144, 2 becomes 4, and 300,000 becomes 262,144.
		if (length <= 0 || length > cap) {
			length = cap;
		} else if (length < 4) {
			length = 4;
		}
		DumpFileReader.Chunk c = DumpFileReader.chunk(f, p.getLong("pos"), length);
		// -1 tells the caller the end of the file was reached.
		long next = c.end < c.size ? c.end : -1;
		p.put("start", c.start);
		p.put("end", c.end);
		p.put("next", next);
		p.put("size", c.size);
		p.put("text", c.text);
		return "id=" + p.getText("id") + " pos=" + p.getLong("pos") + " length=" + length
				+ " start=" + c.start + " end=" + c.end + " next=" + next
				+ " size=" + c.size + " chars=" + c.text.length();
	}

	/**
	 * param — dump의 sqlParams 항목 하나를 찾아 sql과 파라미터 값을 돌려준다.
	 * passwd는 응답에서 지운다. 기본 키가 아니면 passwd가 파라미터 키와 맞을 때만 평문을 넣고,
	 * 그렇지 않거나 복호화에 실패하면 값이 있던 p1/p2에 상태 문구를 넣는다.
	 */
	static String param(ParamPack p, File root) throws IOException {
		String passwd = p.getText("passwd");
		// Removed before any check or lookup, so the password is never echoed back in the reply,
		// even when the request is rejected.
		p.remove("passwd");
		File f = file(p, root, p.getText("id"), ".json");
		if (f == null) {
			return "rejected " + p.getText("error");
		}
		int no = p.getInt("no");
		String step = p.getText("step");
		String at = "id=" + p.getText("id") + " no=" + no
				+ " step=" + StringUtil.truncate(String.valueOf(step), 20);
		try {
			DumpFileReader.Param e = no > 0 && step != null ? DumpFileReader.param(f, no, step) : null;
			if (e == null) {
				p.put("error", "not found");
				return at + " not found";
			}
			p.put("sql", e.text);
			// With the default key the values are decoded without a password. With any other key,
			// the password must match the parameter key.
			boolean keyed = !ParamSecurity.checkDefaultKey();
			if (keyed && StringUtil.isEmpty(passwd)) {
				return at + " " + state(p, e.values, "password required");
			}
			if (keyed && !ParamSecurity.isParamKey(passwd)) {
				return at + " wrong key " + state(p, e.values, "decoding failed");
			}
			// Entry layout used here: index 0 holds p1, index 1 holds p2, both base64, and index 2
			// is passed as a byte.
			String[] v = DumpSqlPlain.values(bytes(e.values, 0), bytes(e.values, 1), (byte) e.values.getInt(2));
			if (v == null) {
				return at + " key changed " + state(p, e.values, "decoding failed");
			}
			if (v[0] != null) {
				p.put("p1", v[0]);
			}
			if (v[1] != null) {
				p.put("p2", v[1]);
			}
			p.put("mergeSql", new DumpSqlPlain().merge(e.text, v[0], v[1]));
			return at + " values";
		} catch (RuntimeException t) {
			throw new IOException("invalid sqlParams entry: " + t);
		}
	}

	/**
	 * 값이 있는 p1/p2 필드에 상태 문구를 넣고 그 문구를 반환한다.
	 */
	static String state(ParamPack p, JSONArray e, String value) {
		if (!e.isNull(0)) {
			p.put("p1", value);
		}
		if (!e.isNull(1)) {
			p.put("p2", value);
		}
		return value;
	}

	/** sqlParams 한 값 base64(String)를 복호할 바이트로. null이면 null. */
	static byte[] bytes(JSONArray e, int i) throws IOException {
		if (e.isNull(i)) {
			return null;
		}
		try {
			return Base64.decode(e.getString(i));
		} catch (Exception t) {
			throw new IOException("invalid sqlParams entry: " + t);
		}
	}

	/**
	 * delete — ids 다건 삭제. DumpDir.LOCK 안에서 지우고, 삭제한 dump의
	 * 시간 디렉터리를 모아 빈 디렉터리를 정리한다.
	 * 결과는 deleted/failedId/failedReason 리스트로 채우고 summary는 "deleted=N failed=N"이다.
	 */
	static String delete(ParamPack p, File root) {
		Value v = p.get("ids");
		// A non-list ids value is treated the same as a missing one.
		ListValue ids = v instanceof ListValue ? (ListValue) v : null;
		if (ids == null || ids.size() == 0) {
			p.put("error", "ids required");
			return "no ids";
		}
		if (ids.size() > DELETE_MAX) {
			// 초과 요청은 일부만 처리하지 않고 거부한다.
			p.put("error", "too many ids: " + ids.size() + " > " + DELETE_MAX);
			return "too many ids " + ids.size();
		}
		ListValue deleted = p.newList("deleted");
		ListValue failedId = p.newList("failedId");
		ListValue failedReason = p.newList("failedReason");
		List<File> hours = new ArrayList<File>();
		// Same lock as the writer, so deletes never overlap a dump being written or cleaned up.
		synchronized (DumpDir.LOCK) {
			for (int i = 0; i < ids.size(); i++) {
				String id = ids.getString(i);
				String why = DumpCleanup.delete(root, id, "request");
				if (why == null) {
					deleted.add(id);
					hours.add(DumpDir.hourDir(root, id));
				} else {
					// String.valueOf keeps a null id from breaking the reply list.
					failedId.add(String.valueOf(id));
					failedReason.add(why);
				}
			}
			DumpCleanup.removeEmpty(hours);
		}
		return "deleted=" + deleted.size() + " failed=" + failedId.size();
	}

	/** id 검증 + 실제 파일 계산. 거부면 null이고 p에 error를 채운다. */
	static File file(ParamPack p, File root, String id, String ext) {
		// The id is validated before it is used to build a path under root.
		String why = DumpDir.reject(root, id, ext);
		if (why != null) {
			p.put("error", why);
			return null;
		}
		return new File(DumpDir.hourDir(root, id), id + ext);
	}

	static int replyLimit() {
		// net_send_max_bytes의 절반, 최소 MIN_REPLY_BYTES. 호출마다 읽으므로 설정 변경이 바로 반영된다.
		int conf = Configure.getInstance().net_send_max_bytes / 2;
		// A 1,048,576-byte limit gives 524,288; a 10,000-byte limit gives 5,000, raised to 8,192.
		return Math.max(conf, MIN_REPLY_BYTES);
	}
}
