/*
 * Drives a RoosterSoundController through sun elevations and the context's timer queue. The pool
 * subclass records each sound name and fails the test on a volume outside 0.2 to 0.6, a pan
 * outside -1 to 1 or a looping sound.
 */
package app.sound.ambient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import yo.lib.sound.SoundPool;
import yo.lib.sound.UniversalSoundContext;

public class RoosterSoundControllerTest {
	private static final long HOUR_MS = 60 * 60 * 1000;

	private final List<String> played = new ArrayList<>();
	private final UniversalSoundContext context = new UniversalSoundContext(new SoundPool() {
		@Override
		public void play(String name, float volume, float pan, int loop) {
			assertTrue(volume >= 0.2f && volume <= 0.6f);
			assertTrue(pan >= -1 && pan <= 1);
			assertEquals(0, loop);
			played.add(name);
		}
	});
	private final RoosterSoundController controller = new RoosterSoundController(context);

	private void sun(double elevation) {
		context.sunElevation = elevation;
		controller.update();
	}

	@Test
	public void sunUpPlaysRoosterCalls() {
		sun(5);
		context.timerQueue.advance(2 * HOUR_MS);
		assertFalse(played.isEmpty());
		for (String name : played) {
			assertTrue(name, name.matches("yolib/(rooster-[123]|goat)"));
		}
	}

	@Test(timeout = 10000)
	public void highSunKeepsEachGapWithin200Seconds() {
		sun(30);
		int lastPlaySecond = 0;
		for (int second = 1; second <= 3600; second++) {
			int count = played.size();
			context.timerQueue.advance(1000);
			// Calls update every second with the elevation switching between 31 and 30, and the
			// assertion below fails once 200 s pass with no new sound.
			sun(30 + second % 2);
			if (played.size() > count) lastPlaySecond = second;
			assertTrue("no call for " + (second - lastPlaySecond) + " s", second - lastPlaySecond <= 200);
		}
	}

	@Test
	public void sunDownOrUnknownPlaysNothing() {
		// sunElevation is still NaN here, as the context starts it.
		controller.update();
		context.timerQueue.advance(2 * HOUR_MS);
		assertTrue(played.isEmpty());
		sun(20);
		context.timerQueue.advance(HOUR_MS);
		int count = played.size();
		assertTrue(count > 0);
		sun(-5);
		context.timerQueue.advance(2 * HOUR_MS);
		// After the sun drops to -5, two more hours add no sound.
		assertEquals(count, played.size());
	}
}
