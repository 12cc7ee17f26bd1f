/*
 * Drives the HOOK_PATTERN command end to end. Patterns are added through DataPackSender and the
 * test checks that they are written to the agent's property file. JUnit's Assertions is then
 * loaded through a loader that applies AgentTransformer, and the test confirms that each call
 * opens and closes its own transaction with one method step. A second test exercises ConfigMake's
 * editing of a properties file directly. Both share Configure's singleton, so the first test
 * deletes its file and forces a reload in finally.
 */
package valvadex.agent.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.asm.HookPatternCheck;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfigMake;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

class HookPatternTest {
	/**
	 * Class and JVM descriptor of the assertDoesNotThrow(ThrowingSupplier) overload, used as the
	 * service pattern.
	 */
	static final String ASSERTIONS = "org.junit.jupiter.api.Assertions";
	static final String SUPPLIER = "(Lorg/junit/jupiter/api/function/ThrowingSupplier;)Ljava/lang/Object;";
	/**
	 * The class and overload reached from the service method, used as the method pattern; the test
	 * expects it as the single method step.
	 */
	static final String INNER = "org.junit.jupiter.api.AssertDoesNotThrow";
	static final String INNER_DESC = "(Lorg/junit/jupiter/api/function/ThrowingSupplier;Ljava/lang/Object;)Ljava/lang/Object;";

