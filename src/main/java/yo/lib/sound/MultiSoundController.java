package yo.lib.sound;

/**
 * A controller that plays sounds through its context's pool.
 */
public class MultiSoundController {
	protected final UniversalSoundContext mySoundContext;
	protected final SoundPool myPool;

	public MultiSoundController(UniversalSoundContext context) {
		this.mySoundContext = context;
		this.myPool = context.pool;
	}
}
