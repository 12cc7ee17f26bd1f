/*
 * Records a transaction's steps in start order. A stack of open steps gives each new step its
 * parent's index, and each step gets its own position in the list as its index.
 */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.Step;

/**
 * The steps of a transaction in the order they start. A pushed step is the parent of the steps that come before its pop.
 */
public class Profile {
	/** steps past this are dropped */
	public static int STEP_MAX = 1024;

	private final List<Step> steps = new ArrayList<Step>();
	private final List<Step> open = new ArrayList<Step>();

	public synchronized void add(Step step) {
		if (steps.size() >= STEP_MAX) {
			return;
		}
		// The parent is the innermost open step, or -1 at top level.
		step.parent = open.isEmpty() ? -1 : open.get(open.size() - 1).index;
		step.index = steps.size();
		steps.add(step);
	}

	public synchronized void push(Step step) {
		add(step);
		open.add(step);
	}

	/** Closes the step and any left open inside it. */
	public synchronized void pop(Step step) {
		// Example: with open [A, B, C], pop(B) leaves [A]; a step that is not open finds -1, and
		// nothing changes.
		int i = open.lastIndexOf(step);
		while (i >= 0 && open.size() > i) {
			open.remove(open.size() - 1);
		}
	}

	public synchronized Step[] getSteps() {
		return steps.toArray(new Step[steps.size()]);
	}

	/** Indexes of the steps pushed and not popped yet. */
	public synchronized int[] getActiveIndex() {
		int[] out = new int[open.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = open.get(i).index;
		}
		return out;
	}
}
