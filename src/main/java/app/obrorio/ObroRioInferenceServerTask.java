/*
 * Drives one sky-mask inference against the server: it either uploads a photo or starts from known
 * job parameters, then polls until the server delivers mask bytes or an error. Each step runs as a
 * child task whose finish listener calls back into this class. A JSON status reply stores
 * taskStatus, schedules a capped delay and then downloads again with that status's params. Mask
 * bytes end up in maskBytes, failures go through errorFinishThreadSafe, and requestCount limits
 * how many status replies the polling accepts.
 */
package app.obrorio;

import app.obrorio.log.Logger;
import app.obrorio.model.MaskResult;
import app.obrorio.model.TaskParams;
import app.obrorio.model.TaskStatus;

import base.common.task.DelayTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;

import rs.lib.mp.Clock;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.ResultTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

public final class ObroRioInferenceServerTask extends CompositeTask {
	public static final Companion Companion = new Companion(null);
	/**
	 * Latest status without an error; submitDownloadMaskTask reads its params, so it must be set
	 * before each download.
	 */
	private TaskStatus taskStatus;
	private byte[] maskBytes;
	private long startTimeMs;
	private ResultTask<MaskResult> downloadTask;
	private TaskParams taskParams;
	private boolean downloadFailed;
	/**
	 * Counts status replies to download requests; status replies to the upload are not counted.
	 */
	private int requestCount;
	private Task waitTask;
	private byte[] photoBytes;

	public ObroRioInferenceServerTask() { }

	public ObroRioInferenceServerTask(byte[] photoBytes) {
		this.photoBytes = photoBytes;
	}

	public ObroRioInferenceServerTask(TaskParams taskParams) {
		this.taskParams = taskParams;
	}

	/**
	 * Static bridges that let UploadPhotoFinishHandler, a separate class, reach the private upload
	 * handlers.
	 */
	public static final void forwardUploadPhotoResult(ObroRioInferenceServerTask task, MaskResult result) {
		task.handleUploadPhotoResult(result);
	}

	public static final void forwardUploadPhotoError(ObroRioInferenceServerTask task) {
		task.onUploadPhotoError();
	}

	private final void onUploadPhotoError() {
		Logger.debug("ObroRioInferenceServerTask", "onUploadPhotoError:");
		this.errorFinishThreadSafe(new RsError("error", null, null));
	}

	private final void submitUploadPhotoTask() {
		Logger.debug("ObroRioInferenceServerTask", "submitUploadPhotoTask:");

		byte[] photoBytes = this.photoBytes;
		// Only reached from doInit when photoBytes is set, so this check holds on the photo path.
		if (photoBytes == null) throw new IllegalStateException("Required value was null.");
		PhotoUploadTask photoUploadTask = new PhotoUploadTask(photoBytes);
		photoUploadTask.onFinishSignal.add(new UploadPhotoFinishHandler(photoUploadTask, this));
		add(photoUploadTask, true);
	}

	private final void onWaitTaskFinish() {
		Logger.debug("ObroRioInferenceServerTask", "onWaitTaskFinish");
		if (isCancelled()) return;
		if (downloadFailed) {
			errorFinishThreadSafe(new RsError("maskDownloadError", null, null));
		} else {
			submitDownloadMaskTask();
		}
	}

	private final void submitDownloadMaskTask() {
		Logger.debug("ObroRioInferenceServerTask", "submitDownloadMaskTask");
		TaskParams params = taskStatus != null ? taskStatus.getParams() : null;
		if (params == null) throw new IllegalStateException("Required value was null.");
		MaskDownloadTask downloadMaskTask = new MaskDownloadTask(params);
		// The finish listener reads this field rather than the local, so it has to be assigned
		// before the task is added.
		this.downloadTask = downloadMaskTask;
		final class DownloadFinishListener extends Lambda implements Function1 {
			@Override
			public Object invoke(Object o) {
				invoke((Event) o);
				return Unit.INSTANCE;
			}

			public final void invoke(Event e) {
				ResultTask<MaskResult> task = ObroRioInferenceServerTask.this.downloadTask;
				if (task == null) throw new IllegalStateException("Required value was null.");
				ObroRioInferenceServerTask.this.handleDownloadMaskResult(task.getResult());
			}

			DownloadFinishListener() {
				super(1);
			}
		}
		downloadMaskTask.onFinishSignal.add(new DownloadFinishListener());
		add(downloadMaskTask, true);
	}

