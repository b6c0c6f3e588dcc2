/*
 * Loads a style's font by URL and hands it to a listener on the main thread. A font already in the
 * map is posted at once. Others are read from a cache file on a new thread, downloaded first if
 * the file is absent, and then put in the map. The map holds the plain typeface, and withWeight
 * applies each request's weight on the way out.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Models.FontStyle;

/**
 * Loads the fonts that layout styles name by URL: each is downloaded once into the cache folder
 * and kept as a Typeface for later views.
 */
public class FontHelpers {
    public interface FontListener {
        void onFontLoaded(Typeface font);
    }

    public static final Map<String, Typeface> fonts = new ConcurrentHashMap<>();

    /**
     * Hands the font to the listener on the main thread, or null when it cannot be loaded.
     */
    public static void loadFont(Context context, FontStyle fontStyle, FontListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Typeface cached = fonts.get(fontStyle.fontUrl);
        if (cached != null) {
            // Even a cached font is posted, so in every case the listener runs later and on the
            // main thread.
            main.post(() -> listener.onFontLoaded(withWeight(cached, fontStyle)));
            return;
        }
        File file = new File(context.getCacheDir(), "plotline_font_" + Integer.toHexString(fontStyle.fontUrl.hashCode()));
        new Thread(() -> {
            Typeface font = null;
            try {
                if (!file.exists()) {
                    // Writing to a .part file and then renaming it keeps a broken download from
                    // passing the exists check on later calls.
                    File part = new File(file.getPath() + ".part");
                    URLConnection connection = new URL(fontStyle.fontUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    part.renameTo(file);
                }
                font = Typeface.createFromFile(file);
                fonts.put(fontStyle.fontUrl, font);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Typeface loaded = font;
            // The listener is called whether or not loading failed, with null on failure.
            main.post(() -> listener.onFontLoaded(loaded == null ? null : withWeight(loaded, fontStyle)));
        }).start();
    }

    private static Typeface withWeight(Typeface font, FontStyle fontStyle) {
        // Weights 1 to 1000 apply only from API 28, where this Typeface.create overload exists; a
        // null or out-of-range weight returns the font unchanged.
        if (fontStyle.fontWeight != null && fontStyle.fontWeight >= 1 && fontStyle.fontWeight <= 1000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(font, fontStyle.fontWeight, false);
        }
        return font;
    }
}
