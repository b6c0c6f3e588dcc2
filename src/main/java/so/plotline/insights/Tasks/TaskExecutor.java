/*
 * Starts an AsyncTask on the shared thread pool so tasks run in parallel instead of one after
 * another by default. If submission fails, for example when a task is started twice, it logs the
 * error instead of throwing.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;

public class TaskExecutor {
    public static <Result> void executeTask(AsyncTask<Void, Void, Result> task) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            DebugHelper.log("Task submission failed:" + e);
        }
    }
}
