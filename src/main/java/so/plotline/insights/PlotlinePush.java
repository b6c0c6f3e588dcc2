package so.plotline.insights;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Network.ApiRequests;

/**
 * The push-permission effects of a flow step: the app's notification settings, and the
 * notification permission request, whose result is sent to the backend.
 */
public class PlotlinePush {
    /**
     * The request code passed to requestPermissions; an app's permission result handler sees this
     * value.
     */
    public static final int PUSH_PERMISSION_REQUEST_CODE = 1107;
    // Held here so the weakly held resume callback lives until the permission answer comes back.
    private static Runnable pendingPermissionResult;

    public static void redirectToSettings(Activity activity) {
        Intent intent;
        // The per-app notification settings screen exists from API 26; older versions open the app
        // details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        }
        activity.startActivity(intent);
    }

    /**
     * Sends the current state at once when there is nothing to ask. Otherwise the system dialog is
     * shown, and the state is sent when the activity resumes after it.
     */
    public static void requestPushPermission(Activity activity) {
        // Below API 33 there is no notification permission to request, and a granted one needs no
        // dialog. Either way the state is sent now.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || isGranted(activity)) {
            ApiRequests.sendPermissionStatus(isGranted(activity));
            return;
        }
        // A holder, so the lambda can reach the weak reference made after it and remove it.
        final List<WeakReference<Runnable>> resumeCallback = new ArrayList<>();
        pendingPermissionResult = () -> {
            // Removes itself and drops the strong reference, so it runs only on the first resume
            // after the dialog.
            Plotline.getInstance().getActivityCallback().removeResumeCallback(resumeCallback.get(0));
            pendingPermissionResult = null;
            ApiRequests.sendPermissionStatus(isGranted(activity));
        };
        resumeCallback.add(new WeakReference<>(pendingPermissionResult));
        Plotline.getInstance().getActivityCallback().addResumeCallback(resumeCallback.get(0));
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                PUSH_PERMISSION_REQUEST_CODE);
    }

    private static boolean isGranted(Activity activity) {
        // Before API 33 there is no permission, so the app's notification switch is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(activity).areNotificationsEnabled();
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
