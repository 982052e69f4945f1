/*
 * Holds one status reply from the sky mask server; Companion.fromJson reads it from a kotlinx JSON
 * tree and drops fields of the wrong JSON type instead of throwing.
 */
package app.obrorio.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * The server's answer while a mask is not ready: how long to wait, the params to download with,
 * or an error.
 */
public final class TaskStatus {
	public static final Companion Companion = new Companion(null);
	/**
	 * Milliseconds, and 0 when the reply gave none.
	 */
	private final long waitTimeMs;
	private final TaskParams params;
	private final String error;
	private final String message;

	public TaskStatus(long waitTimeMs, TaskParams params, String error, String message) {
		this.waitTimeMs = waitTimeMs;
		this.params = params;
		this.error = error;
		this.message = message;
	}

	public final long getWaitTimeMs() {
		return this.waitTimeMs;
	}

	public final TaskParams getParams() {
		return this.params;
	}

	public final String getError() {
		return this.error;
	}

	@Override
	public String toString() {
		// params is left out of the text.
		return "TaskStatus(waitTimeMs=" + waitTimeMs + ", error=" + error + ", message=" + message + ")";
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Null for anything but an object, and for a status with no error that could never be
		 * downloaded.
		 */
		public final TaskStatus fromJson(JsonElement json) {
			if (!(json instanceof JsonObject)) return null;
			JsonObject o = (JsonObject) json;
			// Params exist only when both parts are JSON primitives, so {"urlPart1": "t1"} on its
			// own leaves params null.
			TaskParams params = null;
			if (o.get("params") instanceof JsonObject) {
				JsonObject p = (JsonObject) o.get("params");
				String urlPart1 = stringOf(p, "urlPart1");
				String urlPart2 = stringOf(p, "urlPart2");
				if (urlPart1 != null && urlPart2 != null) params = new TaskParams(urlPart1, urlPart2);
			}
			String error = stringOf(o, "error");
			// A status must carry an error or params to be usable, so {"waitTimeMs": 5} gives null
			// here.
			if (error == null && params == null) return null;
			// A missing, non-primitive or non-integer waitTimeMs, such as "soon", becomes 0.
			Long waitTimeMs = o.get("waitTimeMs") instanceof JsonPrimitive ? JsonElementKt.getLongOrNull((JsonPrimitive) o.get("waitTimeMs")) : null;
			return new TaskStatus(waitTimeMs != null ? waitTimeMs : 0, params, error, stringOf(o, "message"));
		}

		private final String stringOf(JsonObject o, String key) {
			JsonElement e = o.get(key);
			// JsonNull gives null, while a number gives its text, so "urlPart1": 7 yields "7".
			return e instanceof JsonPrimitive ? JsonElementKt.getContentOrNull((JsonPrimitive) e) : null;
		}
	}
}
