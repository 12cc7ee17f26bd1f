/*
 * Pairs a transaction with the step it opened, so the ending call needs no thread-local lookup.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

/** A step opened in a transaction, handed to the code that closes it. */
public class LocalContext {
	public final TraceContext ctx;
	public final Step step;

	public LocalContext(TraceContext ctx, Step step) {
		this.ctx = ctx;
		this.step = step;
	}
}
