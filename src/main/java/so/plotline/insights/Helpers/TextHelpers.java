package so.plotline.insights.Helpers;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotCaptureTask;

/**
 * Static helpers; most read the context or resumed activity through Plotline.
 */
public class TextHelpers {

    /**
     * Keeps the array order. Entries are read with getString.
     */
    public static List<String> toStringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * A campaign's properties map each event name to its property filters; this gives, for each
     * event, the names of the properties those filters read (empty for an event without filters).
     */
    public static HashMap<String, Set<String>> extractFilterKeys(JSONObject properties) {
        HashMap<String, Set<String>> keys = new HashMap<>();
        // A null properties object gives an empty map, not null.
        if (properties == null) return keys;
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String eventName = it.next();
            Set<String> propertyKeys = new HashSet<>();
            // A value that is not an array still lists the event, with an empty key set.
            JSONArray filters = properties.optJSONArray(eventName);
            for (int i = 0; filters != null && i < filters.length(); i++) {
                JSONObject filter = filters.optJSONObject(i);
                // Entries that are not objects or have no "property" are skipped; the set drops
                // repeated names.
                if (filter != null && filter.has("property")) propertyKeys.add(filter.optString("property"));
            }
            keys.put(eventName, propertyKeys);
        }
        return keys;
    }

    /**
     * Adds every key set of source into target, joining the sets of an event found in both.
     */
    public static void mergeKeys(HashMap<String, Set<String>> target, HashMap<String, Set<String>> source) {
        for (String eventName : source.keySet()) {
            // Target gets its own set, so adding to it never changes a set held by source.
            if (!target.containsKey(eventName)) target.put(eventName, new HashSet<>());
            target.get(eventName).addAll(source.get(eventName));
        }
    }

    /**
     * "tablet" when the smallest screen width is 600 dp or more, else "mobile".
     */
    public static String getDeviceType() {
        Context context = Plotline.getInstance().getContext();
        // Without a context, the result is "mobile".
        if (context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600)
            return "tablet";
        return "mobile";
    }

    /**
     * The mobile network operator's name, or null when it cannot be read.
     */
    public static String getCarrier() {
        try {
            // Any failure, such as a missing context or service, is caught and gives null.
            TelephonyManager manager = (TelephonyManager) Plotline.getInstance().getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getNetworkOperatorName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "wifi", "cellular", "ethernet" or "other" for the active network, "none" without one, and null
     * when it cannot be read (for example without the network-state permission).
     */
    public static String getNetwork() {
        try {
            ConnectivityManager manager = (ConnectivityManager) Plotline.getInstance().getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities == null) return "none";
            // The first matching transport wins, so a network with both Wi-Fi and cellular reports
            // "wifi".
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tracks the library's own analytics event through Plotline.track, with the control-group
     * parameters, when present, added to its properties.
     */
    public static void trackPlotlineEvent(String eventName, JSONObject properties, JSONObject controlParams) {
        JSONObject merged = new JSONObject();
        try {
            // controlParams is copied after properties, so a key in both keeps the control-group
            // value.
            for (JSONObject source : new JSONObject[]{properties, controlParams}) {
                if (source == null) continue;
                for (Iterator<String> it = source.keys(); it.hasNext(); ) {
                    String key = it.next();
                    merged.put(key, source.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Plotline.track(eventName, merged);
    }

    /**
     * The fragments of the resumed activity's fragment manager, in the order they were added. Empty
     * when that activity is not a FragmentActivity.
     */
    public static List<Fragment> getFragments() {
        Activity activity = Plotline.getInstance().getResumedActivity();
        if (activity instanceof FragmentActivity)
            return ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        return new ArrayList<>();
    }

    /**
     * The fragments that can cover a view: those of getFragments that are visible and have a view.
     */
    public static List<Fragment> getOverlappingFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (Fragment fragment : getFragments()) {
            // A hidden fragment or one without a view cannot cover anything.
            if (fragment.isVisible() && fragment.getView() != null) fragments.add(fragment);
        }
        return fragments;
    }

    /**
     * True when a fragment added after the view's own fragment (the one named fragmentId or holding
     * the view) covers part of the view on screen. With no own fragment, every other one counts.
     */
    public static boolean isOverlapping(View view, String fragmentId, List<Fragment> fragments) {
        // -1 means no own fragment, so the scan below starts at the first fragment.
        int own = -1;
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            // The loop keeps the last match, so the latest-added fragment that matches is taken as
            // own.
            if (fragment.getClass().getSimpleName().equals(fragmentId) || isDescendant(view, fragment.getView()))
                own = i;
        }
        Rect viewRect = getScreenRect(view);
        // Only fragments added after own count, since they are taken to be drawn above it.
        for (int i = own + 1; i < fragments.size(); i++) {
            View fragmentView = fragments.get(i).getView();
            // Rect.intersects ignores shared edges: a view spanning y 100–150 and a fragment
            // ending at y 100 do not overlap.
            if (fragmentView != null && fragmentView.isShown() && !isDescendant(view, fragmentView)
                    && Rect.intersects(viewRect, getScreenRect(fragmentView)))
                return true;
        }
        return false;
    }

    private static boolean isDescendant(View view, View ancestor) {
        if (ancestor == null) return false;
        // Starts at the parent; the view itself counts only through the final check.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == ancestor) return true;
        }
        return view == ancestor;
    }

    private static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // For example, a 200×80 view at (40, 300) gives Rect(40, 300, 240, 380).
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * A view's client element id is the resource name of its id ("login_button" for
     * R.id.login_button); null for a view without an id or with a generated one.
     */
    public static String getClientElementId(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The first view under rootView, parent before children, whose client element id is elementId;
     * null when there is none or rootView is null.
     */
    public static View findElementView(Activity activity, View rootView, String elementId) {
        if (rootView == null || elementId == null) return null;
        for (View view : ScreenshotCaptureTask.collectViews(rootView)) {
            // Views without an id give null, which never equals elementId.
            if (elementId.equals(getClientElementId(view))) return view;
        }
        return null;
    }

    /**
     * A button styled as applyTextStyle does, that gently pulses while it is on screen.
     */
    public static void applyAnimatedTextStyle(Context context, Layout l, Styles s, TextView v, String value) {
        FlowViewFactory.applyTextStyle(context, l, s, v, value, false);
        // Scale goes from 1 to 1.06 in 700 ms, then back again, so one full pulse takes 1.4 s.
        final ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
        pulse.setDuration(700);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        // The infinite animator runs only while the view is attached, and is cancelled when the
        // view is detached.
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                pulse.start();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                pulse.cancel();
            }
        });
    }
}
