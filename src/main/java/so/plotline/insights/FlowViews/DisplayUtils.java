package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Screen sizes in px, dp to px conversion, template values and image loading for the flow views.
 */
public class DisplayUtils {
    // A template placeholder is a key in double braces, e.g. "Hi {{name}}"
    public static final Pattern TEMPLATE_KEY = Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*\\}\\}");

    public static float dpToPx(float dp) {
        // Uses the system display density. At density 2.75, 8 dp is 22 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Whole-display size from system resources. The Context overloads below use the context's own
     * metrics.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * True when the rect is not empty and lies on the screen at least viewMargin dp from each edge.
     */
    public static boolean isVisibleOnScreen(Activity activity, RectF rect, float viewMargin) {
        // A null or zero-area rect is never visible.
        if (rect == null || rect.isEmpty()) return false;
        float margin = dpToPx(viewMargin);
        // Margin 16 dp at density 2 is 32 px; on a 1080x2400 screen the rect must lie fully within
        // (32,32)-(1048,2368). Touching an edge still counts as inside.
        RectF screen = new RectF(margin, margin, getScreenWidth(activity) - margin, getScreenHeight(activity) - margin);
        return screen.contains(rect);
    }

    /**
     * The view's rect in its window, which is where it lies on a screenshot of that window.
     */
    public static RectF getBitmapRect(View view) {
        int[] location = new int[2];
        // Window coordinates, not screen coordinates.
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static List<String> getTemplateKeys(String value) {
        List<String> keys = new ArrayList<>();
        if (value == null) return keys;
        Matcher matcher = TEMPLATE_KEY.matcher(value);
        while (matcher.find()) {
            // Keys come in order of appearance, and repeats are kept.
            keys.add(matcher.group(1));
        }
        return keys;
    }

    /**
     * Replaces each placeholder with its variable. Returns null when any key has no value, so the
     * text is not shown half filled.
     */
    public static String fillTemplate(String value, JSONObject variables) {
        // value must be non-null.
        Matcher matcher = TEMPLATE_KEY.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            // A JSON null counts as missing. Other values are turned into text, so 3 becomes "3".
            String variable = variables == null || variables.isNull(key) ? null : variables.optString(key);
            if (variable == null) return null;
            // Quoted so that "$" and "\" in a value appear as written.
            matcher.appendReplacement(result, Matcher.quoteReplacement(variable));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static void loadImage(String url, Context context, ImageView imageView) {
        try {
            // Tied to the application context, not the activity. A failure is logged and the image
            // view is left as it was.
            Glide.with(context.getApplicationContext()).load(url).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
