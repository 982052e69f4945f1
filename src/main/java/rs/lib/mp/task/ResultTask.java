package rs.lib.mp.task;

/**
 * A task whose work is doRun(); it finishes when doRun returns.
 */
public abstract class ResultTask<T> extends Task {
	public abstract T getResult();

	protected abstract void doRun();

	@Override
	protected final void doStart() {
		doRun();
		finish(null);
	}
}
