package rs.lib.mp.time;

/**
 * Run by a TimerQueue delayMs after it is added, or with isCancelled when it is removed.
 */
public abstract class ScheduledRunnable {
	final long delayMs;
	long dueTimeMs;

	public ScheduledRunnable(long delayMs) {
		this.delayMs = delayMs;
	}

	public abstract void run(boolean isCancelled);
}
