/*
 * Rewrites class bytes as the JVM loads or redefines them, running each enabled IASM visitor in
 * turn over the bytecode. The single instance is built once: its constructor fills the visitor
 * list through reload and registers a config observer that rebuilds the list only when the hook
 * signature changes. transform skips null names, async-listed classes, boot classes outside the
 * allow prefixes, ignored packages and interfaces. It then optionally weaves, chains the visitors,
 * and returns the new bytes, or null to leave the class as it was. Thread-locals expose the
 * current loader and class name to code called during a rewrite, and record failed redefinitions.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.ConnectionPoolASM;
import valvadex.agent.asm.HttpJakartaASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.HttpValveASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCConnectionCloseASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCMariaDbTransactionASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.httpbody.jakarta.HttpBodyJakartaInstrumentation;
import valvadex.agent.instrumentation.httpbody.javax.HttpBodyJavaxInstrumentation;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.STOP;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.SystemUtil;

public class AgentTransformer implements ClassFileTransformer {
	/**
	 * Set to the defining loader for the length of each transform call and cleared in its finally
	 * block; it is null for boot-loaded classes.
	 */
	public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();

	private static AgentTransformer instance;

	public static synchronized AgentTransformer getInstance() {
		if (instance == null) {
			instance = new AgentTransformer();
		}
		return instance;
	}

	/**
	 * reload replaces this whole list rather than changing it. transform reads the reference once
	 * per call, so a reload during a rewrite does not change the list mid-loop.
	 */
	public List<IASM> asms = new ArrayList<IASM>();
	/**
	 * Last signature seen; the observer compares against it so that config changes unrelated to
	 * hooks do not rebuild the visitors.
	 */
	private int hook_signature;

	private AgentTransformer() {
		Configure.getInstance();

		reload();

		hook_signature = ConfHook.getHookSignature();

		ConfObserver.add("AgentTransformer", new Runnable() {
			public void run() {
				if (ConfHook.getHookSignature() != hook_signature) {
					reload();
				}
				hook_signature = ConfHook.getHookSignature();
			}
		});

		// Entries are registered only here, at construction, and stored as String.hashCode values,
		// so membership tests compare hash codes, not names.
		if (ConfHook._enable_asm_async) {
			asynchook.put("sun/net/www/protocol/http/HttpURLConnection".hashCode());
			asynchook.put("sun/net/www/http/HttpClient".hashCode());
			asynchook.put("java/net/Socket".hashCode());
			asynchook.put("java/io/FileInputStream".hashCode());
			asynchook.put("java/io/FileOutputStream".hashCode());
			asynchook.put("java/lang/Thread".hashCode());
			asynchook.put("java/sql/DriverManager".hashCode());
			asynchook.put("java/util/logging/Logger".hashCode());
			asynchook.put("java/util/logging/LogRecord".hashCode());
		}
	}

	public void reload() {
		// Visitors run in transform in the order they are added here: HTTP, non-HTTP service,
		// JDBC, method, then HTTP body.
		List<IASM> temp = new ArrayList<IASM>();
		if (ConfHook._enable_asm_http) {
			temp.add(new HttpServiceASM());

			temp.add(new HttpJakartaASM());
			temp.add(new HttpValveASM());
		}
		if (ConfHook._enable_asm_nonhttp) {
			temp.add(new ServiceASM());
		}
		if (ConfHook._enable_asm_jdbc) {
			temp.add(new JDBCStatementASM());

			temp.add(new JDBCConnectionOpenASM());
			temp.add(new JDBCConnectionCloseASM());
			temp.add(new JDBCMariaDbTransactionASM());

			temp.add(new ConnectionPoolASM());

		}
		if (ConfHook._enable_asm_method) {
			temp.add(new MethodASM());
		}

		// HTTP body instrumentation (javax / jakarta Servlet API)
		if (ConfInstrumentation.instrumentation_http_body_enabled) {
			temp.add(new HttpBodyJavaxInstrumentation());
			temp.add(new HttpBodyJakartaInstrumentation());
		}

		this.asms = temp; // for multi-thread reference
	}

	/**
	 * boot루트클래스로딩 접근을 허용할 패키지 화이트리스트 sun/rmi/server/, sun/rmi/transport/ : RMI
	 * instrumentation, java/util/concurrent/ : Executor
	 * instrumentation, java/lang/VirtualThread : VirtualThread
	 * instrumentation, jdk/internal/net/http/ : JDK HttpClient instrumentation.
	 */
	private static final String[] INSTRUMENTATION_ALLOW_PREFIXES = {
		"sun/rmi/server/",
		"sun/rmi/transport/",
		"java/util/concurrent/ThreadPoolExecutor",
		"java/util/concurrent/AbstractExecutorService",
		"java/util/concurrent/ForkJoinPool",
		"java/util/concurrent/Executors$",
		"java/util/concurrent/ThreadPerTaskExecutor",
		"java/lang/VirtualThread",
		"jdk/internal/net/http/"
	};

	/**
	 * This is a prefix match. For example, java/util/concurrent/Executors$RunnableAdapter passes
	 * through the Executors$ entry, while java/util/concurrent/Executors itself does not.
	 */
	private static boolean isInstrumentationAllowed(String className) {
		for (String prefix : INSTRUMENTATION_ALLOW_PREFIXES) {
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private IntSet asynchook = new IntSet();

	public static ThreadLocal<String> hookingClass = new ThreadLocal<String>();

	/**
	 * Holds the class name whenever a redefinition attempt (a non-null
	 * classBeingRedefined) fails inside transform.
	 */
	public static ThreadLocal<String> redefineFailed = new ThreadLocal<String>();

	/**
	 * Only the bytes at the end are returned; every early exit and every caught exception returns
	 * null, which the instrumentation API treats as no change.
	 */
	public byte[] transform(final ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

		try {
			hookingCtx.set(loader);

			if (className == null)
				return null;
			// The async and boot filters apply only to first loads; redefinitions go straight to
			// ignoreInstrument.
			if (classBeingRedefined == null) {
				if (asynchook.contains(className.hashCode())) {
					// The bytes go to AsyncRunner, and this load proceeds with the class
					// unchanged.
					AsyncRunner.getInstance().add(loader, className, classfileBuffer);
					return null;
				}
				// loader==null(boot root classloading)은 기본적으로 skip.
				// INSTRUMENTATION_ALLOW_PREFIXES에 매치되는 권역(rmi/executor 등)만 예외 허용.
				else if (loader == null && !isInstrumentationAllowed(className)) {
					return null;
				}
			}
			if (ignoreInstrument(className, loader == null)) {
				return null;
			}

			// On Java 9+, the java8 SQL tracer is swapped the first time java/sql/Driver or
			// java/sql/Connection loads, using that class's loader; after the swap the identity
			// check fails, so it runs once.
			if (SystemUtil.IS_JAVA_OVER9() && TraceSQL.isql == SqlTraceFactory.java8) {
				if ("java/sql/Driver".equals(className) || "java/sql/Connection".equals(className)) {
					TraceSQL.isql = SqlTraceFactory.create(loader);
				}
			}

			final ClassDesc classDesc = new ClassDesc();

			// This pass only copies header fields into classDesc; the anonymous visitor has no
			// delegate, so nothing is written.
			ClassReader cr = new ClassReader(classfileBuffer);
			cr.accept(new ClassVisitor(IASM.API) {
				public void visit(int version, int access, String name, String signature, String superName,
						String[] interfaces) {
					super.visit(version, access, name, signature, superName, interfaces);
					classDesc.version = version;
					classDesc.access = access;
					classDesc.name = name;
					classDesc.superName = superName;
					classDesc.interfaces = interfaces;
				}
			}, 0);

			classDesc.classBeingRedefined = classBeingRedefined;

			if (AsmUtil.isInterface(cr.getAccess()))
				return null;

			// The original array is kept so that a change can be detected by reference: weaving or
			// any matching visitor assigns a new array.
			byte[] originClassfileBuffer = classfileBuffer;
			hookingClass.set(className);

			if (WeaveMain.hasWeave()) {
				classfileBuffer = WeaveMain.weaving(loader, classfileBuffer, classDesc);
			}
			ClassWriter cw = getClassWriter(classDesc);
			ClassVisitor cv = cw;
			final List<IASM> workAsms = this.asms;
			for (int i = 0, max = workAsms.size(); i < max; i++) {
				// Each IASM either returns the writer as is, meaning it has no interest in the
				// class, or wraps it. When it wraps it, the current bytes are replayed through the
				// wrapper, the output becomes the next input, and a fresh writer is made. With
				// three visitors where only the second matches, the class is parsed and written
				// once.
				cv = workAsms.get(i).transform(cv, className, classDesc);
				if (cv != cw) {
					// 변경된 결과를 다음 ASM이 이어받도록 현재 버퍼를 다시 읽는다.
					cr = new ClassReader(classfileBuffer);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
					classfileBuffer = cw.toByteArray();
					cv = cw = getClassWriter(classDesc);
				}
			}
			if (originClassfileBuffer != classfileBuffer) {
				Logger.println("BCI", "rewritten " + className);
			}
			if (ConfHook.hook_dump_enabled && classfileBuffer != null
					&& originClassfileBuffer != classfileBuffer) {
				try {
					File dumpFile = new File(ConfHook.getDumpBase(), className.replace('/', '.') + ".class");
					FileUtil.save(dumpFile, classfileBuffer);
				} catch (Throwable t) {
				}
			}
		} catch (STOP t) {
			// STOP ends the rewrite without logging, but a failed redefinition is still recorded.
			markRedefineFailed(classBeingRedefined, className);
			return null;
		} catch (Throwable t) {
			markRedefineFailed(classBeingRedefined, className);
			// hook_err_stack starts at 1, so the first error logs a full stack trace. Later errors
			// log only the message unless debug_hook_error_enabled is set.
			if (ConfHook.debug_hook_error_enabled || hook_err_stack > 0) {
				hook_err_stack--;
				Logger.println("ClassFileTransformer", "Transformer " + className + " " + t, t);
			} else {
				Logger.println("ClassFileTransformer", 10, "Transformer " + className + " " + t);
			}
			return null;
		} finally {
			// These are cleared on every exit path so that the next class on this thread never
			// sees a stale loader or name.
			hookingCtx.set(null);
			hookingClass.set(null);
		}
		return classfileBuffer;
	}

	private static int hook_err_stack = 1;

	/**
	 * Only redefinitions are recorded; a failed first load leaves redefineFailed untouched.
	 * Nothing in this class clears the value.
	 */
	private static void markRedefineFailed(Class classBeingRedefined, String className) {
		if (classBeingRedefined != null) {
			redefineFailed.set(className);
		}
	}

	/**
	 * Checks run in order and the first match wins. The agent's own packages are skipped except
	 * valvadex/v1/, allow-prefixed classes bypass the configured ignore lists, and boot classes
	 * pass only if they are async-listed or allow-prefixed. For example, java/lang/VirtualThread
	 * with isBoot true returns false at the allow check.
	 */
	public boolean ignoreInstrument(String className, boolean isBoot) {
		if (className.startsWith("valvadex/")) {
			if (className.startsWith("valvadex/v1/")) {
				return false;
			}
			return true;
		}
		if (className.startsWith("org/hyperic/")) {
			return true;
		}
		// INSTRUMENTATION_ALLOW_PREFIXES에 매치되는 경로(rmi, executor 등)는
		// bci_ignore_packages 설정과 무관하게 항상 통과.
		if (isInstrumentationAllowed(className)) {
			return false;
		}
		if (ConfHook.isBciIgnorePackages(className)) {
			return true;
		}
		if (ConfHook.hook_ignore_classes.hasKey(className)) {
			return true;
		}
		if (isBoot && !asynchook.contains(className.hashCode())
				&& !isInstrumentationAllowed(className)) {
			return true;
		}
		return false;
	}

	/**
	 * The version value includes the minor version in its upper bits, which is why bare 45 and
	 * V1_1 are separate cases. Versions up to 1.6 get only COMPUTE_MAXS; any other version,
	 * including unlisted ones, also gets COMPUTE_FRAMES, so stack map frames are rebuilt after
	 * visitors insert code.
	 */
	public static ClassWriter getClassWriter(ClassDesc cd) {
		ClassWriter cw = null;
		switch (cd.version) {
		case 45:
		case Opcodes.V1_2:
		case Opcodes.V1_3:
		case Opcodes.V1_4:
		case Opcodes.V1_5:
		case Opcodes.V1_6:
		case Opcodes.V1_1:
			// 구버전 클래스 파일은 frame 계산 없이 COMPUTE_MAXS만 사용
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);
			break;
		default:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
			break;
		}
		return cw;
	}
}
