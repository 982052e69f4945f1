package rs.lib.mp;

/**
 * The wall clock.
 */
public final class Clock {
	public static final long currentTimeMs() {
		return System.currentTimeMillis();
	}
}
