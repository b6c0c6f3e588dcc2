/*
 * Builds flow steps from JSON layout trees, shows them through FlowManager.showFlowStep, and then
 * checks the views in the latest dialog, the StepListener events, the app's listeners and the
 * requests StubBackend records. node, button and step assemble the JSON a FlowStep is parsed from.
 * node fills every style and layout field with neutral values, so only the fields a test changes
 * matter. show clears FlowManager's current view first and returns the new controller, or null
 * when the step was not shown. The last test attaches PlotlineWidget views before the library
 * starts and checks what init does with each of them.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.BadgeView.FlowBadge;
import so.plotline.insights.FlowViews.WebView.WebFlowView;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.StudyReadyListener;
import so.plotline.insights.StudyRunnable;
import so.plotline.insights.TestSupport;
import so.plotline.stubs.StubBackend;

/** Flow steps of each type shown through FlowManager, acted on by clicks, and the inline widget. */
@RunWith(RobolectricTestRunner.class)
public class FlowViewsTest {
    private StubBackend backend;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    /**
     * Records each StepListener call as a string, in the order the calls arrive, such as "skip k1
     * to k2", so a test can compare or search them.
     */
    private final List<String> events = new ArrayList<>();
    private final FlowManager.StepListener stepListener = new FlowManager.StepListener() {
        public void onStepShown(String stepId) { events.add("shown " + stepId); }
        public void onStepComplete(String stepId) { events.add("complete " + stepId); }
        public void onStepSkip(String stepId, String target) { events.add("skip " + stepId + " to " + target); }
    };

    @Before
    public void setUp() throws Exception {
        backend = StubBackend.start(StubBackend.load(Paths.get("stubs", "campaigns.json")));
        // The controller is kept so the video test can pause and resume the activity.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        TestSupport.start(activity, backend.url(), "user-1");
    }

    @After
    public void tearDown() {
        backend.stop();
        TestSupport.reset();
    }

    static JSONObject node(String type, String value, JSONObject... children) throws JSONException {
        // Every node gets these same styles, plus zero offsets, margins, padding and size. A test
        // changes a field by calling put on the returned object, which replaces the default, as
        // the size test does with width.
        JSONObject styles = new JSONObject().put("bgColor", "").put("borderSize", 0).put("borderColor", "")
                .put("borderRadius", 0).put("fontSize", 14).put("fontColor", "#111111").put("fontSpacing", 0)
                .put("fontWeight", 400).put("lineHeight", 0).put("textDecoration", new JSONArray()).put("fontFamily", "");
        JSONArray layouts = new JSONArray();
        // Children are stored under "layouts" in the order they are given.
        for (JSONObject child : children) layouts.put(child);
        return new JSONObject().put("layoutType", type).put("value", value).put("offsetX", 0).put("offsetY", 0)
                .put("margin", new JSONArray("[0,0,0,0]")).put("padding", new JSONArray("[0,0,0,0]"))
                .put("width", 0).put("height", 0).put("alignX", "CENTER").put("alignY", "CENTER")
                .put("layoutDirection", "VERTICAL").put("layoutWeight", 1).put("layouts", layouts).put("styles", styles);
    }

    static JSONObject button(String text, String effect, String target) throws JSONException {
        // The button text doubles as the action name. Platform ANDROID is set because an action
        // with no platform opens nothing, as the redirect test shows.
        return node("BUTTON", text).put("onAction", new JSONObject().put("action", text).put("effect", effect)
                .put("target", target).put("platform", "ANDROID"));
    }

    static FlowStep step(String id, String type, JSONObject layout) throws JSONException {
        // Steps that need more fields, such as elementId, variables or audioUrl, are built with
        // new FlowStep directly instead.
        return new FlowStep(new JSONObject().put("stepId", id).put("type", type).put("layout", layout));
    }

