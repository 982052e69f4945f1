package rs.lib.mp;

import java.util.Map;

/**
 * Stand-in for the analytics service, which can't be had here: writes each event's name and
 * params to the console log.
 */
public final class Analytics {
	public static final Analytics INSTANCE = new Analytics();

	private Analytics() {
	}

	public final void logEvent(String name, Map<String, String> params) {
		ConsoleLog.log("analytics: " + name + " " + params);
	}
}
