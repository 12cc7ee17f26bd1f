/*
 * Makes configured methods into transactions. select finds the method set for a class from
 * explicit class patterns, then from a set keyed by its direct superclass, then from one keyed by
 * a directly declared interface. A match is wrapped with ServiceCV; MethodASM reuses select with
 * its own sets.
 */
package valvadex.agent.asm;

import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Methods named by hook_service_patterns, or by hook_service_supers / hook_service_interfaces for the classes that
 * extend / implement the named class, each run as a transaction.
 */
public class ServiceASM extends IASM {
	/**
	 * Built once at construction from the current ConfHook values.
	 */
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_service_patterns);
	private Map<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(ConfHook.hook_service_supers);
	private Map<String, HookingSet> interfaces = HookingSet.getHookingClassMethodSet(ConfHook.hook_service_interfaces);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = select(target, supers, interfaces, className, classDesc);
		return mset == null ? cv : new ServiceCV(cv, mset, className);
	}

	/**
	 * The first pattern whose class matches, else the set of the direct super class, else that of the first directly
	 * declared interface named; null for none.
	 */
	static HookingSet select(List<HookingSet> target, Map<String, HookingSet> supers, Map<String, HookingSet> interfaces,
			String className, ClassDesc classDesc) {
		// Patterns are tried in list order, and the first class match wins even if a later one
		// would match too.
		for (int i = 0; i < target.size(); i++) {
			if (target.get(i).classMatch.include(className)) {
				return target.get(i);
			}
		}
		// Only the direct superclass is looked up. For C extends B extends A with a set for A,
		// class C is not matched.
		HookingSet mset = classDesc.superName == null ? null : supers.get(classDesc.superName);
		// Interfaces are tried in declaration order, and only when the superclass gave no set.
		for (int i = 0; mset == null && classDesc.interfaces != null && i < classDesc.interfaces.length; i++) {
			mset = interfaces.get(classDesc.interfaces[i]);
		}
		return mset;
	}
}
