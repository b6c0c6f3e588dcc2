/*
 * Tracks which activity is in the foreground and runs registered callbacks on each resume and
 * pause. Plotline registers one instance with the Application in init, and init may also feed it
 * the calling activity directly. The resumed activity is held weakly and cleared only when that
 * same activity pauses, so getResumedActivity is null between a pause and the next resume. The
 * callback lists are copy-on-write, so a callback may remove itself while run is iterating.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities: the resumed one, the current page ("a:" + activity name) and the
 * callbacks run on pause and resume. Callbacks are held weakly, so their owners keep them alive.
 */
public class PlotlineActivityCallback implements Application.ActivityLifecycleCallbacks {
    public interface CurrentPageListener {
        void onPageChange(String page);
    }

    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    private String currentPage = "";
    private CurrentPageListener currentPageListener;
    private final List<WeakReference<Runnable>> pauseCallbacks = new CopyOnWriteArrayList<>();
    private final List<WeakReference<Runnable>> resumeCallbacks = new CopyOnWriteArrayList<>();

    public Activity getResumedActivity() {
        return resumedActivity.get();
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPageListener(CurrentPageListener listener) {
        currentPageListener = listener;
    }

    public void addPauseCallback(WeakReference<Runnable> callback) {
        pauseCallbacks.add(callback);
    }

    public void removePauseCallback(WeakReference<Runnable> callback) {
        pauseCallbacks.remove(callback);
    }

    public void addResumeCallback(WeakReference<Runnable> callback) {
        resumeCallbacks.add(callback);
    }

    public void removeResumeCallback(WeakReference<Runnable> callback) {
        resumeCallbacks.remove(callback);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = new WeakReference<>(activity);
        // getLocalClassName keeps the package when the activity lies outside the app's package,
        // giving for example "a:androidx.fragment.app.FragmentActivity".
        currentPage = "a:" + activity.getLocalClassName();
        if (currentPageListener != null) currentPageListener.onPageChange(currentPage);
        run(resumeCallbacks);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compared by identity, so a late pause of an older activity does not clear a newer one
        // that has already resumed.
        if (resumedActivity.get() == activity) resumedActivity = new WeakReference<>(null);
        run(pauseCallbacks);
    }

    private static void run(List<WeakReference<Runnable>> callbacks) {
        for (WeakReference<Runnable> callback : callbacks) {
            Runnable runnable = callback.get();
            // Removing during the loop is allowed because the copy-on-write iterator walks a
            // snapshot; cleared references are pruned as they are found.
            if (runnable == null) callbacks.remove(callback);
            else runnable.run();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
