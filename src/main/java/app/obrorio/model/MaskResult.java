package app.obrorio.model;

/**
 * A server reply: the mask bytes, or a task status while the mask is not ready.
 */
public final class MaskResult {
	private byte[] maskBytes;
	private TaskStatus taskStatus;

	public final byte[] getMaskBytes() {
		return this.maskBytes;
	}

	public final void setMaskBytes(byte[] v) {
		this.maskBytes = v;
	}

	public final TaskStatus getTaskStatus() {
		return this.taskStatus;
	}

	public final void setTaskStatus(TaskStatus v) {
		this.taskStatus = v;
	}
}
