package rs.lib.mp.task;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Signal;

/**
 * start() runs doInit() and then the task's work. A task finishes exactly once, with success, with
 * an error or cancelled, and then calls doFinish() and dispatches onFinishSignal.
 */
public abstract class Task {
	public final Signal onFinishSignal = new Signal();
	private boolean isFinished;
	private boolean isCancelled;
	private RsError error;

	public final void start() {
		doInit();
		doStart();
	}

	public final void cancel() {
		synchronized (this) {
			if (isFinished) return;
			isCancelled = true;
		}
		doCancel();
		finish(null);
	}

	protected void doInit() {
	}

	/**
	 * The task's work; it ends with finish().
	 */
	protected abstract void doStart();

	protected void doCancel() {
	}

	protected void doFinish(TaskEvent e) {
	}

	protected final void finish(RsError error) {
		synchronized (this) {
			if (isFinished) return;
			isFinished = true;
			if (!isCancelled) this.error = error;
		}
		TaskEvent e = new TaskEvent();
		doFinish(e);
		onFinishSignal.dispatch(e);
	}

	public final synchronized boolean isCancelled() {
		return this.isCancelled;
	}

	public final synchronized RsError getError() {
		return this.error;
	}
}
