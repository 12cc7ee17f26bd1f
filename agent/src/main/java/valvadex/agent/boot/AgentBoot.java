/*
 * Runs the agent's start-up at most once per JVM, under the class lock; later calls return at
 * once. Configuration starts before anything that reads it. The transformer asks for
 * retransformation only when the JVM supports it. The sender and collector threads come last,
 * created through their getInstance calls.
 */
package valvadex.agent.boot;

import java.lang.instrument.Instrumentation;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.counter.CounterThread;
import valvadex.agent.counter.task.pools.DBConCountCollectorThread;
import valvadex.agent.data.DataPackSender;

/**
 * Starts the agent once: configuration, log, param key, transformer, collector link and the agent's threads.
 */
public class AgentBoot {
	public static boolean can_redefine;
	private static boolean booted;

	public static synchronized void boot(Instrumentation inst) {
		if (booted) {
			return;
		}
		booted = true;
		Configure conf = Configure.getInstance();
		conf.start();
		Logger.println("AgentBoot", "home=" + conf.home.getAbsolutePath() + " conf=" + conf.getPropertyFile().getAbsolutePath());
		ParamSecurity.reload();
		// Records whether the JVM can redefine classes, for code that reads this field later.
		can_redefine = inst.isRedefineClassesSupported();
		inst.addTransformer(AgentTransformer.getInstance(), inst.isRetransformClassesSupported());
		DataPackSender.getInstance();
		CounterThread.getInstance();
		DBConCountCollectorThread.getInstance();
		Logger.println("AgentBoot", "started, collector " + conf.net_collector_ip + ":" + conf.net_collector_tcp_port);
	}
}
