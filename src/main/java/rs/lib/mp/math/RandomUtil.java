/*
 * Uniform random numbers from the calling thread's ThreadLocalRandom.
 */
package rs.lib.mp.math;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomUtil {
	/**
	 * Both ends included.
	 */
	public static final int randomInt(int min, int max) {
		// nextInt excludes its bound, hence max + 1: randomInt(1, 3) gives 1, 2 or 3.
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	public static final float randomFloat(float min, float max) {
		return min + ThreadLocalRandom.current().nextFloat() * (max - min);
	}
}
