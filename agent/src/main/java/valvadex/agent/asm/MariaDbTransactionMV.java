/*
 * Wraps each Client.execute interface call inside a MariaDB commit, rollback or setAutoCommit
 * method with SQL tracing. Before the call, a start hook gets this and the SQL text, or the
 * autocommit flag, and its result goes into a local. After the call, an execute or update hook
 * reports it, and the local is cleared. A catch-all handler over the whole body passes the local
 * and the throwable to the end hook and rethrows. visitCode must run first, because it allocates
 * the local the other methods use.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class MariaDbTransactionMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;

	private static final String CLIENT = "org/mariadb/jdbc/client/Client";
	private static final String CLIENT_EXECUTE = "execute";
	private static final String CLIENT_EXECUTE_DESC = "(Lorg/mariadb/jdbc/message/ClientMessage;Z)Ljava/util/List;";

	private static final String START_METHOD = "startWithConnection";
	private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
	private static final String START_AUTOCOMMIT_METHOD = "startSetAutoCommit";
	private static final String START_AUTOCOMMIT_SIGNATURE = "(Ljava/lang/Object;Z)Ljava/lang/Object;";
	
	private static final String EXECUTE_METHOD = "execute";
	private static final String EXECUTE_SIGNATURE = "(ZLjava/lang/Object;)Z";
	private static final String UPDATE_METHOD = "executeUpdate";
	private static final String UPDATE_SIGNATURE = "(ILjava/lang/Object;)I";

	private static final String END_METHOD = "end";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	/**
	 * COMMIT or ROLLBACK for those methods, null for setAutoCommit; this picks the hooks used
	 * below.
	 */
	private final String sql;
	private Label startFinally = new Label();
	private int statIdx;

	public MariaDbTransactionMV(int access, String desc, MethodVisitor mv, String sql) {
		super(IASM.API, access, desc, mv);
		this.sql = sql;
		
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// Set to null at entry so the handler can load it on any path; a throwable raised outside
		// a traced execute reaches end with null.
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitInsn(ACONST_NULL);
		mv.visitVarInsn(ASTORE, statIdx);
		
		mv.visitLabel(startFinally);
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (opcode == INVOKEINTERFACE) {
			if (CLIENT.equals(owner) && CLIENT_EXECUTE.equals(name) && CLIENT_EXECUTE_DESC.equals(desc)) {
				// The operands of the original execute call are already on the stack. The injected
				// start call consumes only what it pushes, so those operands stay in place for the
				// interface call.
				mv.visitVarInsn(ALOAD, 0);
				if (sql == null) {
					// Slot 1 holds the boolean argument of setAutoCommit(Z)V, passed as the flag.
					mv.visitVarInsn(ILOAD, 1);
					mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_AUTOCOMMIT_METHOD, START_AUTOCOMMIT_SIGNATURE, false);
				} else {
					mv.visitLdcInsn(sql);
					mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE, false);
				}
				mv.visitVarInsn(ASTORE, statIdx);

				super.visitMethodInsn(opcode, owner, name, desc, itf);

				if (sql == null) {
					// After execute its returned List is on the stack. The hook gets 0 and the
					// stored object, and its int result is popped below, leaving the List for the
					// original code.
					mv.visitInsn(ICONST_0);
					mv.visitVarInsn(ALOAD, statIdx);
					mv.visitMethodInsn(INVOKESTATIC, TRACESQL, UPDATE_METHOD, UPDATE_SIGNATURE, false);
				} else {
					mv.visitInsn(ICONST_0);
					mv.visitVarInsn(ALOAD, statIdx);
					mv.visitMethodInsn(INVOKESTATIC, TRACESQL, EXECUTE_METHOD, EXECUTE_SIGNATURE, false);
				}
				// Drops the hook's return value, so the stack after this block matches what the
				// original call left.
				mv.visitInsn(POP);
				// Clears the local so a throwable later in the method passes null to end, not the
				// statement already reported.
				mv.visitInsn(ACONST_NULL);
				mv.visitVarInsn(ASTORE, statIdx);
				
				return;
			}
		}

		super.visitMethodInsn(opcode, owner, name, desc, itf);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// Handler type null catches every throwable from startFinally to the handler label.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		// One copy of the throwable is stored for the end hook, and the other stays on the stack
		// for ATHROW.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(ATHROW);

		// Headroom for the injected calls and the extra throwable local.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
