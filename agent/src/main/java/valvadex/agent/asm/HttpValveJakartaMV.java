/*
 * Rewrites a Tomcat valve method so the trace class sees each request it handles. On entry, the
 * first two arguments go to the Jakarta start hook, and the returned object is kept in a new
 * local. The method may then leave at once if the reject hook returns non-null. Each return
 * instruction, and a catch-all handler over the body, call the end hook with that object, any
 * throwable, and the status from argument 2 read as a connector Response. ASM calls visitCode
 * first, so statIdx is set before visitInsn and visitMaxs load it.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceHttpValve;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class HttpValveJakartaMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACE = TraceHttpValve.class.getName().replace('.', '/');

	private static final String START_JAKARTA_SERVICE = "startJakartaValve";
	private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String END_METHOD = "endHttpService";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;I)V";

	private static final String CONNECTOR_RESPONSE = "org/apache/catalina/connector/Response";

	private static final String REJECT = "reject";
	private static final String REJECT_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

	/**
	 * Start of the range the catch-all handler covers; it is placed after the start result is
	 * stored, so the handler can always load that local.
	 */
	private Label startFinally = new Label();
	private int statIdx;

	public HttpValveJakartaMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitCode() {
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);

		mv.visitMethodInsn(INVOKESTATIC, TRACE, START_JAKARTA_SERVICE, START_SIGNATURE, false);

		// newLocal from LocalVariablesSorter picks a slot past the method's own locals and remaps
		// the original code, so the stored object does not overwrite its variables.
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);

		mv.visitLabel(startFinally);

		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACE, REJECT, REJECT_SIGNATURE, false);

		Label end = new Label();
		// A null result from reject falls through to the original body; non-null emits a plain
		// RETURN on mv, which skips the end hook added in visitInsn.
		mv.visitJumpInsn(IFNULL, end);
		mv.visitInsn(RETURN);
		mv.visitLabel(end);

		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are the six return opcodes; the end hook runs before each with a
		// null error.
		if (opcode >= IRETURN && opcode <= RETURN) {

			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKEVIRTUAL, CONNECTOR_RESPONSE, "getStatus", "()I", false);
			mv.visitMethodInsn(INVOKESTATIC, TRACE, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {

		Label endFinally = new Label();
		// A null type makes this a catch-all handler over everything from startFinally on; DUP
		// below keeps the throwable on the stack for the final ATHROW.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitMethodInsn(INVOKEVIRTUAL, CONNECTOR_RESPONSE, "getStatus", "()I", false);
		mv.visitMethodInsn(INVOKESTATIC, TRACE, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(ATHROW);
		// Extra stack and two extra locals leave room for the injected hook calls and the stored
		// throwable.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}

}
