/*
 * Adds a titled message to the profile of a transaction. The title is hashed and registered once
 * as text, and the step carries only the hash, its start offset and the free text.
 */
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

/**
 * Message steps of a transaction.
 */
public class TxMessage {
	/** Adds a message step: the title is registered as message text, the text is its desc. */
	public static void trace(TraceContext ctx, String title, String text) {
		// Without a transaction context there is no profile to add to, so the call does nothing.
		if (ctx == null) {
			return;
		}
		int hash = HashUtil.hash(title);
		DataTextAgent.MESSAGE.add(hash, title);
		MessageStep step = new MessageStep();
		// The start is the time elapsed in the transaction, not a wall-clock time.
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		step.desc = text;
		ctx.profile.add(step);
	}
}
