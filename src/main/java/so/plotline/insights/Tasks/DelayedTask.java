/*
 * Runs a callback on the main thread after a delay in whole seconds: the background step sleeps,
 * then onPostExecute posts the callback to the main looper.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class DelayedTask extends AsyncTask<Void, Void, Void> {
    public Runnable callback;
    public Integer delaySeconds;

    public DelayedTask(Runnable callback, Integer delaySeconds) {
        this.callback = callback;
        this.delaySeconds = delaySeconds;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // delaySeconds must not be null; a value of 3 sleeps 3000 ms. An interrupt ends the
            // wait early, and the callback is still posted.
            Thread.sleep(delaySeconds * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(callback);
        }
    }
}
