/*
 * Derives the agent's identity from configuration: the name, a hash of it used as the id, and a
 * numeric pcode. The singleton registers a ConfObserver, so every configuration reload recomputes
 * all three.
 */
package valvadex.agent;

import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;

/**
 * The agent's identity as the collector sees it: ONAME from obj_name (the host by default), OID its hash, PCODE from pcode.
 */
public class SecurityMaster {
	private static SecurityMaster instance;

	public static synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
			// Runs after each Configure reload, so a changed obj_name also changes OID.
			ConfObserver.add("SecurityMaster", new Runnable() {
				public void run() {
					instance.apply();
				}
			});
		}
		return instance;
	}

	public String ONAME;
	public int OID;
	public long PCODE;

	private SecurityMaster() {
		apply();
	}

	private void apply() {
		Configure conf = Configure.getInstance();
		ONAME = conf.obj_name;
		OID = HashUtil.hash(ONAME);
		// 0 when pcode is missing or not a valid long.
		PCODE = conf.getLong("pcode", 0);
	}
}
