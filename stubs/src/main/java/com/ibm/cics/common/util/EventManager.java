/* Stand-in for com.ibm.cics.common.util (not the real product code): synchronous event delivery to staleable listeners. */
package com.ibm.cics.common.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each event synchronously, on the caller's thread and in registration order. Before each
 * delivery the listener is asked {@link StaleableEventListener#isStale()}; a stale listener is skipped
 * and dropped, so a listener that makes itself stale inside {@code event} misses nested
 * notifications. Listeners may be added during delivery (they get the next event). An exception
 * thrown by a listener is logged and does not stop delivery to the others.
 *
 * @param <E> the event type
 */
public class EventManager<E> {

	private static final Debug debug = new Debug(EventManager.class);

	private final List<StaleableEventListener<? super E>> listeners = new CopyOnWriteArrayList<>();

	public void addListener(StaleableEventListener<? super E> listener) {
		listeners.add(listener);
	}

	public void notifyListeners(E event) {
		for (StaleableEventListener<? super E> listener : listeners) {
			if (listener.isStale()) {
				listeners.remove(listener);
				continue;
			}
			try {
				listener.event(event);
			} catch (RuntimeException e) {
				debug.error("notifyListeners", listener, event, e); //$NON-NLS-1$
			}
		}
	}
}
