/*
 * Serializes packs into a byte buffer with Pack.writePack and reads them back with Pack.readPack,
 * then checks each field. One test builds a TxPack whose steps field holds four different steps,
 * encoded with Step.toBytes and decoded with Step.toObjects. The other test builds a ParamPack
 * with a null entry and nested lists and maps, then checks its typed getters, their defaults for
 * missing keys, and its JSON rendering.
 */
package valvadex.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TxPack;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.NullValue;

/** Packs written with Pack.writePack and read back with Pack.readPack, as between agent and collector. */
class WireFormatTest {

	/**
	 * The result is read from a copy of the written bytes, so it holds only what the wire format
	 * carries; callers cast it, expecting readPack to return the type that was written.
	 */
	static Pack roundTrip(Pack p) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		Pack.writePack(new DataOutputStream(bo), p);
		return Pack.readPack(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())));
	}

	@Test
	void txPackWithSteps() throws Exception {
		MethodStepX m = new MethodStepX();
		m.hash = 11;
		m.elapsed = 40;
		SqlStepX q = new SqlStepX();
		q.index = 1;
		q.parent = 0;
		q.start_time = 5;
		q.hash = -7;
		q.p2 = new byte[] { 1, 2 };
		q.pcrc = 3;
		// 1L << 40 | 9 needs more than 32 bits, so an encoding that kept only an int would lose
		// bit 40 and fail the check below.
		q.error = 1L << 40 | 9;
		q.elapsed = 30;
		DBCStep c = new DBCStep();
		c.index = 2;
		c.parent = 1;
		c.error = 4;
		MessageStep g = new MessageStep();
		g.index = 3;
		g.hash = 8;
		// 1L << 33 is beyond int range, so this checks that the value keeps all its bits in long
		// form.
		g.value = 1L << 33;
		g.time = 6;
		// A newline and non-ASCII characters check that the text comes back unchanged.
		g.desc = "name: x\n한글";
		TxPack t = new TxPack();
		t.txid = 99;
		t.name = "/order";
		// A null query must decode as null, not as an empty string.
		t.query = null;
		t.sql_count = 1;
		t.error = 5;
		t.steps = Step.toBytes(new Step[] { m, q, c, g });

		TxPack r = (TxPack) roundTrip(t);
		assertEquals(99, r.txid);
		assertEquals("/order", r.name);
		assertNull(r.query);
		assertEquals(1, r.sql_count);
		assertEquals(5, r.error);
		Step[] s = Step.toObjects(r.steps);
		assertEquals(4, s.length);
		assertEquals(11, ((MethodStepX) s[0]).hash);
		// The first step's parent was never assigned, and -1 is what comes back after decoding.
		assertEquals(-1, s[0].parent);
		assertEquals(40, s[0].getElapsed());
		SqlStepX rq = (SqlStepX) s[1];
		assertEquals(0, rq.parent);
		assertEquals(5, rq.start_time);
		assertEquals(-7, rq.hash);
		// p1 was never set on q, so it must decode as null while p2 keeps its bytes.
		assertNull(rq.p1);
		assertArrayEquals(new byte[] { 1, 2 }, rq.p2);
		assertEquals(3, rq.pcrc);
		assertEquals(1L << 40 | 9, rq.error);
		assertEquals(4, ((DBCStep) s[2]).error);
		assertEquals(1, s[2].parent);
		MessageStep rg = (MessageStep) s[3];
		assertEquals(1L << 33, rg.value);
		assertEquals("name: x\n한글", rg.desc);
		assertEquals(6, rg.getElapsed()); // a message's duration is its time
	}

	@Test
	void paramPackWithNestedValues() throws Exception {
		ParamPack p = new ParamPack();
		p.cmd = "HOOK_PATTERN";
		p.put("req_id", 12L);
		// The explicit null is stored as an entry. After decoding it is NullValue.value, not a
		// missing key, although getText gives null for both.
		p.put("nothing", (String) null);
		MapValue row = new MapValue();
		row.put("class", "a.B");
		row.put("wildcard", true);
		row.newList("params").add("int");
		p.newList("tokens").add(row);
		p.newList("ids").add(-3);

		ParamPack r = (ParamPack) roundTrip(p);
		assertEquals("HOOK_PATTERN", r.cmd);
		assertEquals(12, r.getInt("req_id"));
		assertEquals("12", r.getText("req_id")); // a number sent for a text argument
		assertSame(NullValue.value, r.get("nothing"));
		assertNull(r.getText("nothing"));
		assertNull(r.getText("absent"));
		// Missing keys give 0, false or null from the typed getters instead of throwing.
		assertEquals(0, r.getLong("absent"));
		assertFalse(r.getBoolean("absent"));
		MapValue rr = (MapValue) r.getMapValue().getList("tokens").get(0);
		assertEquals("a.B", rr.getText("class"));
		assertTrue(rr.getBoolean("wildcard"));
		assertEquals("int", rr.getList("params").getString(0));
		assertEquals(-3, r.getMapValue().getList("ids").getLong(0));
		// Keys appear in insertion order (req_id, nothing, tokens, ids), so the decoded map keeps
		// the order it was built in.
		assertEquals("{\"req_id\":12,\"nothing\":null,\"tokens\":[{\"class\":\"a.B\",\"wildcard\":true,\"params\":[\"int\"]}],\"ids\":[-3]}",
				r.getMapValue().toString());
	}
}
