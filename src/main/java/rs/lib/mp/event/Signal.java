/*
 * Stores listeners in a copy-on-write list, so each dispatch walks a snapshot: a listener added
 * meanwhile, even from another thread, waits for the next dispatch, and a listener added twice is
 * called twice.
 */
package rs.lib.mp.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Calls its listeners in the order they were added.
 */
public final class Signal {
	private final List<Function1<? super Event, Unit>> listeners = new CopyOnWriteArrayList<>();

	public final void add(Function1<? super Event, Unit> listener) {
		listeners.add(listener);
	}

	public final void dispatch(Event e) {
		for (Function1<? super Event, Unit> listener : listeners) {
			listener.invoke(e);
		}
	}
}
