/*
 * Runs one command-line job: mask and download each build a sky mask task, from a photo file's
 * bytes or from two known URL parts, and hand it to runSkyTask, which waits for it and writes the
 * mask to a file; rooster feeds sun elevations to a rooster sound controller.
 */
package app;

import app.obrorio.ObroRioInferenceServerTask;
import app.obrorio.model.TaskParams;
import app.obrorio.model.TaskStatus;
import app.sound.ambient.RoosterSoundController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

import rs.lib.mp.RsError;

import yo.lib.sound.SoundPool;
import yo.lib.sound.UniversalSoundContext;

/**
 * Does the host app's part: starts the jobs from the command line.
 */
public final class Example {
	public static void main(String[] args) throws Exception {
		// With no arguments the switch sees the empty string and falls through to the usage line.
		switch (args.length > 0 ? args[0] : "") {
			case "mask":
				runSkyTask(new ObroRioInferenceServerTask(Files.readAllBytes(Path.of(args[1]))), args[2]);
				break;
			case "download":
				runSkyTask(new ObroRioInferenceServerTask(new TaskParams(args[1], args[2])), args[3]);
				break;
			case "rooster":
				runRooster(args);
				break;
			default:
				System.out.println("usage: mask PHOTO OUT | download URLPART1 URLPART2 OUT | rooster ELEVATION...");
		}
	}

	private static void runSkyTask(ObroRioInferenceServerTask task, String out) throws Exception {
		CountDownLatch finished = new CountDownLatch(1);
		// Added before start() so that a task which finishes inside start() still releases the
		// latch.
		task.onFinishSignal.add(e -> {
			finished.countDown();
			return Unit.INSTANCE;
		});
		task.start();
		finished.await();
		// Null after success and also after a cancel, since Task keeps no error for a cancelled
		// task.
		RsError error = task.getError();
		if (error != null) {
			System.out.println("error: " + error.getId() + " " + error.getMessage());
			System.exit(1);
		}
		Files.write(Path.of(out), task.getMaskBytes());
		TaskStatus status = task.getTaskStatus();
		if (status != null) {
			System.out.println("params: " + status.getParams().getUrlPart1() + " " + status.getParams().getUrlPart2());
		}
	}

	/**
	 * For each sun elevation, updates the controller and moves the timer queue on by 30 minutes.
	 */
	private static void runRooster(String[] args) {
		UniversalSoundContext context = new UniversalSoundContext(new SoundPool());
		RoosterSoundController controller = new RoosterSoundController(context);
		for (int i = 1; i < args.length; i++) {
			System.out.println("sun elevation " + args[i]);
			context.sunElevation = Double.parseDouble(args[i]);
			controller.update();
			// 30 * 60 * 1000 is 1,800,000 ms, and any runnable due within that span runs during
			// this call.
			context.timerQueue.advance(30 * 60 * 1000);
		}
	}
}
