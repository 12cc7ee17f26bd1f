/*
 * Turns configured methods into method steps of the running transaction, choosing the target class
 * the same way ServiceASM does and wrapping matches with MethodCV. Nothing is changed while
 * trace_from_stack_enabled is on.
 */
package valvadex.agent.asm;

import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Methods named by hook_method_patterns (or hook_method_supers / hook_method_interfaces, as in ServiceASM) become
 * method steps of the running transaction. Off while the profile is taken from stacks instead.
 */
public class MethodASM extends IASM {
	/**
	 * The pattern sets are built once, when this object is constructed, from the ConfHook values
	 * current at that time.
	 */
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_method_patterns);
	private Map<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(ConfHook.hook_method_supers);
	private Map<String, HookingSet> interfaces = HookingSet.getHookingClassMethodSet(ConfHook.hook_method_interfaces);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Read on each transform, so switching stack tracing on stops new classes from being
		// instrumented.
		if (ConfTrace.trace_from_stack_enabled) {
			return cv;
		}
		HookingSet mset = ServiceASM.select(target, supers, interfaces, className, classDesc);
		return mset == null ? cv : new MethodCV(cv, mset, className);
	}
}
