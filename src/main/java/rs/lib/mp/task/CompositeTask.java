package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import rs.lib.mp.RsError;

/**
 * Runs the children added to it; succeeds when its last running child has finished and that
 * child's other finish listeners have added no other.
 */
public abstract class CompositeTask extends Task {
	private final List<Task> running = new ArrayList<>();

	public final void add(Task task) {
		add(task, false);
	}

	/**
	 * Starts the child at once; a blocking child runs on a background thread.
	 */
	public final void add(Task task, boolean isBlocking) {
		synchronized (this) {
			running.add(task);
		}
		// Added after the caller's listeners, so it runs after them.
		task.onFinishSignal.add(e -> {
			onChildFinish(task);
			return Unit.INSTANCE;
		});
		if (!isBlocking) {
			task.start();
			return;
		}
		Thread thread = new Thread(task::start, "CompositeTask");
		thread.setDaemon(true);
		thread.start();
	}

	public final void errorFinishThreadSafe(RsError error) {
		finish(error);
	}

	@Override
	protected void doStart() {
	}

	@Override
	protected void doCancel() {
		List<Task> children;
		synchronized (this) {
			children = new ArrayList<>(running);
		}
		for (Task child : children) {
			child.cancel();
		}
	}

	private void onChildFinish(Task task) {
		synchronized (this) {
			running.remove(task);
			if (!running.isEmpty()) return;
		}
		finish(null);
	}
}
