package rs.lib.mp.math;

public final class MathUtil {
	/**
	 * Maps value from the range from1..from2 onto to1..to2, linearly, clamped to the target range.
	 */
	public static final float map(float value, float from1, float from2, float to1, float to2) {
		float t = Math.max(0f, Math.min(1f, (value - from1) / (from2 - from1)));
		return to1 + (to2 - to1) * t;
	}
}
