/*
 * Serves as the agent's entry point for both startup loading and later attaching. Both paths go
 * through agentmain, which keeps the first Instrumentation and boots the agent only once.
 */
package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.boot.AgentBoot;

/**
 * -javaagent entry point.
 */
public class JavaAgent {
	public static Instrumentation instrumentation;

	public static void premain(String options, Instrumentation inst) {
		agentmain(options, inst);
	}

	public static synchronized void agentmain(String options, Instrumentation inst) {
		// Guarded by the class lock, so a second attach or a premain followed by an agentmain
		// returns without booting again.
		if (instrumentation != null) {
			return;
		}
		instrumentation = inst;
		AgentBoot.boot(inst);
	}
}
