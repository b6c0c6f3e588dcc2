/*
 * The user id and app version name are captured once, at construction. The OS version and device
 * model are read from Build on each call.
 */
package so.plotline.insights;

import android.content.Context;
import android.os.Build;

/**
 * The user and device values sent as headers with every request.
 */
public class DefaultAttributes {
    private final String userId;
    private String appVersion = "";

    public DefaultAttributes(Context context, String userId) {
        this.userId = userId;
        // A failure to read the package info, like a null versionName, leaves the app version as
        // an empty string instead of failing construction.
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null) appVersion = versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
