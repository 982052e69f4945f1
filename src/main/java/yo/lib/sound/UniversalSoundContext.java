package yo.lib.sound;

import rs.lib.mp.time.TimerQueue;

/**
 * What the sound controllers share: the sun's elevation, the timer queue and the sound pool.
 */
public class UniversalSoundContext {
	/**
	 * Degrees; NaN until known.
	 */
	public double sunElevation = Double.NaN;
	public final TimerQueue timerQueue = new TimerQueue();
	public final SoundPool pool;

	public UniversalSoundContext(SoundPool pool) {
		this.pool = pool;
	}
}
