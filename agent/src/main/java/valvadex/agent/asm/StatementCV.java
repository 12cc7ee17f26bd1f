/*
 * Picks out SQL-executing methods of a statement class, those whose name starts with execute and
 * whose first parameter is a String, and hands each one to StatementMV.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Wraps the public execute methods whose first argument is the SQL text: executeQuery(String),
 * executeUpdate(String, ...), execute(String, ...), executeLargeUpdate(String, ...).
 */
class StatementCV extends ClassVisitor implements Opcodes {

	public StatementCV(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Exactly public, not static and not abstract; other bits such as final are not tested, so
		// a public final execute method still qualifies.
		if (mv == null || (access & (ACC_PUBLIC | ACC_STATIC | ACC_ABSTRACT)) != ACC_PUBLIC) {
			return mv;
		}
		// Any name starting with execute qualifies as long as its first parameter is a String, so
		// executeBatch(), which takes no String, is skipped.
		if (name.startsWith("execute") && desc.startsWith("(Ljava/lang/String;")) {
			return new StatementMV(access, desc, mv);
		}
		return mv;
	}
}
