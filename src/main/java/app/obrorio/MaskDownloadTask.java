/*
 * Fetches the sky mask for an already submitted server job with a GET request built from the two
 * URL parts of its TaskParams. It stores either the returned mask image or a fresh JSON task
 * status as its result. The result stays null on any failure, so the finish listener in
 * ObroRioInferenceServerTask can tell success from failure by the result alone.
 */
package app.obrorio;

import app.obrorio.log.Logger;
import app.obrorio.model.MaskResult;
import app.obrorio.model.TaskParams;
import app.obrorio.model.TaskStatus;

import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonElement;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.mp.http.HttpClientProvider;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.task.ResultTask;

final class MaskDownloadTask extends ResultTask<MaskResult> {
	private final TaskParams taskParams;

	public MaskDownloadTask(TaskParams taskParams) {
		this.taskParams = taskParams;
	}

	private MaskResult result;

	@Override
	public MaskResult getResult() {
		return this.result;
	}

	public void setResult(MaskResult v) {
		this.result = v;
	}

	@Override
	public void doRun() {
		String urlPart1 = "/" + this.taskParams.getUrlPart1();
		String urlPart2 = "/" + this.taskParams.getUrlPart2();
		// With parts "a" and "b" the URL becomes the server URL followed by /q_sky_mask/a/b; the
		// parts are concatenated without encoding.
		Request request = new Request.Builder().url(ObroRioInferenceServerTask.Companion.getServerUrl() + "/q_sky_mask" + urlPart1 + urlPart2).get().build();
		Response response = null;
		try {
			response = HttpClientProvider.INSTANCE.getClient().newCall(request).execute();
			if (!response.isSuccessful()) {
				SkyInferenceStats.logError("downloadMaskHttp");
				return;
			}
			ResponseBody responseBody = response.body();
			InputStream responseStream = responseBody != null ? responseBody.byteStream() : null;
			byte[] responseBytes = responseStream != null ? ByteStreamsKt.readBytes(responseStream) : null;
			MediaType contentType = responseBody != null ? responseBody.contentType() : null;
			String contentTypeString = contentType != null ? contentType.toString() : "";
			// The server answers either with the mask image or with a JSON task status
			if (responseBytes != null) {
				// Matching is case-sensitive and checks image before json; an empty or other
				// content type matches neither, leaving the result null.
				if (StringsKt.contains(contentTypeString, "image", false)) {
					SkyInferenceStats.logInferenceTime(response);
					MaskResult result = new MaskResult();
					result.setMaskBytes(responseBytes);
					this.setResult(result);
				} else if (StringsKt.contains(contentTypeString, "json", false)) {
					String responseText = new String(responseBytes, Charsets.UTF_8);
					JsonElement jsonElement = JsonUtil.INSTANCE.parse(responseText);
					TaskStatus taskStatus = TaskStatus.Companion.fromJson(jsonElement);
					if (taskStatus == null){
						SkyInferenceStats.logError("downloadMaskJsonParse");
						return;
					}
					MaskResult result = new MaskResult();
					result.setTaskStatus(taskStatus);
					this.setResult(result);
				}
			}
		} catch (Exception e) {
			SkyInferenceStats.logError("downloadMaskIO");
			Logger.error(e);
			return;
		} finally {
			// Runs on every path, including the early returns and the catch, so the response is
			// always closed.
			if (response != null) response.close();
		}
		// The early returns above skip this, so each failure is logged under a single cause;
		// reaching here with no result means there was no body or the content type matched
		// nothing.
		if (this.getResult() == null) {
			SkyInferenceStats.logError("downloadMask");
		}
	}
}
