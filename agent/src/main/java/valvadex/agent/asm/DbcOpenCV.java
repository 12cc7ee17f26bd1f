/*
 * Selects the connection-opening methods named in mset and hands each one to DbcOpenMV; all other
 * methods pass through unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Wraps the getConnection methods matching mset with DbcOpenMV.
 */
class DbcOpenCV extends ClassVisitor implements Opcodes {
	private final HookingSet mset;
	private final String className;

	public DbcOpenCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// A null visitor means the method is being dropped, so there is nothing to wrap.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// only methods with code that return an object can hand back a connection
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0 || !desc.endsWith(";")) {
			return mv;
		}
		// The method must match both name and descriptor, so an overload with another signature is
		// left alone.
		if (mset.isA(name, desc)) {
			Logger.println("BCI", "jdbc-con-open " + className + '.' + name + desc);
			// Access and descriptor let LocalVariablesSorter place the new local after the
			// parameters.
			return new DbcOpenMV(access, desc, mv);
		}
		return mv;
	}
}
