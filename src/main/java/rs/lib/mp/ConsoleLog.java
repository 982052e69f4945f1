package rs.lib.mp;

/**
 * Writes log lines to standard output.
 */
public final class ConsoleLog {
	public static final void log(String message) {
		System.out.println(message);
	}
}
