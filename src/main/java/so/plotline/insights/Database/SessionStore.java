package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import so.plotline.insights.Network.ResultCallback;
import so.plotline.insights.Plotline;

/**
 * Stores a new init response in the background, then hands it to the callback on the main thread.
 */
public class SessionStore extends AsyncTask<Void, Void, Void> {
    public static final String KEY = "sessionResponseBody";
    public final String oldResponseBody;
    public final JSONObject responseJson;
    public final ResultCallback callback;

    public SessionStore(String oldResponseBody, JSONObject responseJson, ResultCallback callback) {
        this.oldResponseBody = oldResponseBody;
        this.responseJson = responseJson;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Runs off the main thread. responseJson must not be null.
        PreferenceStore.putString(Plotline.getInstance().getContext(), KEY, responseJson.toString());
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (callback != null) {
            // Runs on the main thread after the store. The new body is already readable through
            // getSessionData when the callback runs.
            callback.onResult(responseJson);
        }
    }

    /**
     * Returns the stored init response, or null when none is stored or the library has no context.
     */
    public static SessionData getSessionData() {
        Context context = Plotline.getInstance().getContext();
        // Without a context, preferences are not read and the result is null.
        String body = context == null ? null : PreferenceStore.getString(context, KEY, null);
        return body == null ? null : new SessionData(body);
    }
}