    /** Shows the step as runFlowStep does after its delay; returns its controller, or null. */
    private FlowManager.FlowViewController show(FlowStep step) {
        // Clearing flowView first means a null result shows that this step was not shown, rather
        // than an older controller being returned.
        FlowManager.getInstance().flowView = null;
        FlowManager.showFlowStep(activity, step, stepListener, new StudyReadyListener(stepListener, step));
        // Idling runs the posted work that builds and shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return FlowManager.getInstance().flowView;
    }

    private static WebFlowView findWeb(View view) {
        // A depth-first search that returns the first WebFlowView it meets, or null when there is
        // none.
        if (view instanceof WebFlowView) return (WebFlowView) view;
        // The loop condition fails at once for a view that is not a ViewGroup, so a leaf returns
        // null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebFlowView found = findWeb(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void click(String text) {
        // Searches only the latest dialog, so it finds buttons of the step shown most recently.
        // The assert names the missing text, and idling afterwards lets the work the click posted
        // finish.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = TestSupport.findText(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachDialogStepTypeShowsItsViewsAndACancelReportsDismissal() throws Exception {
        // Each of the six types is expected to show as a dialog. Each goes through show, a text
        // lookup, a video lookup and a cancel.
        for (String type : new String[]{"MODAL", "FULLPAGECONTENT", "FULLPAGEMODAL", "FLOATER", "PIPVIDEO", "BOTTOMSHEET"}) {
            // events is cleared for each type, so the equality check below sees only this step's
            // shown event.
            events.clear();
            // Each step also holds a VIDEO node. findStoryView finding it in every type shows that
            // the video is built as a StoryView.
            JSONObject video = node("VIDEO", "https://example.test/v.mp4").put("videoSettings", new JSONObject()
                    .put("autoplay", true).put("repeat", false).put("playButtonUrl", "").put("pauseButtonUrl", "")
                    .put("muteUrl", "").put("unmuteUrl", "").put("defaultMute", true));
            FlowStep step = step("s-" + type, type, node("CONTAINER", "", node("TEXT", "Hello " + type), video));
            step.properties.style.borderRadius = 16; // rounded, with no background colour
            FlowManager.FlowViewController controller = show(step);
            assertNotNull(type, controller);
            assertTrue(type, controller.isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog.getWindow().getDecorView();
            assertNotNull(type, TestSupport.findText(root, "Hello " + type));
            assertNotNull(type, FlowViewFactory.findStoryView(root));
            assertEquals(type, Collections.singletonList("shown s-" + type), events);
            // The dismissal reaches FlowManager's handler for this step, which frees the next step
            Plotline.getInstance().setStudyShown(true);
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(type, controller.isShowing());
            assertFalse(type, Plotline.getInstance().getStudyShown());
        }
    }

    @Test
    public void aVideoNodeKeepsItsPauseHooksAndReportsProgressAgainAfterATapPause() throws Exception {
        Plotline.getInstance().getFlowStore().flowId = "flow-1";
        String url = "https://example.test/intro.mp4";
        // Registers a 10 000 ms media for the URL with ShadowMediaPlayer. The reported values then
        // match the percent played: 3000 ms is 30 and 5000 ms is 50.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        show(step("vid", "MODAL", node("CONTAINER", "", node("VIDEO", url, node("TEXT", "Paused")).put("videoSettings", new JSONObject()
                .put("autoplay", true).put("repeat", false).put("muteUrl", "").put("unmuteUrl", "").put("defaultMute", false)))));
        StoryView story = FlowViewFactory.findStoryView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Robolectric draws nothing, so the surface callback is called by hand with a 100 by 100
        // size.
        story.videoView.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        shadowOf(Looper.getMainLooper()).idle();

        // The activity's pause and resume hooks survive a garbage collection: pause mutes, resume tracks again
        System.gc();
        // Unmuting first means a volume of 0 after pause can only come from the pause hook.
        story.videoView.unmute();
        controller.pause();
        assertEquals(0f, shadowOf(story.videoView.mediaPlayer).getLeftVolume(), 0f);
        controller.resume();
        // 3000 ms of playback on the looper clock is 30 percent of the 10 000 ms video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        TestSupport.awaitFlowAction(backend, "videoWatched", "30");

        // Progress goes on after the user pauses with a tap and plays again
        story.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, TestSupport.findText(story, "Paused").getVisibility());
        story.performClick();
        // The second tap plays again. 2000 more ms brings playback to 3000 + 2000 = 5000 of 10 000
        // ms, which is the 50 mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        TestSupport.awaitFlowAction(backend, "videoWatched", "50");
    }

    @Test
    public void aBadgeStepShowsItsNumberOnTheAnchorElement() throws Exception {
        TextView anchor = new TextView(activity);
        // The anchor's id is android.R.id.text1, and the step names it in elementId by its entry
        // name, text1. The badge resolves that name to this view.
        anchor.setId(android.R.id.text1);
        anchor.setText("Inbox");
        activity.setContentView(anchor);
        shadowOf(Looper.getMainLooper()).idle();
        FlowStep step = new FlowStep(new JSONObject().put("stepId", "b1").put("type", "BADGE").put("elementId", "text1")
                .put("layout", node("CONTAINER", "")).put("properties", new JSONObject().put("text", "3")));

        FlowManager.FlowViewController controller = show(step);
        assertTrue(controller instanceof FlowBadge);
        assertTrue(controller.isShowing());
        assertEquals(anchor, ((FlowBadge) controller).anchorView);
        // The numeric text "3" becomes the drawable's number, while a word becomes its text, as
        // the next check shows.
        assertEquals(3, ((FlowBadge) controller).badgeDrawable.getNumber());

        // A word is shown as the badge's label
        step.properties.text = "New";
        controller = show(step);
        assertTrue(controller.isShowing());
        assertEquals("New", ((FlowBadge) controller).badgeDrawable.getText());
    }

    @Test
    public void redirectGoesToTheAppsUrlListenerAndDismisses() throws Exception {
        List<String> urls = new ArrayList<>();
        // urls::add collects every redirect target the library hands out.
        Plotline.setPlotlineRedirectUrlListener(urls::add);
        FlowManager.FlowViewController controller = show(step("r1", "MODAL", node("CONTAINER", "", button("Open", "REDIRECT", "app://offers"))));
        click("Open");
        assertEquals(Collections.singletonList("app://offers"), urls);
        assertFalse(controller.isShowing());

        // An action with no platform opens nothing and still frees the next step
        controller = show(step("r2", "MODAL", node("CONTAINER", "", node("TEXT", "Later"))));
        // studyShown is set to true just before the action, so seeing it false afterwards shows
        // this action cleared it.
        Plotline.getInstance().setStudyShown(true);
        controller.onAction("r2", "Open", "REDIRECT", "app://later", null, true, false);
        assertEquals(Collections.singletonList("app://offers"), urls);
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void callbackHandsTheTargetKeysToTheApp() throws Exception {
        List<HashMap<String, String>> calls = new ArrayList<>();
        // The listener receives the target JSON flattened into a map of strings, so the number 7
        // arrives as "7".
        Plotline.setPlotlineRedirectListener(calls::add);
        show(step("c1", "BOTTOMSHEET", node("CONTAINER", "", button("Go", "CALLBACK", "{\"screen\":\"cart\",\"id\":7}"))));
        click("Go");
        HashMap<String, String> expected = new HashMap<>();
        expected.put("screen", "cart");
        expected.put("id", "7");
        assertEquals(Collections.singletonList(expected), calls);
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard() throws Exception {
        // The COPY_TEXT target is JSON that holds the text to copy and a toast message.
        show(step("t1", "MODAL", node("CONTAINER", "", button("Copy", "COPY_TEXT", "{\"copyText\":\"SAVE10\",\"copyToast\":\"Copied\"}"))));
        click("Copy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void endAndSkipReachTheStepListenerAndTheClickReachesTheServer() throws Exception {
        // The save-action body carries this flow id, along with the step id and the button text as
        // the action.
        Plotline.getInstance().getFlowStore().flowId = "flow-1";
        show(step("e1", "MODAL", node("CONTAINER", "", button("Done", "END", ""))));
        click("Done");
        assertTrue(events.contains("complete e1"));
        JSONObject saved = backend.awaitRequest("/sdk/flow/save-action", 5000);
        assertNotNull(saved);
        assertEquals("flow-1", saved.getString("flowId"));
        assertEquals("e1", saved.getString("stepId"));
        assertEquals("Done", saved.getString("action"));
        // An END click marks the flow completed in the saved action.
        assertTrue(saved.getBoolean("isCompleted"));

        // A SKIP target names the step to go to, and the listener receives both the current step
        // and that target.
        show(step("k1", "MODAL", node("CONTAINER", "", button("Next", "SKIP", "k2"))));
        click("Next");
        assertTrue(events.contains("skip k1 to k2"));
    }

    @Test
    public void anActionPostedByAWebNodeActsForItsStep() throws Exception {
        // A WEBVIEW node takes HTML as its value and is built as a WebFlowView.
        show(step("wv", "MODAL", node("CONTAINER", "", node("WEBVIEW", "<p>Rate us</p>"))));
        WebFlowView web = findWeb(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(web);
        // onAction receives the same JSON shape as a button's onAction. With effect END, it
        // completes the step that owns the view.
        web.onAction("{\"action\":\"rated\",\"effect\":\"END\",\"target\":\"\",\"platform\":\"ANDROID\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("complete wv"));
    }

    @Test
    public void anActionFromAStepThatIsNoLongerCurrentIsIgnored() throws Exception {
        show(step("old", "MODAL", node("CONTAINER", "", button("Finish", "END", ""))));
        // The old button is taken before the second show replaces the step. Clicking it afterwards
        // must neither complete old nor dismiss the new step.
        TextView oldButton = TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Finish");
        FlowManager.FlowViewController current = show(step("new", "MODAL", node("CONTAINER", "", node("TEXT", "Second"))));
        oldButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("complete old"));
        assertTrue(current.isShowing());
    }

    @Test
    public void stepsThatCannotBeBuiltInFullAreNotShown() throws Exception {
        // A child that cannot be built hides the whole step
        assertNull(show(step("n1", "MODAL", node("CONTAINER", "", node("TEXT", "ok"), node("UNKNOWN", "")))));
        // A vertical grid must be full: 3 items in 2 columns are not shown, 4 are
        JSONObject grid = new JSONObject().put("columns", 2);
        // With 2 columns, 3 items leave the second row half empty, so the step is dropped. 4 items
        // fill two rows exactly.
        assertNull(show(step("g1", "MODAL", node("GRID", "", node("TEXT", "a"), node("TEXT", "b"), node("TEXT", "c"))
                .put("gridSettings", grid))));
        assertNotNull(show(step("g2", "MODAL", node("GRID", "", node("TEXT", "a"), node("TEXT", "b"), node("TEXT", "c"),
                node("TEXT", "d")).put("gridSettings", grid))));
        // A template with a missing variable hides the text, so the step; a known one is filled in
        JSONObject layout = node("CONTAINER", "", node("TEXT", "Hi {{name}}"));
        // The layout has no variables entry, so {{name}} cannot be filled.
        assertNull(show(step("v1", "MODAL", layout)));
        // variables maps name to Ann, which gives the text "Hi Ann".
        FlowStep filled = new FlowStep(new JSONObject().put("stepId", "v2").put("type", "MODAL").put("layout", layout)
                .put("variables", new JSONObject().put("name", "Ann")));
        assertNotNull(show(filled));
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Hi Ann"));
        // A step whose view is gone when it is to show frees the audio prepared for it
        String audio = "https://example.test/chime.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(audio)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        FlowStep withAudio = new FlowStep(new JSONObject().put("stepId", "a1").put("type", "MODAL").put("audioUrl", audio).put("layout", layout));
        // Building the player prepares the audio at once, so mediaPlayer is set before the step
        // runs.
        FlowAudioPlayer player = new FlowAudioPlayer(activity, withAudio);
        assertNotNull(player.mediaPlayer);
        FlowManager.getInstance().flowView = null;
        // The runnable is run directly on the test thread, so the release can be checked right
        // after it.
        new StudyRunnable(new StudyReadyListener(stepListener, withAudio), player).run();
        assertNull(player.mediaPlayer);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxhdpi")
    public void sizesOverTheScreenAreCappedToTheScreenInDp() throws Exception {
        FlowStep step = step("w1", "MODAL", node("CONTAINER", "", node("TEXT", "wide").put("width", 2000)));
        // createView only builds the view tree, so the layout params can be read without showing a
        // dialog.
        View view = FlowViewFactory.createView(activity, step, null);
        TextView text = TestSupport.findText(view, "wide");
        assertEquals((int) DisplayUtils.dpToPx(400), text.getLayoutParams().width);
        assertEquals(400 * 3, text.getLayoutParams().width);
    }

    @Test
    public void theWidgetViewShowsItsStepOnceInitLoadsOrTracksTheControlGroup() throws Exception {
        // Both widgets share one step. w-in targets text1, and its copy w-out targets text2 with
        // inTargetGroup set to false, which makes it the control group.
        JSONObject shown = new JSONObject().put("widgetId", "w-in").put("clientElementId", "text1")
                .put("widgetStep", new JSONObject().put("stepId", "ws").put("type", "WIDGET")
                        .put("layout", node("CONTAINER", "", node("TEXT", "Inline offer"), node("WEBVIEW", "<p>Offer</p>"))));
        JSONObject control = new JSONObject(shown.toString()).put("widgetId", "w-out").put("clientElementId", "text2")
                .put("inTargetGroup", false);
        backend.stop();
        // The backend is replaced so that the init answer carries both widgets.
        backend = StubBackend.start(StubBackend.load(Paths.get("stubs", "campaigns.json"))
                .put("widgets", new JSONArray().put(shown).put(control)));
        // The app's first launch: its widgets are attached before the library has loaded
        TestSupport.reset();

        // The widget ids match the clientElementId values, text1 and text2, which is how init
        // pairs each widget with its view.
        android.widget.LinearLayout page = new android.widget.LinearLayout(activity);
        PlotlineWidget inGroup = new PlotlineWidget(activity);
        inGroup.setId(android.R.id.text1);
        PlotlineWidget outOfGroup = new PlotlineWidget(activity);
        outOfGroup.setId(android.R.id.text2);
        page.addView(inGroup);
        page.addView(outOfGroup);
        activity.setContentView(page);
        shadowOf(Looper.getMainLooper()).idle();
        // Before start the widget is empty, because its content arrives only with init.
        assertEquals(0, inGroup.getChildCount());
        TestSupport.start(activity, backend.url(), "user-1");

        // Start fills the in-group widget with the step's views and leaves the control-group
        // widget empty.
        assertNotNull(TestSupport.findText(inGroup, "Inline offer"));
        assertEquals(0, outOfGroup.getChildCount());
        // Both widgets are reported through save-action with their widget id as the flowId, the
        // control widget included.
        TestSupport.idleUntil(() -> backend.requests("/sdk/flow/save-action").size() >= 2, 5000);
        List<String> flowIds = new ArrayList<>();
        for (JSONObject body : backend.requests("/sdk/flow/save-action")) flowIds.add(body.getString("flowId"));
        assertTrue(flowIds.contains("w-out"));
        assertTrue(flowIds.contains("w-in"));

        // A web node's action is tracked under the widget's step, which is never the current step
        findWeb(inGroup).onAction("{\"action\":\"web_tap\",\"effect\":\"END\",\"target\":\"\",\"platform\":\"ANDROID\"}");
        // awaitFlowAction waits for a click action named web_tap, and its stepId must be the
        // widget's step, ws.
        assertEquals("ws", TestSupport.awaitFlowAction(backend, "click", "web_tap").getString("stepId"));
    }
}
