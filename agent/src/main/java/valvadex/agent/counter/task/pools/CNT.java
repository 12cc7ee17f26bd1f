/*
 * Sums act and idle over every pool added under one name, and counts how many were added.
 */
package valvadex.agent.counter.task.pools;

/**
 * Detail of the pools that share one name in a pass. A negative max or state means unknown.
 */
public class CNT {
	public int act;
	public int idle;
	public int max = -1;
	public int state = -1;
	/** pools added under this name */
	public int count;

	/** A max stays known only while every pool added has one. */
	public void add(int act, int idle, int max) {
		this.act += act;
		this.idle += idle;
		// The first add takes the max as given, and later ones sum it. So maxes 10 and 20 give 30,
		// but 10 then -1 gives -1, which stays -1 for the rest of the pass.
		this.max = count == 0 ? max : (this.max < 0 || max < 0 ? -1 : this.max + max);
		count++;
	}

	public void setState(int state) {
		this.state = state;
	}
}
