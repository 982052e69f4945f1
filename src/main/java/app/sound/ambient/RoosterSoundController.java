/*
 * Plays a rooster sound, or now and then a goat, at random intervals while the sun is above the
 * horizon, rescheduling after each play; each change of the sun value cancels the pending timer
 * and schedules anew.
 */
package app.sound.ambient;

import base.common.text.TextUtil;

import rs.lib.mp.math.MathUtil;
import rs.lib.mp.math.RandomUtil;
import rs.lib.mp.time.ScheduledRunnable;

import yo.lib.sound.MultiSoundController;
import yo.lib.sound.UniversalSoundContext;

public class RoosterSoundController extends MultiSoundController {
	private float lastSunPercent = Float.NaN;
	private ScheduledRunnable pendingTimer;
	public RoosterSoundController(UniversalSoundContext c) {
		super(c);
	}

	public void update() {
		float sunPercent = Float.NaN;
		UniversalSoundContext c = mySoundContext;
		if (!Double.isNaN(c.sunElevation) && c.sunElevation > 0) {
			sunPercent = MathUtil.map((float)c.sunElevation, 0, 8, 10, 1)*100;
		}

		// NaN never equals NaN, so while the sun is below the horizon each update passes here and
		// removes any pending timer.
		if (lastSunPercent == sunPercent) {
			return;
		}

		this.lastSunPercent = sunPercent;

		if (pendingTimer != null) {
			mySoundContext.timerQueue.remove(pendingTimer);
		}

		if (!Float.isNaN(sunPercent)) {
			scheduleSound();
		}
	}

	private void scheduleSound() {
		// The delay in ms is up to twice the sun value in seconds: with lastSunPercent 500 it
		// falls between 0 and 1,000,000 ms.
		long delay = (long)(lastSunPercent*1000*Math.random()*2);

		float sound_selector = (float)Math.random();

		String soundName = "yolib/";
		// Math.random is below 1, so the goat branch is taken about 10% of the time.
		if (sound_selector < 0.9) {
			soundName += "rooster-" + TextUtil.INSTANCE.formatInt(RandomUtil.randomInt(1, 3));
		} else if (sound_selector < 1) {
			soundName += "goat";
		}
		final String soundPath = soundName;

		pendingTimer = new ScheduledRunnable(delay) {
			@Override
			public void run(boolean isCancelled) {
				pendingTimer = null;

				if (isCancelled) {
					return;
				}

				float pan = RandomUtil.randomFloat(-1, 1);
				// Volume falls between 0.2 and 0.6.
				float volume = (float)(Math.random()*0.1 + 0.05)*4;

				myPool.play(soundPath, volume, pan, 0);

				scheduleSound();
			}
		};

		mySoundContext.timerQueue.add(pendingTimer);
	}
}
