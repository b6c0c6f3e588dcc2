/*
 * Handles the response that supplies an upload URL. It parses the JSON body, takes the url from
 * its data object, and PUTs the local image file there through the long-timeout client. It hands
 * itself and the data object to an ImageUploadCallback, which finishes the job. The null-body,
 * JSON and I/O failure paths instead delete the file through onFailure.
 */
package so.plotline.insights.Network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import so.plotline.insights.Tasks.FileDeleteTask;

public class UploadUrlCallback implements Callback<ResponseBody> {
    public final String filePath;
    public final ResultCallback callback;

    public UploadUrlCallback(String filePath, ResultCallback callback) {
        super();
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // With a null body, which includes error responses, nothing is uploaded and the file is
        // deleted as on a failure.
        if (response.body() == null) {
            onFailure(call, null);
            return;
        }
        try {
            // string() reads the whole body and closes it, so the body cannot be read again
            // afterwards. A response without a data object or a url string throws JSONException
            // and ends in onFailure.
            JSONObject obj = new JSONObject(response.body().string());
            JSONObject data = obj.getJSONObject("data");

            Retrofit retrofit = RetrofitClient.getLongTimeoutRetrofit();
            InsightsApi insightsApi = retrofit.create(InsightsApi.class);

            // The file is not read here; its bytes are read when the request body is written,
            // which the gzip interceptor does before the request is sent.
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), new File(filePath));

            Call<ResponseBody> uploadCall = insightsApi.uploadFile(data.getString("url"), requestBody);
            uploadCall.enqueue(new ImageUploadCallback(this, data));

        } catch (JSONException e) {
            e.printStackTrace();
            onFailure(call, e);
        } catch (IOException e) {
            e.printStackTrace();
            onFailure(call, e);
        }

    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Delete the file from disk
        new FileDeleteTask(filePath).execute();
    }
}
