/*
 * Collects the targets that instrumentations report from reserved, as class internal names and
 * interface names, in two sets so that duplicates are stored once.
 */
package valvadex.agent.asm;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import valvadex.agent.asm.util.HookingSet;

/** The classes (internal names) and interfaces that the instrumentations target. */
public class ReservedSet {
	public final HashSet<String> classes = new HashSet<String>();
	public final HashSet<String> interfaces = new HashSet<String>();

	public void addClass(String className) {
		classes.add(className);
	}

	public void addClass(Collection<String> names) {
		classes.addAll(names);
	}

	public void addClass(List<HookingSet> sets) {
		for (int i = 0; i < sets.size(); i++) {
			// Each set contributes its class pattern text as given, without expanding it.
			classes.add(sets.get(i).classMatch.getPattern());
		}
	}

	public void addInterface(String name) {
		interfaces.add(name);
	}
}
