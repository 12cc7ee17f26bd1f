/*
 * Tests BodyBuffer's byte cap, its completion mark and its charset fallback, and
 * ContentTypeChecker's matching against the configured content type list.
 */
package valvadex.agent.trace.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfTrace;

class BodyBufferTest {

	@Test
	void keepsUpToCapacityAndMarksTheCut() {
		BodyBuffer b = new BodyBuffer(5, "ISO-8859-1");
		// Capacity counts bytes: three ISO-8859-1 bytes plus two single bytes fill the five
		// exactly.
		b.append("abé".getBytes(StandardCharsets.ISO_8859_1), 0, 3);
		b.appendByte('d');
		b.appendByte('e');
		assertFalse(b.isLimitReached(), "a body of exactly the capacity is whole");
		// One byte past the capacity is dropped and the cut is remembered.
		b.appendByte('f');
		assertTrue(b.isLimitReached());
		assertEquals("abéde", b.getContent());

		BodyBuffer c = new BodyBuffer(4);
		c.appendString("{\"k\"");
		c.markComplete();
		c.appendChars(":1}".toCharArray(), 0, 3);
		assertEquals("{\"k\"", c.getContent());
		assertFalse(c.isLimitReached(), "nothing is taken after completion, nor counted as cut");

		BodyBuffer d = new BodyBuffer(9, "no-such-charset");
		// é is two bytes in UTF-8, so the buffer must decode them together to give one character.
		d.append("é".getBytes(StandardCharsets.UTF_8), 0, 2);
		assertEquals("é", d.getContent(), "an unknown charset reads as UTF-8");
	}

	@Test
	void contentTypesFromConfiguration() {
		String saved = ConfTrace.trace_http_body_content_types;
		try {
			ConfTrace.trace_http_body_content_types = "application/json, text/*";
			assertTrue(ContentTypeChecker.checkAllowed("Application/JSON; charset=UTF-8"));
			assertTrue(ContentTypeChecker.checkAllowed("text/plain"));
			// A longer type that starts with an allowed one is not a match.
			assertFalse(ContentTypeChecker.checkAllowed("application/jsonp"));
			assertFalse(ContentTypeChecker.checkAllowed("image/png"));
			assertFalse(ContentTypeChecker.checkAllowed(null));
			// A changed setting takes effect on the next check, and finally restores the saved
			// value.
			ConfTrace.trace_http_body_content_types = "image/png";
			assertTrue(ContentTypeChecker.checkAllowed("image/png"));
			assertFalse(ContentTypeChecker.checkAllowed("text/plain"));
		} finally {
			ConfTrace.trace_http_body_content_types = saved;
		}
	}
}
