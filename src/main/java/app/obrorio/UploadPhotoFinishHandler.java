/*
 * Called when the upload child task finishes: a null upload result goes to the owner's upload
 * error path, which fails the owner with a generic error, and any other result is forwarded for
 * the owner to inspect.
 */
package app.obrorio;

import app.obrorio.model.MaskResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.event.Event;

/**
 * Finish listener for a PhotoUploadTask that routes its outcome to the owning
 * ObroRioInferenceServerTask.
 */
final class UploadPhotoFinishHandler extends Lambda implements Function1 {
	final PhotoUploadTask uploadTask;

	@Override
	public Object invoke(Object o) {
		invoke((Event) o);
		return Unit.INSTANCE;
	}

	public final void invoke(Event e) {
		// Read at finish time, after doRun has either set the result or left it null.
		MaskResult result = uploadTask.getResult();
		if (result == null) {
			ObroRioInferenceServerTask.forwardUploadPhotoError(owner);
		} else {
			ObroRioInferenceServerTask.forwardUploadPhotoResult(owner, result);
		}
	}

	UploadPhotoFinishHandler(PhotoUploadTask uploadTask, ObroRioInferenceServerTask owner) {
		super(1);
		this.uploadTask = uploadTask;
		this.owner = owner;
	}

	final ObroRioInferenceServerTask owner;
}
