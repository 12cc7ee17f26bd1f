/*
 * Traces servlet entry points. The class visitor keeps the instance, void service and doFilter
 * methods whose first two parameters are a javax or jakarta request and response, and wraps them
 * with HttpServiceMV. That visitor calls startHttpService on entry, returns early if reject says
 * so, and calls endHttpService on every return and, through a catch-all handler, on every throw
 * before rethrowing.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceHttpValve;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Wraps the service and doFilter methods whose first two arguments are a servlet request and response (javax or
 * jakarta, told by the descriptor), so that an HTTP service starts on entry and ends on every exit.
 */
public class HttpServiceCV extends ClassVisitor implements Opcodes {
	private final String className;

	public HttpServiceCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Static methods have no request in slot 1, abstract and native ones have no code, and
		// only void methods have their returns rewritten.
		if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0 || !desc.endsWith(")V"))
			return mv;
		// Only these two names are considered; other methods with servlet arguments are left
		// alone.
		if (!"service".equals(name) && !"doFilter".equals(name))
			return mv;
		if (isServletArgs(desc, "javax/servlet/")) {
			Logger.println("BCI", "http " + className + "." + name + desc);
			return new HttpServiceMV(access, desc, mv, false);
		}
		if (isServletArgs(desc, "jakarta/servlet/")) {
			Logger.println("BCI", "http " + className + "." + name + desc);
			return new HttpServiceMV(access, desc, mv, true);
		}
		return mv;
	}

	private static boolean isServletArgs(String desc, String api) {
		// Uses a prefix test, so doFilter(ServletRequest, ServletResponse, FilterChain) matches as
		// well as service.
		return desc.startsWith("(L" + api + "ServletRequest;L" + api + "ServletResponse;")
				|| desc.startsWith("(L" + api + "http/HttpServletRequest;L" + api + "http/HttpServletResponse;");
	}

	/**
	 * Like the valve visitors, with the status read by the agent from the response it wrapped.
	 */
	static class HttpServiceMV extends LocalVariablesSorter implements Opcodes {
		private static final String TRACE = TraceHttpValve.class.getName().replace('.', '/');

		private final boolean jakarta;
		/**
		 * Marks where the protected region begins, just after the start call, so an exception
		 * thrown inside startHttpService is not caught and ended.
		 */
		private final Label startFinally = new Label();
		private int statIdx;

		HttpServiceMV(int access, String desc, MethodVisitor mv, boolean jakarta) {
			super(IASM.API, access, desc, mv);
			this.jakarta = jakarta;
		}

		@Override
		public void visitCode() {
			mv.visitCode();
			// Slots 1 and 2 hold the request and response because slot 0 is this.
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, 2);
			// Passes which servlet API the arguments belong to.
			mv.visitInsn(jakarta ? ICONST_1 : ICONST_0);
			mv.visitMethodInsn(INVOKESTATIC, TRACE, "startHttpService", "(Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;", false);
			// The state local is allocated after the call and written through mv, so its index is
			// not remapped again.
			statIdx = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, statIdx);
			mv.visitLabel(startFinally);

			// A throttled request returns at once, without ending a service that never started.
			mv.visitVarInsn(ALOAD, statIdx);
			// A non-null result from reject means the request is turned away.
			mv.visitMethodInsn(INVOKESTATIC, TRACE, "reject", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
			Label go = new Label();
			mv.visitJumpInsn(IFNULL, go);
			// This RETURN goes straight to mv rather than through visitInsn, so no endHttpService
			// call is added before it.
			mv.visitInsn(RETURN);
			mv.visitLabel(go);
		}

		@Override
		public void visitInsn(int opcode) {
			// Only RETURN occurs, because only void methods are wrapped.
			if (opcode == RETURN) {
				mv.visitVarInsn(ALOAD, statIdx);
				// A null throwable tells endHttpService the method ended normally.
				mv.visitInsn(ACONST_NULL);
				mv.visitMethodInsn(INVOKESTATIC, TRACE, "endHttpService", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
			}
			mv.visitInsn(opcode);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// Catch-all: end with the throwable, then rethrow it.
			Label endFinally = new Label();
			// The handler range runs from startFinally to endFinally, so it covers the reject
			// check and the whole original body but not the handler itself.
			mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			// Stack trace: t, then t t, then t t state, then SWAP gives t state t; the end hook
			// consumes state and t, and the remaining t is rethrown.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			mv.visitMethodInsn(INVOKESTATIC, TRACE, "endHttpService", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
			mv.visitInsn(ATHROW);
			// Four stack slots cover the added pushes and one local holds the state.
			mv.visitMaxs(maxStack + 4, maxLocals + 1);
		}
	}
}
