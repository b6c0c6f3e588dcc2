/*
 * Lets the SDK find and measure elements inside a WebView page and lets page script call back into
 * Plotline. Each request method registers a listener under a random id in the shared listeners
 * map. It then posts a loadUrl of an injected script onto the WebView. The script measures
 * elements with getBoundingClientRect, drops those isHidden rejects, and answers through the
 * JsBridge object exposed as window.Plotline. JsBridge looks the listener up by id, delivers the
 * parsed result and removes the entry. initialize must run before any request, because every
 * request dereferences the webView that attach stores.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;

public class WebElementBridge {
    /**
     * Created lazily by getInstance and shared by the static request methods, which all read
     * webView and listeners from it.
     */
    public static WebElementBridge instance;
    public WebView webView;
    public boolean enabled = false;
    /**
     * Set by attach to "a:" plus the activity's local class name, or to "" when no activity can be
     * found; isOnCurrentPage compares it with Plotline's current page.
     */
    public String currentPage = "";
    // Pending JavaScript callbacks, keyed by request id
    public Map<String, ElementResultListener> listeners = Collections.synchronizedMap(new HashMap<>());

    /**
     * True only when the bridge is enabled and the page recorded at attach time equals Plotline's
     * current page string, so queries only go to the WebView of the screen being shown.
     */
    public static boolean isOnCurrentPage() {
        return WebElementBridge.getInstance().isEnabled() && getInstance().currentPage.equals(Plotline.getInstance().getCurrentPage());
    }
    public static WebElementBridge getInstance() {
        if (instance == null) {
            instance = new WebElementBridge();
        }
        return instance;
    }

    /**
     * Produces the decimal string of a random int from 0 to 9,999,999. The id is written into the
     * injected script, echoed back to JsBridge, and used there as the key into listeners.
     */
    public static String generateRequestId() {
        return String.valueOf(new Random().nextInt(10000000));
    }

    public static void requestAllElements(ElementResultListener listener) {
        String requestId = generateRequestId();
        // Requests the page never answered (it navigated away, or its script failed) are dropped
        if (WebElementBridge.getInstance().listeners.size() > 10) WebElementBridge.getInstance().listeners.clear();
        // When 11 entries were pending the map has just been cleared, so after this put it holds
        // 1. The listener has to be stored before the script is posted, or the callback would find
        // no entry.
        WebElementBridge.getInstance().listeners.put(requestId, listener);
        // loadUrl runs inside a Runnable posted to the WebView's own thread; webView must already
        // have been set by attach.
        WebElementBridge.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // The script walks every DOM element and reports hostname as clientFragmentId,
                // plus the element id and the rounded left, top, width and height in viewport CSS
                // pixels. isHidden drops elements that have no offsetParent, zero size or no id,
                // or that cross the viewport edge. Bottom and right get 1 px of slack: with an 800
                // px high viewport, a bottom of 800.5 is kept and 801.5 is dropped.
                WebElementBridge.getInstance().webView.loadUrl(
                        "javascript:(function() { var url = new URL(window.location.href);" +
                                "var hostname = url.hostname;" +
                                "var elements = document.getElementsByTagName('*');" +
                                "function isHidden(el) {" +
                                "var rect = el.getBoundingClientRect(); return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)};" +
                                "var elementsArray = [];" +
                                "for (var i = 0; i < elements.length; i++) {" +
                                "var element = elements[i];" +
                                "var rect = element.getBoundingClientRect();" +
                                "var elementObject = {" +
                                "    'clientFragmentId':  hostname," +
                                "    'clientElementId': element.id," +
                                "    'position': {" +
                                "        'x': Math.round(rect.left)," +
                                "        'y': Math.round(rect.top)," +
                                "        'width': Math.round(rect.width)," +
                                "        'height': Math.round(rect.height), " +
                                "    }" +
                                "};" +
                                "if (!isHidden(element)) elementsArray.push(elementObject);" +
                                "}" +
                                "window.Plotline.allElements(" + requestId + ", JSON.stringify(elementsArray));})()"
                );

            }
        });
    }

    /**
     * Asks about one element. The script answers with '' when the page hostname differs from
     * clientFragmentId, when no element has that id, or when isHidden rejects it. Otherwise it
     * answers with a JSON rect, which JsBridge.viewPosition turns into a RectF or null.
     */
    public static void requestViewPosition(String clientFragmentId, String clientElementId, ElementResultListener listener) {
        String requestId = generateRequestId();
        if (WebElementBridge.getInstance().listeners.size() > 10) WebElementBridge.getInstance().listeners.clear();
        WebElementBridge.getInstance().listeners.put(requestId, listener);
        WebElementBridge.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns both ids into JS string literals, so quotes or
                // backslashes inside an id stay part of the string.
                WebElementBridge.getInstance().webView.loadUrl(
                        "javascript:(function() { var url = new URL(window.location.href);" +
                                "var hostname = url.hostname;" +
                                "function isHidden(el) {" +
                                "var rect = el.getBoundingClientRect(); return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)};" +
                                "if (hostname !== " + JSONObject.quote(clientFragmentId) + ") {window.Plotline.viewPosition(" + requestId + ", ''); return;}" +
                                "var element = document.getElementById(" + JSONObject.quote(clientElementId) + ");" +
                                "if (!element || isHidden(element)) {window.Plotline.viewPosition(" + requestId + ", ''); return;}" +
                                "var rect = element.getBoundingClientRect();" +
                                "var position = {" +
                                "        'x': Math.round(rect.left)," +
                                "        'y': Math.round(rect.top)," +
                                "        'width': Math.round(rect.width)," +
                                "        'height': Math.round(rect.height)," +
                                "};" +

                                "window.Plotline.viewPosition(" + requestId + ", JSON.stringify(position));})()"

                );
            }
        });
    }

    /**
     * Each search object is serialized with toJSON before posting and embedded as an array
     * literal. The script keeps only objects whose clientFragmentId equals the page hostname and
     * whose element exists and passes isHidden, then returns them through areViewsPresentJS.
     */
    public static void requestViewsPresent(List<ElementSearchObject> elementSearchObjects, ElementResultListener listener) {
        String requestId = generateRequestId();
        if (WebElementBridge.getInstance().listeners.size() > 10) WebElementBridge.getInstance().listeners.clear();
        WebElementBridge.getInstance().listeners.put(requestId, listener);
        JSONArray array = new JSONArray();
        for (ElementSearchObject s:elementSearchObjects) {array.put(s.toJSON());}
        WebElementBridge.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {

                WebElementBridge.getInstance().webView.loadUrl(
                                "javascript:(function() { function isHidden(el) {" +
                                "var rect = el.getBoundingClientRect(); return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)};" +
                                "var url = new URL(window.location.href);" +
                                "var hostname = url.hostname;" +
                                "var elementSearchObjects = " + array.toString() + ";" +
                                "var elementSearchObjectsPresent = [];" +
                                "for (let i = 0; i < elementSearchObjects.length; i++) {" +
                                "   var searchObj = elementSearchObjects[i];" +
                                "   if (searchObj.clientFragmentId !== hostname) continue;" +
                                "   var element = document.getElementById(searchObj.clientElementId);" +
                                "   if (!element || isHidden(element)) continue;" +
                                "       elementSearchObjectsPresent.push(searchObj);" +
                                "} window.Plotline.areViewsPresentJS(" + requestId + ", JSON.stringify(elementSearchObjectsPresent));})()"
                );
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean e) {
        this.enabled = e;
    }

    /**
     * With a null activity, the view's context chain is searched. A WebView whose context isn't
     * backed by an Activity gets currentPage "", which only matches a current page of "".
     */
    public void attach(WebView webView, Activity activity) {
        this.webView = webView;
        if (activity == null) {
            activity = findActivity(webView);
        }
        this.currentPage = activity != null ? "a:" + activity.getLocalClassName() : "";
    }

    /**
     * attach has to run first so that webView is set before the interface is added to it.
     * "Plotline" is the name the injected scripts call as window.Plotline, and an added interface
     * only appears in JavaScript after the page next loads.
     */
    public void initialize(WebView webView, Activity activity) {
        WebElementBridge.getInstance().attach(webView, activity);
        WebElementBridge.getInstance().setEnabled(true);
        WebElementBridge.getInstance().webView.addJavascriptInterface(new JsBridge(webView.getContext()), "Plotline");
    }

    /**
     * Unwraps ContextWrapper layers until one is an Activity; returns null once the chain reaches
     * a context that is not a wrapper.
     */
    public final Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
    /**
     * One listener type serves all three requests, but each request only triggers its matching
     * method.
     */
    public interface ElementResultListener {
        void onAllElements(JSONArray array);
        void onViewPosition(RectF position);
        void onViewsPresent(List<ElementSearchObject> elementSearchObjects);
    }

    public class JsBridge {
        public Context context;
        public final WebElementBridge bridge;

        public JsBridge(Context context) {
            this.bridge = WebElementBridge.this;
            this.context = context;
        }

        /**
         * The parsed array is delivered on the calling WebView thread. The entry is removed
         * whether or not parsing succeeded, so malformed data means the listener is never called.
         */
        @JavascriptInterface
        public void allElements(String listenerId, String data) {
            try {
                JSONArray array = new JSONArray(data);
                if (bridge.listeners.containsKey(listenerId) && bridge.listeners.get(listenerId) != null) {
                    bridge.listeners.get(listenerId).onAllElements(array);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Removing answered ids keeps the map small between the clears that happen once it
            // holds more than 10 entries.
            if (bridge.listeners.containsKey(listenerId)) {
                bridge.listeners.remove(listenerId);
            }
        }

        /**
         * The listener is read before removal and captured by the lambda, so removing the id right
         * away does not stop delivery. The callback itself runs on the main looper.
         */
        @JavascriptInterface
        public void viewPosition(String listenerId, String data) {
            final Handler handler = new Handler(Looper.getMainLooper());
            if (bridge.listeners.containsKey(listenerId) && bridge.listeners.get(listenerId) != null) {
                final ElementResultListener listener = bridge.listeners.get(listenerId);
                handler.post(() -> {
                    // '' is the script's answer for a wrong host, a missing element or a hidden
                    // element; that answer and any parse error both give null.
                    if (!data.equals("")) {
                        try {
                            JSONObject position = new JSONObject(data);
                            // Each value goes through dpToPx and is truncated to int, then right
                            // and bottom are x+w and y+h. Example: x 10, y 20, width 100, height
                            // 50 with a doubling factor gives RectF(20, 40, 220, 140).
                            int x = (int) DisplayUtils.dpToPx(position.getInt("x"));
                            int y = (int) DisplayUtils.dpToPx(position.getInt("y"));
                            int w = (int) DisplayUtils.dpToPx(position.getInt("width"));
                            int h = (int) DisplayUtils.dpToPx(position.getInt("height"));
                            listener.onViewPosition(new RectF(x, y, x + w, y + h));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onViewPosition(null);
                        }
                    } else {
                        listener.onViewPosition(null);
                    }
                });

            }

            // Remove the listener
            if (bridge.listeners.containsKey(listenerId)) {
                bridge.listeners.remove(listenerId);
            }
        }

        /**
         * Rebuilds ElementSearchObjects from the returned JSON. Any parse error drops the whole
         * result, and the listener is removed without being called.
         */
        @JavascriptInterface
        public void areViewsPresentJS(String requestId, String data) {
            List<ElementSearchObject> elementSearchObjects = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    elementSearchObjects.add(new ElementSearchObject(array.getJSONObject(i)));
                }
                if (bridge.listeners.containsKey(requestId) && bridge.listeners.get(requestId) != null) {
                    // Send the result back to the listener
                    bridge.listeners.get(requestId).onViewsPresent(elementSearchObjects);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (bridge.listeners.containsKey(requestId)) {
                bridge.listeners.remove(requestId);
            }
        }

        @JavascriptInterface
        public void logMessage(String message) {
            Log.d("Plotline", message);
        }

        /**
         * Lets page script ask whether Plotline is currently showing a study.
         */
        @JavascriptInterface
        public boolean isPlotlineVisible() {
            return Plotline.getInstance().getStudyShown();
        }


        @JavascriptInterface
        public void track(String eventName) {
            Plotline.track(eventName);
        }

        /**
         * dataJson must be a JSON object string; if it is not, the error is printed and no event
         * is tracked.
         */
        @JavascriptInterface
        public void track(String eventName, String dataJson) {
            try {
                JSONObject data = new JSONObject(dataJson);
                Plotline.track(eventName, data);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * Same rule as track: invalid JSON means identify is never called.
         */
        @JavascriptInterface
        public void identify(String dataJson) {
            try {
                JSONObject data = new JSONObject(dataJson);
                Plotline.identify(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
