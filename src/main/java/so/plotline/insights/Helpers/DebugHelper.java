/*
 * Writes the message to logcat at debug level, tag Plotline.
 */
package so.plotline.insights.Helpers;

import android.util.Log;

public class DebugHelper {
    public static void log(String message) {
        Log.d("Plotline", message);
    }
}
