/*
 * Robolectric tests for page capture and element lookup. A MockWebServer on the loopback address
 * acts as the backend: its dispatcher records each request body by path, answers /sdk/init with a
 * session in which "tester" is a page-capture user and "plain" is not, answers the upload-url
 * request with a link back to the same server, and replies to uploads with uploadStatus. Each test
 * starts the SDK through TestSupport against that server, then asserts on the recorded bodies, the
 * floating capture dialog, or what collectViews, getAllElements and findElementView return.
 */
package so.plotline.insights.Capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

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
import org.robolectric.shadows.ShadowLog;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.TestSupport;
import so.plotline.insights.Tasks.ScreenshotCaptureTask;

/** Page capture for a test user against a loopback backend, and how the capture walks the views. */
@RunWith(RobolectricTestRunner.class)
public class PageCaptureTest {
    /** The last request body (gunzipped) for each path the backend received. */
    static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    MockWebServer server;
    FragmentActivity activity;
    /**
     * Volatile because the dispatcher reads it on the server's thread while the test thread
     * changes it.
     */
    volatile int uploadStatus = 200;

    @Before
    public void setUp() throws IOException {
        // bodies is static and would otherwise carry requests over from an earlier test;
        // TestSupport.reset runs here and again in tearDown.
        bodies.clear();
        TestSupport.reset();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Every request is recorded, uploads included; a later request to the same path
                // overwrites the earlier body.
                bodies.put(path, gunzip(request));
                String body = "{}";
                if (path.equals("/sdk/init"))
                    body = "{\"data\":{\"flows\":[],\"studies\":[],\"widgets\":[],\"pageCaptureUsers\":{\"tester\":true,\"plain\":false},\"testUserToken\":\"tok\",\"decisionInterval\":30}}";
                else if (path.equals("/sdk/page/get-upload-url"))
                    body = "{\"data\":{\"url\":\"" + server.url("/uploads/page.png") + "\",\"key\":\"pages/page.png\"}}";
                // Only paths under /uploads/ take uploadStatus; every other path answers 200.
                return new MockResponse().setResponseCode(path.startsWith("/uploads/") ? uploadStatus : 200).setBody(body);
            }
        });
        // Port 0 lets the system pick a free port.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        // setup drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws IOException {
        TestSupport.reset();
        server.shutdown();
    }

    static byte[] gunzip(RecordedRequest request) {
        try {
            InputStream in = request.getBody().inputStream();
            // Gzipped bodies are decompressed so json can parse them; other bodies are read as
            // they are.
            if ("gzip".equals(request.getHeader("content-encoding"))) in = new GZIPInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            // A body that cannot be read is recorded as an empty array.
            return new byte[0];
        }
    }

    static JSONObject json(String path) throws Exception {
        return new JSONObject(new String(bodies.get(path), "UTF-8"));
    }

    void layOut() {
        // Robolectric reports the activity's window as not shown (so no view is visible to the user)
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Advances the main looper by 100 ms so layout and posted work run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void testUserCapturesPageAndRegistersTaggedElement() throws Exception {
        LinearLayout content = new LinearLayout(activity);
        Button buy = new Button(activity);
        buy.setId(android.R.id.button1);
        buy.setText("Buy");
        content.addView(buy);
        activity.setContentView(content);
        layOut();

        // Starting as "tester" makes this a page-capture user, so the floating capture dialog
        // appears.
        TestSupport.start(activity, server.url("/").toString(), "tester");
        FloatingButtonDialog dialog = FloatingButtonDialog.instance;
        assertNotNull("the capture button is shown to a page-capture user", dialog);
        assertTrue(dialog.isShowing());
        assertTrue(Plotline.getInstance().getIsTestUser());
        assertEquals("androidx.fragment.app.FragmentActivity", ((TextView) dialog.findViewById(R.id.plotlinefloatingbutton_screen_name)).getText().toString());

        // The dialog hides itself before the screenshot; the test then waits up to 15 seconds for
        // the page to be registered.
        dialog.captureButton.performClick();
        assertFalse("the button leaves the screenshot", dialog.isShowing());
        TestSupport.idleUntil(() -> bodies.containsKey("/sdk/page/register"), 15000);

        assertEquals("putObject", json("/sdk/page/get-upload-url").getString("operation"));
        byte[] png = bodies.get("/uploads/page.png");
        // The first four bytes are the PNG signature, showing that an encoded image reached the
        // upload link.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        JSONObject page = json("/sdk/page/register");
        assertEquals("a:androidx.fragment.app.FragmentActivity", page.getString("clientPageId"));
        assertEquals("pages/page.png", page.getString("pageImage"));
        assertEquals("PORTRAIT", page.getString("pageOrientation"));
        JSONArray elements = page.getJSONArray("pageElements");
        // Only the button is listed: it is the one view here with an id.
        assertEquals(1, elements.length());
        JSONObject element = elements.getJSONObject(0);
        // The client element id is the id's resource entry name.
        assertEquals("button1", element.getString("clientElementId"));
        assertEquals(buy.getWidth(), element.getJSONObject("position").getInt("width"));
        assertTrue(buy.getWidth() > 0);

        // Waits for the dialog to come back before the second capture.
        TestSupport.idleUntil(dialog::isShowing, 5000);
        // An upload link that answers with an error, such as an expired one, registers no page
        uploadStatus = 403;
        // Cleared so that a register request seen after this point could only come from the failed
        // upload.
        bodies.clear();
        dialog.captureButton.performClick();
        // Waits for the SDK's log entry about the screenshot upload, which shows the upload step
        // has finished.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("Plotline").stream().anyMatch(log -> log.msg.contains("Screenshot Image Upload")), 15000);
        assertTrue(bodies.containsKey("/uploads/page.png"));
        assertFalse(bodies.containsKey("/sdk/page/register"));
    }

    @Test
    public void cancelRemovesPageCaptureUserAndLeavesTestMode() {
        TestSupport.start(activity, server.url("/").toString(), "tester");
        FloatingButtonDialog dialog = FloatingButtonDialog.instance;
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.plotlinefloatingbutton_cancel_button).performClick();
        // Cancel sends the remove request, leaves test mode and hides the dialog.
        TestSupport.idleUntil(() -> bodies.containsKey("/sdk/page/remove-page-capture-user"), 5000);
        assertFalse(Plotline.getInstance().getIsTestUser());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void userNotMappedToTrueGetsNoCaptureButton() {
        // "plain" maps to false in the init answer, so no dialog is created.
        TestSupport.start(activity, server.url("/").toString(), "plain");
        assertFalse(Plotline.getInstance().getIsTestUser());
        assertTrue(FloatingButtonDialog.instance == null);
    }

    @Test
    public void collectViewsListsEachViewOnceParentFirst() {
        FrameLayout root = new FrameLayout(activity);
        TextView label = new TextView(activity);
        LinearLayout empty = new LinearLayout(activity);
        LinearLayout group = new LinearLayout(activity);
        View a = new View(activity), b = new View(activity), c = new View(activity);
        group.addView(a);
        group.addView(b);
        group.addView(c);
        root.addView(label);
        root.addView(empty);
        root.addView(group);

        // Views come depth-first with each parent before its children: root, label, empty, group,
        // then a, b and c; a leaf view yields a list of itself.
        assertEquals(Arrays.<View>asList(root, label, empty, group, a, b, c), ScreenshotCaptureTask.collectViews(root));
        assertEquals(Arrays.<View>asList(label), ScreenshotCaptureTask.collectViews(label));
    }

    @Test
    public void collectPositionsSkipsViewsWithoutIdOrSize() throws Exception {
        LinearLayout content = new LinearLayout(activity);
        content.setId(android.R.id.list);
        Button shown = new Button(activity);
        shown.setId(android.R.id.button1);
        Button gone = new Button(activity);
        gone.setId(android.R.id.button2);
        gone.setVisibility(View.GONE);
        content.addView(shown);
        content.addView(gone);
        content.addView(new Button(activity));
        // Width fills the window and height wraps the buttons, so the list itself has a size.
        activity.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TestSupport.start(activity, server.url("/").toString(), "plain");
        layOut();

        JSONArray[] found = new JSONArray[1];
        // The assertions read found[0] right after the call, so they rely on the callback having
        // run by then.
        PlotlineInternal.getInstance().getElementHandler().getAllElements(activity, positions -> found[0] = positions);
        // Two entries: the list and button1; the GONE button has no size and the third button has
        // no id.
        assertEquals(2, found[0].length());
        assertEquals("list", found[0].getJSONObject(0).getString("clientElementId"));
        assertEquals("button1", found[0].getJSONObject(1).getString("clientElementId"));
    }

    /**
     * Fragment whose button sits in the container below Over's.
     */
    public static class Under extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            Button b = new Button(getContext());
            b.setId(android.R.id.button1);
            return b;
        }
    }

    /**
     * Added after Under to the same container, so its button is drawn on top.
     */
    public static class Over extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            Button b = new Button(getContext());
            b.setId(android.R.id.button2);
            return b;
        }
    }

    @Test
    public void elementCoveredByALaterFragmentIsNotFound() {
        FrameLayout content = new FrameLayout(activity);
        content.setId(android.R.id.widget_frame);
        activity.setContentView(content);
        // commitNow attaches both fragment views before the SDK starts.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.widget_frame, new Under()).add(android.R.id.widget_frame, new Over()).commitNow();
        TestSupport.start(activity, server.url("/").toString(), "plain");
        layOut();

        // Under's button is covered by Over's and is not found, since overlap detection is on by
        // default.
        assertEquals(null, FlowManager.findElementView(activity, "Under", "button1"));
        View over = FlowManager.findElementView(activity, "Over", "button2");
        assertEquals(android.R.id.button2, over.getId());
        // An empty fragment name still finds the uncovered button.
        assertEquals(over, FlowManager.findElementView(activity, "", "button2"));
    }
}
