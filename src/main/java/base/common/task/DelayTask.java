/*
 * Finishes after delayMs through a one-shot TimerTask that calls finish(null); cancelling stops
 * that TimerTask.
 */
package base.common.task;

import java.util.Timer;
import java.util.TimerTask;

import rs.lib.mp.task.Task;

/**
 * Finishes the given time after start, on a timer thread.
 */
public final class DelayTask extends Task {
	/**
	 * One daemon timer thread serves every DelayTask, so a pending delay does not keep the JVM
	 * alive.
	 */
	private static final Timer TIMER = new Timer("DelayTask", true);
	private final long delayMs;
	private TimerTask timerTask;

	public DelayTask(long delayMs) {
		this.delayMs = delayMs;
	}

	@Override
	protected void doStart() {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				finish(null);
			}
		};
		TIMER.schedule(timerTask, delayMs);
	}

	@Override
	protected void doCancel() {
		timerTask.cancel();
	}
}
