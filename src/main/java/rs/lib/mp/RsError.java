/*
 * Holds the id, message and details of a failed task, all fixed at construction; any of them may
 * be null.
 */
package rs.lib.mp;

/**
 * What a failed task ends with.
 */
public final class RsError {
	private final String id;
	private final String message;
	private final String details;

	public RsError(String id, String message, String details) {
		this.id = id;
		this.message = message;
		this.details = details;
	}

	public final String getId() {
		return this.id;
	}

	public final String getMessage() {
		return this.message;
	}
}
