/*
 * Times a connection-opening method. It stores the entry time in a fresh local, and before each
 * object return it calls the tracing end hook with the returned value and that time. A method that
 * exits by throwing passes no ARETURN and so calls nothing.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Keeps the start time at entry and passes each returned connection to TraceSQL.dbcOpenEnd. A getConnection that
 * throws records nothing.
 */
class DbcOpenMV extends LocalVariablesSorter implements Opcodes {
	private static final String END_METHOD = "dbcOpenEnd";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;J)V";

	private int timeIdx;

	public DbcOpenMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// The time is taken before any original code, so it covers the whole call.
		mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
		// newLocal returns an index already remapped past the method's own locals, so it is used
		// through mv directly, bypassing the sorter's remapping.
		timeIdx = newLocal(Type.LONG_TYPE);
		mv.visitVarInsn(LSTORE, timeIdx);
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == ARETURN) {
			// The return value is duplicated: the hook consumes one copy and the start time, and
			// the other copy stays on the stack for ARETURN.
			mv.visitInsn(DUP);
			mv.visitVarInsn(LLOAD, timeIdx);
			mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
