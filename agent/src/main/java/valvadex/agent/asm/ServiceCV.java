/*
 * Wraps the methods that match a set so that each runs as a transaction, or, when MethodCV uses
 * TraceMV, as a method step. isTarget picks methods with bodies that match the set, fullName
 * builds the dotted name with parameter types, and TraceMV adds the start call on entry and the
 * end call on every return and throw. A throwable is rethrown after being recorded.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;
import valvadex.util.HashUtil;

/**
 * Wraps each method of mset so that it runs as a transaction named after it, e.g. "a.b.C.run(int)": started on entry
 * (only when the thread runs none yet) and ended on every exit, normal or thrown.
 */
public class ServiceCV extends ClassVisitor implements Opcodes {
	private static final String TRACE = "valvadex/agent/trace/TraceMain";

	private final HookingSet mset;
	private final String className;

	public ServiceCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (!isTarget(mv, mset, access, name, desc)) {
			return mv;
		}
		// false selects transaction mode, using startTx and endTx with a TraceContext state.
		return new TraceMV(access, desc, mv, fullName(className, name, desc), false);
	}

	/**
	 * Only a method with a body: constructors, static initializers, bridges, abstract and native methods are left
	 * alone.
	 */
	static boolean isTarget(MethodVisitor mv, HookingSet mset, int access, String name, String desc) {
		// The '<' test excludes both <init> and <clinit>.
		return mv != null && (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) == 0 && name.charAt(0) != '<'
				&& mset.isA(name, desc);
	}

	/** "a.b.C.run(int,java.lang.String)" */
	static String fullName(String className, String name, String desc) {
		StringBuilder sb = new StringBuilder().append(className.replace('/', '.')).append('.').append(name).append('(');
		// Parameter types come from the descriptor and are joined with commas, with no spaces.
		String[] params = HookPatternCheck.paramTypes(desc);
		for (int i = 0; i < params.length; i++) {
			sb.append(i > 0 ? "," : "").append(params[i]);
		}
		return sb.append(')').toString();
	}

	/**
	 * Calls a start hook on entry and keeps what it returns; each return passes it to the end hook with a null error,
	 * a throwable passes it with the throwable through a catch-all handler that rethrows. A transaction uses
	 * TraceMain.startTx/endTx, a method step TraceMain.startMethod/endMethod.
	 */
	static class TraceMV extends LocalVariablesSorter implements Opcodes {
		private final String fullName;
		private final boolean method;
		private final String stateDesc;
		private final Label startFinally = new Label();
		private int statIdx;

		TraceMV(int access, String desc, MethodVisitor mv, String fullName, boolean method) {
			super(IASM.API, access, desc, mv);
			this.fullName = fullName;
			this.method = method;
			// The state type differs by mode, and both the start signature and the end signature
			// are built from it.
			this.stateDesc = method ? "Ljava/lang/Object;" : "Lvalvadex/agent/trace/TraceContext;";
		}

		@Override
		public void visitCode() {
			// visitCode runs once per woven method, so each method is logged once when it is
			// instrumented.
			Logger.println("BCI", (method ? "method " : "service ") + fullName);
			mv.visitCode();
			if (method) {
				// The hash is computed while weaving and pushed as a constant, so it is not
				// recomputed on each call.
				AsmUtil.PUSH(mv, HashUtil.hash(fullName));
				AsmUtil.PUSH(mv, fullName);
				mv.visitMethodInsn(INVOKESTATIC, TRACE, "startMethod", "(ILjava/lang/String;)" + stateDesc, false);
			} else {
				AsmUtil.PUSH(mv, fullName);
				mv.visitMethodInsn(INVOKESTATIC, TRACE, "startTx", "(Ljava/lang/String;)" + stateDesc, false);
			}
			// The local is allocated after the start call returns and written through mv with its
			// already remapped index.
			statIdx = newLocal(Type.getType(stateDesc));
			mv.visitVarInsn(ASTORE, statIdx);
			mv.visitLabel(startFinally);
		}

		@Override
		public void visitInsn(int opcode) {
			// IRETURN through RETURN covers all six return opcodes. The state and null are pushed
			// above any return value, and the end hook consumes both, leaving the value to be
			// returned.
			if (opcode >= IRETURN && opcode <= RETURN) {
				mv.visitVarInsn(ALOAD, statIdx);
				mv.visitInsn(ACONST_NULL);
				end();
			}
			mv.visitInsn(opcode);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			Label endFinally = new Label();
			// Covers everything from after the start call to the handler, so a throw out of the
			// start hook itself is not ended.
			mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			// The throwable is duplicated, and SWAP places the state under it to match the end
			// signature; the remaining copy is rethrown.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			end();
			mv.visitInsn(ATHROW);
			// Four stack slots cover the handler's pushes, including a long return value, and one
			// local holds the state.
			mv.visitMaxs(maxStack + 4, maxLocals + 1);
		}

		private void end() {
			mv.visitMethodInsn(INVOKESTATIC, TRACE, method ? "endMethod" : "endTx", "(" + stateDesc + "Ljava/lang/Throwable;)V", false);
		}
	}
}
