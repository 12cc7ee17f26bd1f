/*
 * Gives agent threads a common prefix, e.g. "ValvaDex-AsyncRunner".
 */
package valvadex.agent.util;

public class ThreadNameUtil {
	/** Names one of the agent's threads after its class. */
	public static void valvadex(Thread t) {
		t.setName("ValvaDex-" + t.getClass().getSimpleName());
	}
}
