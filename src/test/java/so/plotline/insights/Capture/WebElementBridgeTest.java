/*
 * Drives the WebView bridge from both sides under Robolectric. setUp starts a MockWebServer that
 * records each gunzipped request body by path, starts the library against it, then initializes
 * WebElementBridge on a WebView and takes the JsBridge object registered under the name
 * "Plotline". Each native request loads a script URL into the WebView. requestId reads the request
 * id from that URL, so the test can answer through the JsBridge callbacks as the page would. The
 * second test calls track and identify from a background thread and waits for the bodies the
 * server recorded.
 */
package so.plotline.insights.Capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.TestSupport;

/** The web page bridge: the page script's answers reach the native listeners, and its events the backend. */
@RunWith(RobolectricTestRunner.class)
public class WebElementBridgeTest {
    /**
     * Keyed by request path, and a later request to the same path replaces the earlier body. It is
     * a concurrent map because the dispatcher runs on MockWebServer's threads while the test
     * thread reads it.
     */
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    MockWebServer server;
    FragmentActivity activity;
    WebView webView;
    WebElementBridge.JsBridge page;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        // Every request gets an answer. /sdk/init gets empty flows, studies and widgets with a
        // decisionInterval of 30, and any other path gets an empty JSON object.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Bodies are gunzipped with PageCaptureTest's helper before they are stored, so
                // the assertions can parse plain JSON.
                bodies.put(request.getPath(), new String(PageCaptureTest.gunzip(request)));
                return new MockResponse().setBody("/sdk/init".equals(request.getPath())
                        ? "{\"data\":{\"flows\":[],\"studies\":[],\"widgets\":[],\"decisionInterval\":30}}" : "{}");
            }
        });
        // Port 0 lets the system pick a free port, and server.url("/") then passes that port to
        // TestSupport.start.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        webView = new WebView(activity);
        // The WebView sits 40 px below the top of the content, so its rect in the window has a top
        // offset that every position the page reports must be shifted by.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 300);
        params.topMargin = 40;
        content.addView(webView, params);
        activity.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TestSupport.start(activity, server.url("/").toString(), "web-user");
        // Runs the main-looper work posted during start for 100 ms of looper time before the
        // bridge is attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        WebElementBridge.getInstance().initialize(webView, activity);
        // Robolectric's shadow keeps each object passed to addJavascriptInterface. Casting it
        // gives the test the same callbacks the page script calls.
        page = (WebElementBridge.JsBridge) shadowOf(webView).getJavascriptInterface("Plotline");
    }

    @After
    public void tearDown() throws IOException {
        TestSupport.reset();
        server.shutdown();
    }

    /** The request id the last page script answers under, as the script passes it. */
    String requestId(String callback) {
        // Idles first so the posted script has been loaded. The pattern takes the digits right
        // after "window.Plotline.<callback>(" in the last loaded URL, and the assertion fails the
        // test when no such script was loaded.
        shadowOf(Looper.getMainLooper()).idle();
        Matcher m = Pattern.compile("window\\.Plotline\\." + callback + "\\((\\d+)").matcher(shadowOf(webView).getLastLoadedUrl());
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void pageAnswersReachListeners() throws Exception {
        assertTrue("the bridge's page is the current page", WebElementBridge.isOnCurrentPage());
        // The page's coordinates are multiplied by density and shifted by this rect, as the
        // assertions below show. For example, at density 2 with web.top at 40, a page y of 20
        // would become 40 + 40 = 80.
        RectF web = DisplayUtils.getBitmapRect(webView);
        float density = DisplayUtils.dpToPx(1);

        // Page capture asks the page for its elements and adds them, in window px, to the native ones
        JSONArray[] all = new JSONArray[1];
        // The listener only stores its argument. It runs when page.allElements delivers the
        // answer, not during this call.
        PlotlineInternal.getInstance().getElementHandler().getAllElements(activity, positions -> all[0] = positions);
        page.allElements(requestId("allElements"),
                "[{\"clientFragmentId\":\"shop.test\",\"clientElementId\":\"buy\",\"position\":{\"x\":10,\"y\":20,\"width\":30,\"height\":40}}]");
        assertEquals(1, all[0].length());
        JSONObject element = all[0].getJSONObject(0);
        assertEquals("buy", element.getString("clientElementId"));
        assertEquals((int) (web.top + 20 * density), element.getJSONObject("position").getInt("y"));
        // Width is only scaled, never shifted, so 30 becomes 30 * density.
        assertEquals((int) (30 * density), element.getJSONObject("position").getInt("width"));

        // A flow anchored to a web element finds it through the page
        ViewPosition[] found = new ViewPosition[1];
        PlotlineInternal.getInstance().getElementHandler().getViewPosition(activity, "shop.test", "buy", p -> found[0] = p);
        page.viewPosition(requestId("viewPosition"), "{\"x\":10,\"y\":20,\"width\":30,\"height\":40}");
        // The position answer reaches the listener through the main looper, so the looper must
        // idle before found is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(found[0]);
        // Right and bottom are x + width and y + height: 10 + 30 = 40 and 20 + 40 = 60 in page
        // units, each scaled and shifted like left and top.
        assertEquals(new RectF(web.left + 10 * density, web.top + 20 * density, web.left + 40 * density, web.top + 60 * density), found[0].rect);

        // An element the page does not show is reported as missing
        found[0] = new ViewPosition(null);
        PlotlineInternal.getInstance().getElementHandler().getViewPosition(activity, "shop.test", "gone", p -> found[0] = p);
        // An empty answer string means the element was not found, and the listener receives null.
        page.viewPosition(requestId("viewPosition"), "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, found[0]);

        // Requests the page never answered (it navigated away) do not block later ones
        for (int i = 0; i < 11; i++) PlotlineInternal.getInstance().getElementHandler().getAllElements(activity, positions -> {});
        List<ElementSearchObject> present = new ArrayList<>();
        ElementSearchObject wanted = new ElementSearchObject(new JSONObject("{\"clientFragmentId\":\"shop.test\",\"clientElementId\":\"buy\"}"));
        WebElementBridge.requestViewsPresent(Collections.singletonList(wanted), new WebElementBridge.ElementResultListener() {
            @Override public void onAllElements(JSONArray array) {}
            @Override public void onViewPosition(RectF position) {}
            @Override public void onViewsPresent(List<ElementSearchObject> objects) { present.addAll(objects); }
        });
        String id = requestId("areViewsPresentJS");
        // The areViewsPresentJS script embeds the JSON of the searched objects, so the page has
        // them to look for.
        assertTrue("the script searches for the objects", shadowOf(webView).getLastLoadedUrl().contains(wanted.toJSON().toString()));
        page.areViewsPresentJS(id, "[" + wanted.toJSON() + "]");
        assertEquals(1, present.size());
        assertEquals("shop.test", present.get(0).clientFragmentId);
        assertEquals("buy", present.get(0).clientElementId);
        // listeners holds the bridge's pending requests. It is empty even though the eleven
        // getAllElements requests were never answered, so those were dropped as well.
        assertTrue("answered requests are forgotten", WebElementBridge.getInstance().listeners.isEmpty());
    }

    @Test
    public void pageTrackAndIdentifyReachServer() throws Exception {
        // The page calls the bridge on its own thread, not the main one
        Thread js = new Thread(() -> {
            page.track("Web Checkout", "{\"plan\":\"gold\"}");
            page.identify("{\"tier\":\"vip\"}");
        });
        // join only waits for the two calls to return. The requests they start are sent later, so
        // the test polls the recorded bodies for up to 5000 ms.
        js.start();
        js.join();
        TestSupport.idleUntil(() -> bodies.containsKey("/sdk/event/register") && bodies.containsKey("/sdk/attribute/register"), 5000);
        // The event name and the first attribute value are read from the bodies the dispatcher
        // stored under each path.
        assertEquals("Web Checkout", new JSONObject(bodies.get("/sdk/event/register")).getString("eventName"));
        assertEquals("vip", new JSONObject(bodies.get("/sdk/attribute/register")).getJSONArray("attributes").getJSONObject(0).getString("value"));
    }
}
