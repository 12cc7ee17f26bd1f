/*
 * Stands in for the original method body in weaving code; called directly outside of weaving, it
 * only returns null.
 */
package valvadex.agent.api.weaving;

/**
 * A marker in a weaving method: WeaveMain replaces the call with the original body, run with the current values of
 * the parameters. Its result is boxed; null for a void method.
 */
public class OriginMethod {
	public static Object call() {
		return null;
	}
}
