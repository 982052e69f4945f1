/*
 * Uploads a JPEG photo to the inference server as a multipart form POST and turns the reply into a
 * MaskResult. An image reply becomes mask bytes and a JSON reply becomes a TaskStatus. As in
 * MaskDownloadTask, any failure leaves the result null and is logged under its own cause, which
 * UploadPhotoFinishHandler turns into an upload error for the owning task.
 */
package app.obrorio;

import app.main.data.user.identity.ClientIdentity;
import app.obrorio.log.Logger;
import app.obrorio.model.MaskResult;
import app.obrorio.model.TaskStatus;

import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonElement;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.mp.Clock;
import rs.lib.mp.http.HttpClientProvider;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.task.ResultTask;

final class PhotoUploadTask extends ResultTask<MaskResult> {
	private final byte[] photoBytes;

	public PhotoUploadTask(byte[] photoBytes) {
		this.photoBytes = photoBytes;
	}

	@Override
	public void doRun() {
		// The photo goes in the file part named photo.jpg as image/jpeg, with form fields k_blur
		// and s_blur both set to 1.
		RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "photo.jpg",
				    RequestBody.create(MediaType.parse("image/jpeg"), photoBytes)).addFormDataPart("k_blur", "1").addFormDataPart("s_blur", "1").build();
		String cid = ClientIdentity.INSTANCE.getClientId();
		// The client id is appended to the query without URL encoding.
		String query = "cid=" + cid;
		Request request = new Request.Builder().url(ObroRioInferenceServerTask.Companion.getServerUrl() + "/q_sky_mask?" + query).post(requestBody).build();
		Response response = null;
		try {
			OkHttpClient client = HttpClientProvider.INSTANCE.getClient();
			// The logged upload time spans only the execute call; the body is read afterwards and
			// is not counted.
			long startTimeMs = Clock.currentTimeMs();
			response = client.newCall(request).execute();
			long endTimeMs = Clock.currentTimeMs();
			SkyInferenceStats.logTiming("photo upload", endTimeMs - startTimeMs);
			if (!response.isSuccessful()) {
				SkyInferenceStats.logError("photoUploadHttp");
				return;
			}
			ResponseBody responseBody = response.body();
			InputStream responseStream = responseBody != null ? responseBody.byteStream() : null;
			byte[] responseBytes = responseStream != null ? ByteStreamsKt.readBytes(responseStream) : null;
			MediaType contentType = responseBody != null ? responseBody.contentType() : null;
			String contentTypeString = contentType != null ? contentType.toString() : "";
			// The server answers either with the mask image or with a JSON task status
			if (responseBytes != null) {
				// Case-sensitive match with image checked first; a missing content type gives an
				// empty string that matches neither branch.
				if (StringsKt.contains(contentTypeString, "image", false)) {
					SkyInferenceStats.logInferenceTime(response);
					MaskResult result = new MaskResult();
					result.setMaskBytes(responseBytes);
					this.setResult(result);
				} else if (StringsKt.contains(contentTypeString, "json", false)) {
					String responseText = new String(responseBytes, Charsets.UTF_8);
					JsonElement jsonElement = JsonUtil.INSTANCE.parse(responseText);
					TaskStatus taskStatus = TaskStatus.Companion.fromJson(jsonElement);
					if (taskStatus == null) {
						SkyInferenceStats.logError("photoUploadJsonParse");
						return;
					}
					MaskResult result = new MaskResult();
					result.setTaskStatus(taskStatus);
					this.setResult(result);
				}
			}
		} catch (Exception e) {
			Logger.error(e);
			SkyInferenceStats.logError("photoUploadIO");
			return;
		} finally {
			// Closes the response on every path, including the early returns and the catch.
			if (response != null) response.close();
		}
		// Reached only when no early return ran, which means an empty body or a content type that
		// matched nothing.
		if (this.getResult() == null) {
			SkyInferenceStats.logError("photoUpload");
		}
	}

	private MaskResult result;

	@Override
	public MaskResult getResult() {
		return this.result;
	}

	public void setResult(MaskResult v) {
		this.result = v;
	}
}
