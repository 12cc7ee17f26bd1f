/*
 * Static helpers for emitting bytecode and filling hooking maps: an interface access test, a map
 * insert that creates HookingSets on demand, and constant pushes that choose the shortest
 * instruction that can hold the value.
 */
package valvadex.agent.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class AsmUtil implements Opcodes {

	public static boolean isInterface(int access) {
		return (access & ACC_INTERFACE) != 0;
	}

	/**
	 * Adds one method (`name(desc)`) to the set of a class; the class may be given in dotted or internal form, the map
	 * is keyed by the internal form that transform receives.
	 */
	public static void add(Map<String, HookingSet> map, String className, String nameDesc) {
		// Converting first means "a.b.C" and "a/b/C" both land in the same set instead of two.
		className = className.replace('.', '/');
		HookingSet set = map.get(className);
		if (set == null) {
			set = new HookingSet(className);
			map.put(className, set);
		}
		set.add(nameDesc);
	}

	public static void PUSH(MethodVisitor mv, int value) {
		// ICONST_M1 through ICONST_5 are consecutive opcodes, so ICONST_0 + value picks the right
		// one: -1 gives ICONST_M1 and 3 gives ICONST_3.
		if (value >= -1 && value <= 5) {
			mv.visitInsn(ICONST_0 + value);
		} else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
			// Example: 100 uses BIPUSH, 1000 uses SIPUSH, and 100000 falls through to an LDC
			// constant.
			mv.visitIntInsn(BIPUSH, value);
		} else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
			mv.visitIntInsn(SIPUSH, value);
		} else {
			mv.visitLdcInsn(Integer.valueOf(value));
		}
	}

	public static void PUSH(MethodVisitor mv, String value) {
		if (value == null) {
			mv.visitInsn(ACONST_NULL);
		} else {
			mv.visitLdcInsn(value);
		}
	}

	public static void PUSHNULL(MethodVisitor mv) {
		mv.visitInsn(ACONST_NULL);
	}
}
