/*
 * Reports sky inference metrics: timings and the server's processing time go to the console log,
 * while errors and total times become analytics events. Each public method delegates to one
 * private method.
 */
package app.obrorio;

import java.util.HashMap;
import java.util.Map;

import kotlin.text.StringsKt;

import okhttp3.Response;

import rs.lib.mp.Analytics;
import rs.lib.mp.ConsoleLog;

public final class SkyInferenceStats {
	public static final void logTiming(String phase, long timeMs) {
		logServerTiming(phase, timeMs);
	}

	public static final void logInferenceTime(Response response) {
		logServerInferenceTime(response);
	}

	public static final void logError(String s) {
		logServerError(s);
	}

	public static final void logTotalTime(long time) {
		logServerTotalTime(time);
	}

	private static final void logServerTiming(String phase, long timeMs) {
		ConsoleLog.log("server_sky_inference: " + phase + " " + timeMs + " ms");
	}

	private static final void logServerInferenceTime(Response response) {
		// If the header is missing or is not a whole number, nothing is logged; a value of 1200 is
		// logged as phase inference, 1200 ms.
		String s = response.header("X-Task-Processing-Time");
		Long value = s != null ? StringsKt.toLongOrNull(s) : null;
		if (value == null) return;
		logServerTiming("inference", value.longValue());
	}

	private static final void logServerError(String code) {
		Map<String, String> params = new HashMap<>();
		// The cause code is the only event parameter.
		params.put("cause", code);
		Analytics.INSTANCE.logEvent("server_sky_inference_error", params);
	}

	private static final void logServerTotalTime(long time) {
		Map<String, String> params = new HashMap<>();
		params.put("time_msec", String.valueOf(time));
		Analytics.INSTANCE.logEvent("server_sky_inference_time", params);
	}
}
