package yo.lib.sound;

import rs.lib.mp.ConsoleLog;

/**
 * Stand-in for the sound pool, whose audio device can't be had here: prints each sound it is asked
 * to play in place of the speakers.
 */
public class SoundPool {
	public void play(String name, float volume, float pan, int loop) {
		ConsoleLog.log("play " + name + " volume=" + volume + " pan=" + pan);
	}
}
