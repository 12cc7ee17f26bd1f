/*
 * Exercises the active transaction dump through its command protocol. Two threads hold open
 * transactions, each with a finished SQL step and a running one, while a manual dump is taken. The
 * test reads the dump back by header, paged transaction blocks, key-protected parameter values,
 * text ranges, listing and deletion. Two smaller tests call DumpDir.reject, DumpCleanup and
 * DumpList directly on files laid out by dump. The param key is switched through security.conf
 * files and restored in finally, and the dump settings are reapplied there.
 */
package valvadex.agent.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.org.json.JSONArray;
import valvadex.org.json.JSONObject;

class ActiveTxDumpTest {

	/** The command as the collector sends it, answered by the agent's dispatch. */
	static ParamPack cmd(String cmd, Object... kv) {
		// handle writes the reply into the same pack; string values are put as text and any number
		// as a long.
		ParamPack p = new ParamPack();
		p.cmd = "ACTIVE_TX_DUMP";
		p.put("cmd", cmd);
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof String) {
				p.put((String) kv[i], (String) kv[i + 1]);
			} else {
				p.put((String) kv[i], ((Number) kv[i + 1]).longValue());
			}
		}
		DataPackSender.handle(p);
		return p;
	}

	static void paramKey(Path dir, String key, long mtime) throws IOException {
		// Writes a security.conf holding key under a fresh home folder, gives it the stated
		// modification time, then has ParamSecurity load it.
		File home = dir.resolve("home-" + key).toFile();
		home.mkdirs();
		File f = new File(home, "security.conf");
		Files.write(f.toPath(), ("paramkey=" + key + "\n").getBytes());
		f.setLastModified(mtime);
		ParamSecurity.loadConf(home.getPath());
	}

	@Test
	void manualDumpOfRunningTransactions(@TempDir Path dir) throws Exception {
		Configure.getInstance();
		paramKey(dir, "s3cret", 1000000L);
		ConfActiveTxDump.active_tx_dump_dir = dir.resolve("dumps").toString();
		// A minimum free space of 0 lets the dump be written however full the disk is.
		ConfActiveTxDump.active_tx_dump_min_free_mb = 0;
		ConfActiveTxDump.active_tx_dump_sql_plain_enabled = true;
		ConfActiveTxDump.active_tx_dump_txt_enabled = true;
		// started waits until both workers have their transactions open, and done keeps them
		// inside the running SQL until the test ends.
		CountDownLatch started = new CountDownLatch(2);
		CountDownLatch done = new CountDownLatch(1);
		for (int i = 1; i <= 2; i++) {
			String name = "/dump-test/" + i;
			Thread t = new Thread(() -> {
				// Each worker records a finished SQL with the bound value "42" and a SQLException,
				// then starts a second SQL and blocks, so the dump sees that SQL as running.
				TraceContext ctx = TraceMain.startTx(name);
				TxSql.sql(ctx, "jdbc:h2:mem:x", "select * from users where name = 'bob' and id = ?", "42", 3,
						new java.sql.SQLException("no such user"));
				Object run = TraceSQL.start(new Object(), "select sleep(60)");
				started.countDown();
				try {
					done.await();
				} catch (InterruptedException e) {
				}
				TraceSQL.end(run, null);
				TraceMain.endTx(ctx, null);
			});
			t.setDaemon(true);
			t.start();
		}
		try {
			started.await();
			ParamPack d = cmd("dump");
			assertNull(d.getText("error"));
			// This dump's id is used throughout, since another request made right away is refused.
			String id = d.getText("id");
			assertTrue(cmd("dump").getText("error").startsWith("too frequent"));

			JSONObject h = new JSONObject(cmd("header", "id", id).getText("header"));
			assertEquals("MANUAL", h.getString("trigger"));
			assertTrue(h.getBoolean("sqlValues"));

			// one block a page, each page's next leads to the following block
			List<JSONObject> ours = new ArrayList<>();
			long pos = 0;
			do {
				ParamPack p = cmd("tx", "id", id, "ptotal", 1, "pos", pos);
				ListValue b = (ListValue) p.get("blocks");
				assertEquals(1, b.size());
				JSONObject tx = new JSONObject(b.getString(0));
				// Other transactions running in the JVM may be in the dump too, so only the
				// workers' blocks are kept by their name prefix; a next of 0 ends the walk.
				if (tx.getString("name").startsWith("/dump-test/")) {
					ours.add(tx);
				}
				pos = p.getLong("next");
			} while (pos > 0);
			assertEquals(2, ours.size());

			JSONObject tx = ours.get(0);
			// The worker is still inside select sleep(60), so its status is SQL and the active
			// statement shows its number replaced by #.
			assertEquals("SQL", tx.getString("status"));
			assertEquals("select sleep(#)", tx.getJSONObject("activeSql").getString("text"));
			JSONArray rows = tx.getJSONArray("steps");
			// The finished statement is the second step row.
			JSONObject sql = rows.getJSONObject(1);
			assertEquals("sql", sql.getString("type"));
			// the JSON keeps the placeholders; the values are served with the key only; both error parts are texts
			assertEquals("select * from users where name = '#' and id = ?\n<ERROR>  java.sql.SQLException, no such user",
					sql.getString("content"));
			// The transaction number and the step index address the stored parameters for the
			// param command.
			int no = tx.getInt("no");
			String step = String.valueOf(sql.getInt("step"));
			// With the right key, the bound value and the escaped literal are merged back into the
			// statement, and the password is not echoed in the reply.
			ParamPack ok = cmd("param", "id", id, "no", no, "step", step, "passwd", "s3cret");
			assertEquals("select * from users where name = 'bob' and id = 42", ok.getText("mergeSql"));
			assertNull(ok.getText("passwd"));
			// A wrong key puts a failure note in p2 and gives no merged text.
			ParamPack bad = cmd("param", "id", id, "no", no, "step", step, "passwd", "wrong");
			assertEquals("decoding failed", bad.getText("p2"));
			assertNull(bad.getText("mergeSql"));
			// no password: the values are withheld, not shown as decoded
			ParamPack none = cmd("param", "id", id, "no", no, "step", step);
			assertEquals("password required", none.getText("p2"));
			assertNull(none.getText("mergeSql"));
			// A step index with no stored SQL gives not found.
			assertEquals("not found", cmd("param", "id", id, "no", no, "step", "99").getText("error"));

			// pos and length select a range of the text dump, here its first 23 characters, and
			// next is the offset to continue from.
			ParamPack text = cmd("text", "id", id, "pos", 0, "length", 23);
			assertEquals("Active transaction dump", text.getText("text"));
			assertEquals(23, text.getLong("next"));
			// This dump is the only one in the directory, so list returns it first.
			assertEquals(id, ((ListValue) cmd("list").get("id")).getString(0));

			// delete takes a list of ids, so the pack is built by hand instead of through cmd.
			ParamPack del = new ParamPack();
			del.cmd = "ACTIVE_TX_DUMP";
			del.put("cmd", "delete");
			del.newList("ids").add(id);
			DataPackSender.handle(del);
			assertEquals(id, ((ListValue) del.get("deleted")).getString(0));
			assertEquals("not found", cmd("header", "id", id).getText("error"));
		} finally {
			done.countDown();
			// Loads a different key and reapplies the dump settings from Configure, undoing the
			// changes made at the start.
			paramKey(dir, "VALVADEX", 2000000L);
			ConfActiveTxDump.apply(Configure.getInstance());
		}
	}

	static void dump(File root, String id) throws IOException {
		// hourDir maps an id to its hour folder under root, and only an empty JSON object is
		// written, which is enough for lookups and listing.
		File hour = DumpDir.hourDir(root, id);
		hour.mkdirs();
		Files.write(new File(hour, id + ".json").toPath(), "{}".getBytes());
	}

	@Test
	void rejectsMalformedOutsideAndMissing(@TempDir Path dir) throws IOException {
		File root = dir.resolve("d").toFile();
		dump(root, "20240501-134501");
		// reject returns null when the id is well formed and its file with the suffix exists;
		// otherwise it returns the reason as text.
		assertNull(DumpDir.reject(root, "20240501-134501", ".json"));
		assertEquals("not found", DumpDir.reject(root, "20240501-134501", ".txt"));
		assertEquals("not found", DumpDir.reject(root, "20240501-134502", null));
		// Parent references, path separators or a null id make the id invalid.
		assertEquals("invalid id", DumpDir.reject(root, "../20240501-134501", ".json"));
		assertEquals("invalid id", DumpDir.reject(root, "20240501-134501/x", ".json"));
		assertEquals("invalid id", DumpDir.reject(root, null, ".json"));
		// an hour folder that links out of the directory
		File out = dir.resolve("out").toFile();
		out.mkdirs();
		Files.write(new File(out, "20240502-100000.json").toPath(), "{}".getBytes());
		// The hour folder is a symbolic link to a folder outside root that holds a matching file,
		// and reject refuses it.
		Files.createSymbolicLink(new File(root, "20240502-10").toPath(), out.toPath());
		assertEquals("outside the dump directory", DumpDir.reject(root, "20240502-100000", ".json"));
	}

	@Test
	void keepFilesRemovesTheOldest(@TempDir Path dir) throws IOException {
		File root = dir.toFile();
		dump(root, "20240501-235959");
		dump(root, "20240502-000001");
		dump(root, "20240502-000001-2");
		// Of the three dumps only the two newest remain, listed newest first, and a suffixed id
		// sorts after its base id.
		DumpCleanup.cleanup(root, 0, 2, 2048);
		List<DumpList.Entry> left = DumpList.scan(root);
		assertEquals(2, left.size());
		assertEquals("20240502-000001-2", left.get(0).id);
		assertEquals("20240502-000001", left.get(1).id);
		// its hour folder emptied, it goes too
		assertFalse(new File(root, "20240501-23").exists());
	}
}
