/*
 * Instruments Tomcat's StandardEngineValve, whose invoke method every request reaches. For each
 * transform it asks the class's loader whether jakarta.servlet is present, then wraps the one
 * invoke method with the matching descriptor in the jakarta or the javax method visitor.
 */
package valvadex.agent.asm;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Tomcat's engine valve, the first valve a request passes: its invoke(connector Request, connector Response) is
 * wrapped by HttpValveJakartaMV when the class's loader holds jakarta.servlet, else by HttpValveJavaxMV.
 */
public class HttpValveASM extends IASM {
	private static final String VALVE = "org/apache/catalina/core/StandardEngineValve";
	private static final String INVOKE_DESC = "(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;)V";

	public void reserved(ReservedSet classSet) {
		// Reserves the valve class so that the transformer offers it to this instrumentation.
		classSet.addClass(VALVE);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_http_enabled || !VALVE.equals(className))
			return cv;
		// Uses the loader that AgentTransformer keeps for the class now being transformed.
		ClassLoader loader = AgentTransformer.hookingCtx.get();
		// A null loader, or one that cannot see jakarta's Servlet class, means javax.
		final boolean jakarta = loader != null && loader.getResource("jakarta/servlet/Servlet.class") != null;
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Only invoke with the exact connector Request and Response descriptor is wrapped;
				// any other overload passes through.
				if (mv == null || !"invoke".equals(name) || !INVOKE_DESC.equals(desc))
					return mv;
				Logger.println("BCI", "http valve " + VALVE + (jakarta ? " jakarta" : " javax"));
				return jakarta ? new HttpValveJakartaMV(access, desc, mv) : new HttpValveJavaxMV(access, desc, mv);
			}
		};
	}
}