	private final void submitWaitTask(long timeMs) {
		Logger.debug("ObroRioInferenceServerTask", "submitWaitTask: " + timeMs + " (" + timeMs/1000 + " sec)");
		SkyInferenceStats.logTiming("wait", timeMs);
		// The server's suggested wait is capped at one minute: a wait of 90000 ms becomes a
		// 60-second delay, while 5000 ms is used as is.
		Task waitTask = new DelayTask(RangesKt.coerceAtMost(timeMs, 60000));
		final class WaitFinishListener extends Lambda implements Function1 {
			@Override
			public Object invoke(Object o) {
				invoke((Event) o);
				return Unit.INSTANCE;
			}

			public final void invoke(Event e) {
				ObroRioInferenceServerTask.this.onWaitTaskFinish();
			}

			WaitFinishListener() {
				super(1);
			}
		}
		waitTask.onFinishSignal.add(new WaitFinishListener());
		this.waitTask = waitTask;
		add(waitTask);
	}

	private final void handleUploadPhotoResult(MaskResult result) {
		Logger.debug("ObroRioInferenceServerTask", "handleUploadPhotoResult: " + result);
		byte[] maskBytes = result.getMaskBytes();
		if (maskBytes == null) {
			if (isCancelled()) return;
			TaskStatus taskStatus = result.getTaskStatus();
			if (taskStatus == null) return;
			String error = taskStatus.getError();
			if (error == null) {
				this.taskStatus = taskStatus;
				// Logs the server-reported wait, not a measured time, as the total time event.
				SkyInferenceStats.logTotalTime(taskStatus.getWaitTimeMs());
				submitWaitTask(taskStatus.getWaitTimeMs());
				return;
			}
			errorFinishThreadSafe(new RsError("error", error, null));
		} else {
			setMaskBytes(maskBytes);
		}
	}

	private final void handleTaskStatus(TaskStatus taskStatus) {
		Logger.debug("ObroRioInferenceServerTask", "handleTaskStatus: status=" + taskStatus + ", requestCount=" + requestCount);
		String error = taskStatus.getError();
		if (error != null) {
			errorFinishThreadSafe(new RsError("error", error, null));
			return;
		}
		// Give up when the server keeps answering with a status instead of the mask
		int MAX_REQUEST_ATTEMPTS = 5;
		// Trace: the first status reply to a download makes requestCount 1, and replies 1 to 5
		// each schedule another wait; the sixth makes it 6 and ends the task, so polling issues at
		// most six downloads.
		if (requestCount > MAX_REQUEST_ATTEMPTS) {
			SkyInferenceStats.logError("coupons_" + MAX_REQUEST_ATTEMPTS);
			errorFinishThreadSafe(new RsError("maskDownloadError", null, null));
			return;
		}
		this.taskStatus = taskStatus;
		SkyInferenceStats.logTotalTime(taskStatus.getWaitTimeMs());
		submitWaitTask(taskStatus.getWaitTimeMs());

	}

	private final void handleDownloadMaskResult(MaskResult result) {
		// A cancelled task ignores late download results instead of reporting an error or storing
		// a mask.
		if (isCancelled()) return;
		Logger.debug("ObroRioInferenceServerTask", "handleDownloadMaskResult: " + result);
		// A null result covers every download failure, since MaskDownloadTask leaves its result
		// unset in those cases.
		if (result == null) {
			errorFinishThreadSafe(new RsError("maskDownloadError", null, null));
			return;
		}
		TaskStatus taskStatus = result.getTaskStatus();
		if (taskStatus == null) {
			byte[] maskBytes = result.getMaskBytes();
			if (maskBytes == null) {
				errorFinishThreadSafe(new RsError("maskDownloadError", null, null));
			} else {
				setMaskBytes(maskBytes);
			}
			return;
		}
		requestCount++;
		handleTaskStatus(taskStatus);
	}

	@Override
	protected void doInit() {
		// Start time for the total duration logged in doFinish.
		startTimeMs = Clock.currentTimeMs();
		if (photoBytes != null) {
			submitUploadPhotoTask();
		} else if (taskParams != null) {
			// With known params, a status is built so that submitDownloadMaskTask can read the
			// params from it, and the upload is skipped; having neither input ends with an Error.
			this.taskStatus = new TaskStatus(1L, taskParams, null, null);
			submitDownloadMaskTask();
		} else {
			throw new Error("Not implemented");
		}
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		long d = Clock.currentTimeMs() - startTimeMs;
		SkyInferenceStats.logTiming("total", d);
	}

	public final TaskStatus getTaskStatus() {
		return this.taskStatus;
	}

	public final byte[] getMaskBytes() {
		return this.maskBytes;
	}

	/**
	 * Set from both the upload path and the download path when the server answers with an image.
	 */
	public final void setMaskBytes(byte[] v) {
		this.maskBytes = v;
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * The server's base address: the system property obrorio.server, read on each call.
		 */
		public final String getServerUrl() {
			return System.getProperty("obrorio.server", "https://ml.sky-service.example");
		}
	}
}
