/*
 * Reads and writes strings in one private preferences file, which is looked up from the given
 * context on every call.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept across launches in the "plotline" shared preferences file.
 */
public class PreferenceStore {
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("plotline", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory values at once, so a read right after sees the new value,
        // and writes to disk in the background.
        prefs(context).edit().putString(key, value).apply();
    }
}
