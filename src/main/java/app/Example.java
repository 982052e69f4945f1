package app;

import app.obrorio.ObroRioInferenceServerTask;
import app.obrorio.model.TaskParams;
import app.obrorio.model.TaskStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

import rs.lib.mp.RsError;

/**
 * Does the host app's part: starts the jobs from the command line.
 */
public final class Example {
	public static void main(String[] args) throws Exception {
		switch (args.length > 0 ? args[0] : "") {
			case "mask":
				runSkyTask(new ObroRioInferenceServerTask(Files.readAllBytes(Path.of(args[1]))), args[2]);
				break;
			case "download":
				runSkyTask(new ObroRioInferenceServerTask(new TaskParams(args[1], args[2])), args[3]);
				break;
			default:
				System.out.println("usage: mask PHOTO OUT | download URLPART1 URLPART2 OUT");
		}
	}

	private static void runSkyTask(ObroRioInferenceServerTask task, String out) throws Exception {
		CountDownLatch finished = new CountDownLatch(1);
		task.onFinishSignal.add(e -> {
			finished.countDown();
			return Unit.INSTANCE;
		});
		task.start();
		finished.await();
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
}
