package app.obrorio.model;

/**
 * The two path parts after /q_sky_mask that name a task on the server.
 */
public final class TaskParams {
	private final String urlPart1;
	private final String urlPart2;

	public TaskParams(String urlPart1, String urlPart2) {
		this.urlPart1 = urlPart1;
		this.urlPart2 = urlPart2;
	}

	public final String getUrlPart1() {
		return this.urlPart1;
	}

	public final String getUrlPart2() {
		return this.urlPart2;
	}
}
