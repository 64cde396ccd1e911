/* Stand-in for com.ibm.cics.common.util (not the real product code): an event listener that can be switched off for good. */
package com.ibm.cics.common.util;

/**
 * A listener of an {@link EventManager}. Once made stale it gets no further events, and the
 * manager drops it. Subclasses may override {@link #isStale()} to compute staleness.
 *
 * @param <E> the event type
 */
public abstract class StaleableEventListener<E> {

	private volatile boolean stale;

	public abstract void event(E event);

	public void makeStale() {
		stale = true;
	}

	public boolean isStale() {
		return stale;
	}
}