	/** Defines JUnit's assertion classes itself, each as AgentTransformer rewrites it. */
	static class AgentLoader extends ClassLoader {
		AgentLoader() {
			super(HookPatternTest.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Holding the per-name lock and checking findLoadedClass first keeps a class from
			// being defined twice, which defineClass would reject with LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				// Only names with the Assert prefix are defined here, so Assertions and the class
				// it calls both get rewritten bytes; ThrowingSupplier comes from the parent, which
				// keeps the lambda and getMethod types shared.
				if (c == null && name.startsWith("org.junit.jupiter.api.Assert")) {
					try {
						byte[] b = bytes(name);
						byte[] t = AgentTransformer.getInstance().transform(this, name.replace('.', '/'), null, null, b);
						// Per the ClassFileTransformer contract, null means the class was left
						// unchanged, so the original bytes are defined.
						b = t == null ? b : t;
						c = defineClass(name, b, 0, b.length);
					} catch (Exception e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				return c != null ? c : super.loadClass(name, resolve);
			}
		}
	}

	static byte[] bytes(String className) throws IOException {
		try (InputStream in = HookPatternTest.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
			return in.readAllBytes();
		}
	}

	/** The HOOK_PATTERN command as the collector link hands it over. */
	static MapValue hook(String cmd, String type, String cls, String method, String desc) {
		// handle writes its reply into the same pack, so the returned map carries reply fields
		// such as conf, applied, tokens or reason.
		ParamPack p = new ParamPack();
		p.cmd = "HOOK_PATTERN";
		p.put("cmd", cmd);
		p.put("hook_type", type);
		p.put("class", cls);
		p.put("method", method);
		p.put("desc", desc);
		DataPackSender.handle(p);
		return p.getMapValue();
	}

	static String read(File f) throws IOException {
		// ISO-8859-1 maps each byte to one char, so the comparison matches the file byte for byte.
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	@Test
	void patternsAddedByCommandHookServicesAndMethodSteps() throws Exception {
		File conf = Configure.getInstance().getPropertyFile();
		// A comment and an unrelated key let the test show that adding and removing patterns
		// leaves other lines untouched.
		String text = "# kept\nother=1\n";
		FileUtil.save(conf, text.getBytes("ISO-8859-1"));
		try {
			assertEquals("ADDED", hook("add", "service", ASSERTIONS, "assertDoesNotThrow", SUPPLIER).getText("conf"));
			MapValue added = hook("add", "method", INNER, "assertDoesNotThrow", INNER_DESC);
			assertEquals("ADDED", added.getText("conf"));
			assertTrue(added.getBoolean("applied"));
			String service = ASSERTIONS + ".assertDoesNotThrow" + SUPPLIER;
			String method = INNER + ".assertDoesNotThrow" + INNER_DESC;
			// Each add appends its key as a new line after the existing text, in the order the
			// patterns were added.
			assertEquals(text + "hook_service_patterns=" + service + "\nhook_method_patterns=" + method + "\n", read(conf));
			// list reports one token for each registered pattern, here the two just added.
			assertEquals(2, hook("list", "", "", "", "").getList("tokens").size());

			// A fresh loader defines Assertions only after both patterns are set, so its bytes are
			// rewritten with both hooks.
			Method call = new AgentLoader().loadClass(ASSERTIONS).getMethod("assertDoesNotThrow", ThrowingSupplier.class);
			ThrowingSupplier<TraceContext> current = TraceContextManager::getLocalContext;
			// Each call runs the supplier inside the hooked method and returns the context current
			// at that moment, so two calls must give two distinct transactions.
			TraceContext a = (TraceContext) call.invoke(null, current);
			TraceContext b = (TraceContext) call.invoke(null, current);
			assertNotSame(a, b);
			for (TraceContext ctx : new TraceContext[] { a, b }) {
				// The service hook names the transaction by class, method and Java parameter
				// types, and the method hook records the inner call as the only step, hashed from
				// the same form of name.
				assertTrue(ctx.closed);
				assertEquals(ASSERTIONS + ".assertDoesNotThrow(org.junit.jupiter.api.function.ThrowingSupplier)", ctx.serviceName);
				Step[] steps = ctx.profile.getSteps();
				assertEquals(1, steps.length);
				assertEquals(1, ctx.method_count);
				assertEquals(HashUtil.hash(INNER + ".assertDoesNotThrow(org.junit.jupiter.api.function.ThrowingSupplier,java.lang.Object)"),
						((MethodStepX) steps[0]).hash);
			}
			// a thrown exit ends the transaction as well, with the error
			TraceContext[] failed = new TraceContext[1];
			ThrowingSupplier<Object> fails = () -> {
				failed[0] = TraceContextManager.getLocalContext();
				throw new IOException("down");
			};
			// Reflection wraps the IOException in InvocationTargetException, but the hook must
			// still close the context, record the error and detach it from the thread.
			assertThrows(InvocationTargetException.class, () -> call.invoke(null, fails));
			assertTrue(failed[0].closed);
			assertNotEquals(0, failed[0].error);
			assertNull(TraceContextManager.getLocalContext());

			// the check runs the same visitors: the method is wrapped, a constructor never
			byte[] bin = bytes(ASSERTIONS);
			assertTrue(HookPatternCheck.isHooked(bin, ASSERTIONS.replace('.', '/'), service, true));
			assertFalse(HookPatternCheck.isHooked(bin, ASSERTIONS.replace('.', '/'), ASSERTIONS + ".<init>", true));

			assertEquals("REMOVED", hook("remove", "service", ASSERTIONS, "assertDoesNotThrow", SUPPLIER).getText("conf"));
			assertEquals("REMOVED", hook("remove", "method", INNER, "assertDoesNotThrow", INNER_DESC).getText("conf"));
			// After both removals the file is back to its starting text, and the in-memory pattern
			// setting is empty again.
			assertEquals(text, read(conf));
			assertEquals("", ConfHook.hook_service_patterns);

			// An empty class name is rejected, and the reply names the field at fault.
			MapValue bad = hook("add", "service", "", "run", "");
			assertEquals("BAD_REQUEST", bad.getText("reason"));
			assertEquals("class", bad.getText("detail"));
		} finally {
			// Deleting the file and forcing a reload leaves Configure without the test patterns
			// for later tests.
			conf.delete();
			Configure.getInstance().reloadForce();
		}
	}

	@Test
	void configMakeChangesOneKeyAndKeepsTheRest(@TempDir File dir) throws Exception {
		File f = new File(dir, "valvadex.conf");
		// The file mixes CRLF lines, a value continued onto the next line by a backslash, a !
		// comment and a last line with no line break.
		FileUtil.save(f, "# c\r\na=1\r\nk=x,\\\r\n  y\r\n! n\r\nb = 2".getBytes("ISO-8859-1"));
		ConfigMake.add(f, "k", "v\\1");
		// add replaces the whole continued entry with one line, doubling the backslash as
		// properties escaping requires, and keeps the other lines and their CRLF breaks.
		assertEquals("# c\r\na=1\r\nk=v\\\\1\r\n! n\r\nb = 2", read(f));
		assertEquals("v\\1", ConfigMake.load(f).getText("k"));
		ConfigMake.remove(f, "k");
		ConfigMake.add(f, "c", "3");
		// remove drops the line, and a key not present is appended after a CRLF that ends the
		// previously unterminated last line.
		assertEquals("# c\r\na=1\r\n! n\r\nb = 2\r\nc=3\r\n", read(f));
		assertNull(ConfigMake.load(f).getText("k"));
	}
}
