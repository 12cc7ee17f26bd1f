/*
 * Rewrites a pool class so that each constructor registers the newly built object with ConPool
 * under the key supplied for that class. The class visitor picks out constructors, and an inner
 * method visitor inserts the registration before every normal return.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Each constructor of a pool class, when it returns normally, adds the new object to ConPool under
 * the key ConnectionPoolASM gives the class.
 */
public class ConnectionPoolCV extends ClassVisitor implements Opcodes {
	private static final String CON_POOL = "valvadex/agent/trace/ConPool";
	private String key;

	public ConnectionPoolCV(ClassVisitor cv, String key) {
		super(IASM.API, cv);
		this.key = key;
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		Logger.println("BCI", "connection-pool " + name + " key=" + key);
		super.visit(version, access, name, signature, superName, interfaces);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Only constructors are changed; every other method passes through untouched.
		if (mv == null || !"<init>".equals(name))
			return mv;
		return new MethodVisitor(IASM.API, mv) {
			public void visitInsn(int opcode) {
				// Only RETURN is matched, so a constructor that exits by throwing never registers
				// a partly built object.
				if (opcode == RETURN) {
					// Pushes the key and this, matching add(String, Object), which consumes both
					// and leaves the stack as it was before the return.
					super.visitLdcInsn(key);
					super.visitVarInsn(ALOAD, 0);
					super.visitMethodInsn(INVOKESTATIC, CON_POOL, "add", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
				}
				super.visitInsn(opcode);
			}
		};
	}
}
