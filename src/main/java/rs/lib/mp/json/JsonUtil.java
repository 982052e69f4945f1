/*
 * Parses text into a kotlinx JSON tree.
 */
package rs.lib.mp.json;

import kotlinx.serialization.SerializationException;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;

public final class JsonUtil {
	public static final JsonUtil INSTANCE = new JsonUtil();

	private JsonUtil() {
	}

	/**
	 * Returns null for text that is not JSON.
	 */
	public final JsonElement parse(String text) {
		try {
			// Malformed text throws SerializationException, which is caught below; the text "null"
			// parses to JsonNull, not to null.
			return Json.Default.parseToJsonElement(text);
		} catch (SerializationException e) {
			return null;
		}
	}
}
