/*
 * Wraps a JDBC statement method whose first argument is the SQL so that TraceSQL sees both its
 * start and its end, whether it returns or throws. visitCode stores start's result in a new local.
 * visitInsn passes that local with a null error before every return opcode. visitMaxs is reached
 * after the whole body and appends a handler over that body, which passes the caught throwable and
 * rethrows it. The calls go straight to mv, so the slots from newLocal are used as given and are
 * not remapped a second time.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * TraceSQL.start(this, sql) at entry, TraceSQL.end(stat, null) before each return and end(stat, error) in a
 * catch-all handler that rethrows.
 */
class StatementMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACE_SQL = JdbcAsm.TRACE_SQL;
	private static final String START_METHOD = "start";
	private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
	private static final String END_METHOD = "end";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	private final Label startFinally = new Label();
	/**
	 * Slot of the object returned by start. Every end call reads it, so visitCode must set it
	 * before any return or the handler is emitted.
	 */
	private int statIdx;

	public StatementMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// Slots 0 and 1 are this and the first parameter, which assumes an instance method whose
		// first parameter is the SQL string.
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, START_METHOD, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		// The body's range starts after the store, so the handler never runs with statIdx unset.
		mv.visitLabel(startFinally);
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are all six return opcodes. ATHROW is not in the range, so a
		// thrown exception gets its end call only from the handler.
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null type catches every Throwable. The range ends where the handler starts, so the
		// handler's own code is not covered by it.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// One copy of the throwable stays on the stack for ATHROW while the other is stored for
		// the end call.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(ATHROW);
		// The two extra locals are statIdx and errIdx.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
