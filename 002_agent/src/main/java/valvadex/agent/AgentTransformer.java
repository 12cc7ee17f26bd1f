package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.CapArgsASM;
import valvadex.agent.asm.CapReturnASM;
import valvadex.agent.asm.CapReturnLoginASM;
import valvadex.agent.asm.CapReturnWClientIDASM;
import valvadex.agent.asm.CapThisASM;
import valvadex.agent.asm.CollectionHolderASM;
import valvadex.agent.asm.CompletableFutureASM;
import valvadex.agent.asm.ConnectionPoolASM;
import valvadex.agent.asm.CustomLeakCloseASM;
import valvadex.agent.asm.CustomLeakOpenASM;
import valvadex.agent.asm.DebugMethodASM;
import valvadex.agent.asm.DynaMethodASM;
import valvadex.agent.asm.DynaServiceASM;
import valvadex.agent.asm.ExceptionCreateASM;
import valvadex.agent.asm.FileOpenASM;
import valvadex.agent.asm.GtidArgsASM;
import valvadex.agent.asm.GtidReturnASM;
import valvadex.agent.asm.HttpJakartaASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.HttpValveASM;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.HttpcNameASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCCallableStatementASM;
import valvadex.agent.asm.JDBCConnectionCloseASM;
import valvadex.agent.asm.JDBCConnectionNativeASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCDriverManagerOpenASM;
import valvadex.agent.asm.JDBCMariaDbTransactionASM;
import valvadex.agent.asm.JDBCOracleWrapperASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.JspServletASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.MethodComponentASM;
import valvadex.agent.asm.MethodErrorASM;
import valvadex.agent.asm.MethodLogASM;
import valvadex.agent.asm.MethodStatASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.ServiceBackgroundASM;
import valvadex.agent.asm.SocketASM;
import valvadex.agent.asm.SpringExceptionHandlerASM;
import valvadex.agent.asm.ThreadStartASM;
import valvadex.agent.asm.TraceHelperASM;
import valvadex.agent.asm.TraceHelperEndASM;
import valvadex.agent.asm.TraceHelperStartASM;
import valvadex.agent.asm.TraceNameASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.agent.asm.etc.AsyncWrapSubTxASM;
import valvadex.agent.asm.logsink.LogBackASM;
import valvadex.agent.asm.logsink.LogCustomASM;
import valvadex.agent.asm.logsink.LogSinkLog4jASM;
import valvadex.agent.asm.logsink.LoggerUtilASM;
import valvadex.agent.asm.logsink.TomcatLogASM;
import valvadex.agent.asm.reactor.MethodReactorASM;
import valvadex.agent.asm.reactor.ServiceReactorASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.clickhouse.ClickHouseInstrumentation;
import valvadex.agent.instrumentation.executor.ExecutorInstrumentation;
import valvadex.agent.instrumentation.httpbody.jakarta.HttpBodyJakartaInstrumentation;
import valvadex.agent.instrumentation.httpbody.javax.HttpBodyJavaxInstrumentation;
import valvadex.agent.instrumentation.jdkhttpclient.JdkHttpClientInstrumentation;
import valvadex.agent.instrumentation.rmi.RmiASM;
import valvadex.agent.instrumentation.rmi.RmiTargetObjectASM;
import valvadex.agent.instrumentation.virtualthread.VirtualThreadInstrumentation;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.STOP;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.SystemUtil;

public class AgentTransformer implements ClassFileTransformer {
	public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();

	private static AgentTransformer instance;

	public static synchronized AgentTransformer getInstance() {
		if (instance == null) {
			instance = new AgentTransformer();
		}
		return instance;
	}

	public List<IASM> asms = new ArrayList<IASM>();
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
		List<IASM> temp = new ArrayList<IASM>();
		if (ConfHook._enable_asm_http) {
			temp.add(new TraceNameASM());
			temp.add(new GtidArgsASM());
			temp.add(new GtidReturnASM());
			temp.add(new HttpServiceASM());

			temp.add(new HttpJakartaASM());
			temp.add(new HttpValveASM());
		}
		if (ConfHook._enable_asm_nonhttp) {
			temp.add(new ServiceASM());
			temp.add(new ServiceReactorASM());
			temp.add(new ServiceBackgroundASM());
		}
		if (ConfHook._enable_asm_jdbc) {
			temp.add(new JDBCCallableStatementASM());
			temp.add(new JDBCPreparedStatementASM());
			temp.add(new JDBCOracleWrapperASM());
			temp.add(new JDBCStatementASM());
			temp.add(new JDBCResultSetASM());

			temp.add(new JDBCConnectionOpenASM());
			temp.add(new JDBCConnectionCloseASM());
			temp.add(new JDBCConnectionNativeASM());
			temp.add(new JDBCMariaDbTransactionASM());

			temp.add(new ConnectionPoolASM());

			if (ConfHook.hook_drivermanager_enabled) {
				temp.add(new JDBCDriverManagerOpenASM());
			}
		}
		if (ConfHook._enable_asm_httpc) {
			temp.add(new HttpcNameASM());
			temp.add(new HttpcASM());
			temp.add(new SocketASM());
			if (ConfInstrumentation.instrumentation_jdkhttpclient_enabled) {
				temp.add(new JdkHttpClientInstrumentation());
			}
		}
		if (ConfHook._enable_asm_method) {
			temp.add(new MethodLogASM());
			temp.add(new MethodASM());
			temp.add(new MethodStatASM());
			temp.add(new JspServletASM());

			temp.add(new CapArgsASM());
			temp.add(new CapReturnASM());
			temp.add(new CapReturnWClientIDASM());
			temp.add(new CapReturnLoginASM());
			temp.add(new CapThisASM());

			temp.add(new MethodErrorASM());
			temp.add(new DebugMethodASM());

			temp.add(new MethodComponentASM());

		}

