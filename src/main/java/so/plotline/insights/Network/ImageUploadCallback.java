/*
 * Finishes the file PUT that UploadUrlCallback starts. On a successful status it deletes the local
 * file and passes the upload-url data object to the caller's result callback. On a failure it
 * deletes the file and logs the error under a screenshot-upload tag.
 */
package so.plotline.insights.Network;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Tasks.FileDeleteTask;

public class ImageUploadCallback implements Callback<ResponseBody> {
    public final UploadUrlCallback uploadUrlCallback;
    public final JSONObject jsonObject;

    public ImageUploadCallback(UploadUrlCallback uploadUrlCallback, JSONObject jsonObject) {
        this.uploadUrlCallback = uploadUrlCallback;
        this.jsonObject = jsonObject;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // An error status, such as an expired link, is a failed upload
        if (!response.isSuccessful()) {
            // For example, a 403 becomes an IOException reading "HTTP 403", so the file is deleted
            // and the error logged exactly as for a network failure.
            onFailure(call, new IOException("HTTP " + response.code()));
            return;
        }
        // Delete the file from disk
        new FileDeleteTask(uploadUrlCallback.filePath).execute();

        // jsonObject is the data object from the upload-url response, including the url the file
        // was sent to.
        uploadUrlCallback.callback.onResult(jsonObject);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Delete the file from disk
        new FileDeleteTask(uploadUrlCallback.filePath).execute();

        ApiRequests.logError("Screenshot Image Upload", t.toString());
    }
}
