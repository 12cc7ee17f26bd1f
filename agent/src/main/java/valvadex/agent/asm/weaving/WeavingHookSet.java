/*
 * Holds one static, mutable map from internal class name to HookingSet for the HTTP hooks; other
 * code fills and reads it.
 */
package valvadex.agent.asm.weaving;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.asm.util.HookingSet;

/**
 * Classes that a weaving plug-in names for the HTTP hooks, by internal class name.
 */
public class WeavingHookSet {
	public static Map<String, HookingSet> http = new HashMap<String, HookingSet>();
}