		if (ConfHook._enable_asm_etc) {
			temp.add(new TraceHelperASM());
			temp.add(new TraceHelperStartASM());
			temp.add(new TraceHelperEndASM());
			temp.add(new FileOpenASM());
			temp.add(new SpringExceptionHandlerASM());
			temp.add(new CustomLeakOpenASM());
			temp.add(new CustomLeakCloseASM());
			temp.add(new CollectionHolderASM());
			temp.add(new CompletableFutureASM());

			temp.add(new ExceptionCreateASM());
		}
		if (ConfHook._enable_asm_dyna) {
			temp.add(new DynaServiceASM());
			temp.add(new DynaMethodASM());

			if (ConfHook._has_async_supplier) {
				temp.add(new AsyncWrapSubTxASM("Ljava/util/function/Supplier;",
						ConfHook.hook_async_supplier_patterns, ConfHook.hook_async_supplier_point));
			}
			if (ConfHook._has_async_runnable) {
				temp.add(new AsyncWrapSubTxASM("Ljava/lang/Runnable;",
						ConfHook.hook_async_runnable_patterns, ConfHook.hook_async_runnable_point));
			}
			if (ConfHook._has_async_consumer) {
				temp.add(new AsyncWrapSubTxASM("Ljava/util/function/Consumer;",
						ConfHook.hook_async_consumer_patterns, ConfHook.hook_async_consumer_point));
			}
			if (ConfHook._has_async_future) {
				temp.add(new AsyncWrapSubTxASM("Ljava/util/concurrent/Future;",
						ConfHook.hook_async_future_patterns, ConfHook.hook_async_future_point));
			}
			if (ConfHook._has_async_function) {
				temp.add(new AsyncWrapSubTxASM("Ljava/util/function/Function;",
						ConfHook.hook_async_function_patterns, ConfHook.hook_async_function_point));
			}
		}

		if (ConfHook.hooklog_enabled) {
			temp.add(new LogBackASM());
			temp.add(new TomcatLogASM());
			temp.add(new LogCustomASM());
			temp.add(new LogSinkLog4jASM());
			temp.add(new LoggerUtilASM());
		}

		if (ConfHook.hook_thread_start_enabled) {
			temp.add(new ThreadStartASM());
		}

		if (ConfHook.hook_reactor_methods_enabled) {
			temp.add(new MethodReactorASM());
		}

		// RMI instrumentation
		if (ConfInstrumentation.instrumentation_rmi_enabled) {
			temp.add(new RmiASM());
			temp.add(new RmiTargetObjectASM());
		}

		// Executor instrumentation
		if (ConfInstrumentation.instrumentation_executor_enabled) {
			temp.add(new ExecutorInstrumentation());
		}

		// VirtualThread instrumentation
		if (ConfInstrumentation.instrumentation_virtualthread_enabled) {
			temp.add(new VirtualThreadInstrumentation());
		}

		// HTTP body instrumentation (javax / jakarta Servlet API)
		if (ConfInstrumentation.instrumentation_http_body_enabled) {
			temp.add(new HttpBodyJavaxInstrumentation());
			temp.add(new HttpBodyJakartaInstrumentation());
		}

		// ClickHouse instrumentation
		if (ConfInstrumentation.instrumentation_clickhouse_enabled) {
			temp.add(new ClickHouseInstrumentation());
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

	public byte[] transform(final ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

		try {
			hookingCtx.set(loader);

			if (className == null)
				return null;
			if (classBeingRedefined == null) {
				if (asynchook.contains(className.hashCode())) {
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

			if (SystemUtil.IS_JAVA_OVER9() && TraceSQL.isql == SqlTraceFactory.java8) {
				if ("java/sql/Driver".equals(className) || "java/sql/Connection".equals(className)) {
					TraceSQL.isql = SqlTraceFactory.create(loader);
				}
			}

			final ClassDesc classDesc = new ClassDesc();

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

			byte[] originClassfileBuffer = classfileBuffer;
			hookingClass.set(className);

			if (WeaveMain.hasWeave()) {
				classfileBuffer = WeaveMain.weaving(loader, classfileBuffer, classDesc);
			}
			ClassWriter cw = getClassWriter(classDesc);
			ClassVisitor cv = cw;
			final List<IASM> workAsms = this.asms;
			for (int i = 0, max = workAsms.size(); i < max; i++) {
				cv = workAsms.get(i).transform(cv, className, classDesc);
				if (cv != cw) {
					// 변경된 결과를 다음 ASM이 이어받도록 현재 버퍼를 다시 읽는다.
					cr = new ClassReader(classfileBuffer);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
					classfileBuffer = cw.toByteArray();
					cv = cw = getClassWriter(classDesc);
				}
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
			markRedefineFailed(classBeingRedefined, className);
			return null;
		} catch (Throwable t) {
			markRedefineFailed(classBeingRedefined, className);
			if (ConfHook.debug_hook_error_enabled || hook_err_stack > 0) {
				hook_err_stack--;
				Logger.println("ClassFileTransformer", "Transformer " + className + " " + t, t);
			} else {
				Logger.println("ClassFileTransformer", 10, "Transformer " + className + " " + t);
			}
			return null;
		} finally {
			hookingCtx.set(null);
			hookingClass.set(null);
		}
		return classfileBuffer;
	}

	private static int hook_err_stack = 1;

	private static void markRedefineFailed(Class classBeingRedefined, String className) {
		if (classBeingRedefined != null) {
			redefineFailed.set(className);
		}
	}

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

	public static ClassWriter getClassWriter(ClassDesc cd) {
		ClassWriter cw = null;
		switch (cd.version) {
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 196653:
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
