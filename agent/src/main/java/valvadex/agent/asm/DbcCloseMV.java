/*
 * Instruments a connection close method. On entry it calls the start hook with the hash, the label
 * and either this or, in proxy mode, locals 1 and 2, and keeps the returned Object in a new local.
 * Every normal return calls the end hook with that object and null. A catch-all handler over the
 * original body calls the end hook with the thrown Throwable and then rethrows it.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class DbcCloseMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACE_SQL = JdbcAsm.TRACE_SQL;
	private static final String START_METHOD = "dbcCloseStart";
	private static final String START_SIGNATURE = "(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String PROXY_START_METHOD = "dbcProxyCloseStart";
	private static final String PROXY_START_SIGNATURE = "(ILjava/lang/String;Ljava/lang/Object;Ljava/lang/reflect/Method;)Ljava/lang/Object;";

	private static final String END_METHOD = "dbcCloseEnd";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	private Label startFinally = new Label();

	private int fullname_hash;
	private String fullname;
	private boolean proxyInvoke;

	private int statIdx;

	public DbcCloseMV(int access, String desc, MethodVisitor mv, int fullname_hash, String fullname, boolean proxyInvoke) {
		super(IASM.API, access, desc, mv);
		this.fullname = fullname;
		this.fullname_hash = fullname_hash;
		this.proxyInvoke = proxyInvoke;
	}

	@Override
	public void visitCode() {
		AsmUtil.PUSH(mv, fullname_hash);
		AsmUtil.PUSH(mv, fullname);
		if (proxyInvoke) {
			// Locals 1 and 2 must hold an Object and a java.lang.reflect.Method, as the proxy
			// start signature expects.
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, PROXY_START_METHOD, PROXY_START_SIGNATURE, false);
		} else {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, START_METHOD, START_SIGNATURE, false);
		}

		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		// The protected range begins after the store, so the handler covers the original body but
		// not the start call.
		mv.visitLabel(startFinally);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN covers every typed return. ATHROW is left out, so explicit throws
		// end up in the handler instead.
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, statIdx);
			AsmUtil.PUSHNULL(mv);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null type catches any Throwable. The handler is emitted here so that it follows all of
		// the original code.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The copy left on the stack is the one ATHROW rethrows after the other is stored for the
		// end hook.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);

		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, END_METHOD, END_SIGNATURE, false);

		mv.visitInsn(ATHROW);
		// Adds headroom for the added pushes and for the two locals created by newLocal.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}

}
