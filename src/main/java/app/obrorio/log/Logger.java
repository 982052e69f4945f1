package app.obrorio.log;

import rs.lib.mp.ConsoleLog;

/**
 * Debug lines and errors of the sky mask tasks, written to the console.
 */
public final class Logger {
	public static final void debug(String tag, String message) {
		ConsoleLog.log(tag + ": " + message);
	}

	public static final void error(Throwable t) {
		ConsoleLog.log("error: " + t);
	}
}
