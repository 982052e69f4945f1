package rs.lib.mp.time;

import java.util.ArrayList;
import java.util.List;

/**
 * Runnables due at times of the queue's own clock, which the app moves on with advance().
 */
public final class TimerQueue {
	private final List<ScheduledRunnable> pending = new ArrayList<>();
	private long timeMs;

	public final void add(ScheduledRunnable r) {
		r.dueTimeMs = timeMs + r.delayMs;
		pending.add(r);
	}

	public final void remove(ScheduledRunnable r) {
		if (pending.remove(r)) r.run(true);
	}

	/**
	 * Moves the clock on by ms and runs each runnable that falls due, in due order, those added
	 * meanwhile included.
	 */
	public final void advance(long ms) {
		long endMs = timeMs + ms;
		while (true) {
			ScheduledRunnable next = null;
			for (ScheduledRunnable r : pending) {
				if (r.dueTimeMs <= endMs && (next == null || r.dueTimeMs < next.dueTimeMs)) next = r;
			}
			if (next == null) break;
			pending.remove(next);
			timeMs = next.dueTimeMs;
			next.run(false);
		}
		timeMs = endMs;
	}
}
