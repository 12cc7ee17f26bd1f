/*
 * Adapts an Iterator to the Enumeration interface by forwarding each call, so it reflects the
 * iterator's state and throws what the iterator throws.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over an Iterator.
 */
public class IteratorEnumeration implements Enumeration {
	private final Iterator it;

	public IteratorEnumeration(Iterator it) {
		this.it = it;
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public Object nextElement() {
		return it.next();
	}
}
