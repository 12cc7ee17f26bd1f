/*
 * Applies the same valve instrumentation as the Jakarta variant, but calls the Javax start hook
 * with the first two arguments. The object returned by that hook is kept in a new local. A
 * non-null reject result returns early. Every return, and a catch-all handler over the body, pass
 * the object, the throwable (or null) and the Response status to the shared end hook. statIdx is
 * assigned in visitCode and read by visitInsn and visitMaxs, so the ASM call order is relied on.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceHttpValve;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class HttpValveJavaxMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACE = TraceHttpValve.class.getName().replace('.', '/');

	private static final String START_JAVAX_SERVICE = "startJavaxValve";
	private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String END_METHOD = "endHttpService";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;I)V";

	private static final String CONNECTOR_RESPONSE = "org/apache/catalina/connector/Response";

	private static final String REJECT = "reject";
	private static final String REJECT_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

	/**
	 * Marks where the exception range starts; set after the start result is stored, so the handler
	 * never reads an unset slot.
	 */
	private Label startFinally = new Label();
	private int statIdx;

	public HttpValveJavaxMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitCode() {
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);

		mv.visitMethodInsn(INVOKESTATIC, TRACE, START_JAVAX_SERVICE, START_SIGNATURE, false);

		// Allocated through LocalVariablesSorter, so the slot does not collide with the method's
		// existing locals.
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);

		mv.visitLabel(startFinally);

		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACE, REJECT, REJECT_SIGNATURE, false);

		Label end = new Label();
		// Only a null reject result continues into the original code; a void RETURN written
		// straight to mv bypasses the end hook.
		mv.visitJumpInsn(IFNULL, end);
		mv.visitInsn(RETURN);
		mv.visitLabel(end);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		// Matches every return opcode; the end hook is inserted just before it with a null
		// throwable.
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
		// Handler type null catches any throwable from startFinally to the handler itself.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		// Duplicates the caught throwable: one copy is stored for the end hook, the other stays on
		// the stack to be rethrown.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitMethodInsn(INVOKEVIRTUAL, CONNECTOR_RESPONSE, "getStatus", "()I", false);

		mv.visitMethodInsn(INVOKESTATIC, TRACE, END_METHOD, END_SIGNATURE, false);

		mv.visitInsn(ATHROW);
		// Adds stack and local headroom for the injected instructions.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}

}
