/*
 * Exercises the library end to end against StubBackend, which serves the answer loaded from
 * stubs/campaigns.json and records each request body by path. Each test starts the library through
 * TestSupport.start with a user id, drives it through Plotline, PlotlinePush or ApiRequests, then
 * waits with idleUntil or awaitRequest for the requests it expects. tearDown stops the backend and
 * calls TestSupport.reset, so that no state carries over into the next test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Database.PreferenceStore;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.stubs.StubBackend;

/** The library's start, track, identify, push and decision jobs, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private StubBackend backend;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend, so recorded requests never carry over. The decision test
        // swaps it for one whose answer has a decisionInterval of 1.
        backend = StubBackend.start(StubBackend.load(Paths.get("stubs", "campaigns.json")));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
        TestSupport.reset();
    }

    private void startAs(String userId) throws Exception {
        // Several tests depend on this plan. With pro, upgrade_viewed triggers nothing; once the
        // plan is changed to free, the same event triggers a campaign.
        TestSupport.start(activity, backend.url(), userId);
        Plotline.identify(new JSONObject().put("plan", "pro"));
    }

    @Test
    public void initLoadsTheAnswerAndTurnsOnTestModeForACaptureUser() throws Exception {
        TestSupport.start(activity, backend.url(), "tester-1");
        // awaitRequest waits up to 1000 ms for the init request. The assertions after it expect
        // the answer to have been loaded by then.
        assertNotNull(backend.awaitRequest("/sdk/init", 1000));
        Plotline plotline = Plotline.getInstance();
        assertTrue(plotline.getFlowStore().flowsById.containsKey("flow-welcome"));
        // tester-1 comes back with a test token and turns test mode on; the other user ids in
        // these tests are not checked for this.
        assertEquals("test-token-1", plotline.getTestUserToken());
        assertTrue(plotline.getIsTestUser());
        // The backend url is kept in PreferenceStore under "endpoint".
        assertEquals(backend.url(), PreferenceStore.getString(activity, "endpoint", ""));
    }

    @Test
    public void aSecondInitSendsTheStoredAnswerBack() throws Exception {
        TestSupport.start(activity, backend.url(), "user-1");
        // The first init has nothing stored, so its body has no oldResponseBody. The second start
        // sends the first answer back under that key as a JSON string.
        assertFalse(backend.requests("/sdk/init").get(0).has("oldResponseBody"));
        TestSupport.start(activity, backend.url(), "user-1");
        // The second init is sent asynchronously, so the test polls until the backend has recorded
        // both.
        TestSupport.idleUntil(() -> backend.requests("/sdk/init").size() == 2, 5000);
        String old = backend.requests("/sdk/init").get(1).getString("oldResponseBody");
        assertTrue(new JSONObject(old).getJSONObject("data").has("flows"));
    }

    @Test
    public void identifyStoresAndSendsTheAttributes() throws Exception {
        startAs("user-1");
        JSONObject sent = TestSupport.awaitRequest(backend, "/sdk/attribute/register");
        // Attributes are sent as an array of objects, each holding a name and a value. The same
        // value is kept in the local attribute table and read back through attributeDao.
        assertEquals("plan", sent.getJSONArray("attributes").getJSONObject(0).getString("name"));
        assertEquals("pro", Plotline.getInstance().getDb().attributeDao()
                .getAttributesByNames(Collections.singletonList("plan")).get(0).value);
    }

    @Test
    public void aTrackedEventShowsItsFlowTracksItAndSkipFollowsTheTarget() throws Exception {
        startAs("user-1");
        // track stores the event locally with its attributes as a JSON string, as checked next,
        // and also sends it to /sdk/event/track.
        Plotline.track("purchase_clicked", new JSONObject().put("amount", "499"));

        List<EventRecord> stored = Plotline.getInstance().getDb().eventRecordDao()
                .getEventsByNames(Collections.singletonList("purchase_clicked"));
        assertEquals("499", new JSONObject(stored.get(0).attributesJson).getString("amount"));
        // The composite event is sent too; the two requests may arrive in either order
        TestSupport.idleUntil(() -> backend.requests("/sdk/event/track").stream().anyMatch(body -> "big_purchase"
                .equals(body.optJSONArray("eventsData").optJSONObject(0).optString("eventName"))), 5000);
        // The trigger request lists the eligible flows under flowIds, and flow-welcome comes
        // first.
        assertEquals("flow-welcome", TestSupport.awaitRequest(backend, "/sdk/campaign/trigger")
                .getJSONArray("flowIds").getString(0));

        // The flow is shown only after the trigger answer and any step delay, so the test polls
        // FlowManager.flowView rather than asserting at once.
        TestSupport.idleUntil(() -> FlowManager.getInstance().flowView != null
                && FlowManager.getInstance().flowView.isShowing(), 5000);
        // step-thanks is the step shown first here. Its show is reported to /sdk/flow/save-action
        // with actionType show.
        assertEquals("step-thanks", FlowManager.getCurrentStepId());
        JSONObject shown = TestSupport.awaitRequest(backend, "/sdk/flow/save-action");
        assertEquals("show", shown.getString("actionType"));
        assertEquals("flow-welcome", shown.getString("flowId"));

        // A second flow triggered while this step shows is dropped, and the step's click keeps its flow id
        Plotline.identify(new JSONObject().put("plan", "free"));
        Plotline.track("upgrade_viewed");
        TestSupport.idleUntil(() -> backend.requests("/sdk/campaign/trigger").size() == 2, 5000);
        // settle gives the second trigger answer time to be handled, so the click below comes
        // after the point where that flow would have been shown.
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Later is a button of the current step. Its click action must carry flow-welcome, and it
        // moves the flow to step-later.
        TestSupport.findText(dialog.getWindow().getDecorView(), "Later").performClick();
        assertEquals("flow-welcome", TestSupport.awaitFlowAction(backend, "click", "later").getString("flowId"));
        TestSupport.idleUntil(() -> FlowManager.getCurrentStepId().equals("step-later")
                && FlowManager.getInstance().flowView.isShowing(), 5000);
        // step-later opens in a new dialog, and the dialog that was clicked is closed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aTriggeredStudyIsAskedOneQuestionAtATime() throws Exception {
        startAs("user-1");
        Plotline.track("order_completed");
        // order_completed triggers study-feedback, which is listed under studyIds rather than
        // flowIds.
        assertEquals("study-feedback", TestSupport.awaitRequest(backend, "/sdk/campaign/trigger")
                .getJSONArray("studyIds").getString(0));
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        // Tapping 9 answers the first question at once. The saved answer is a one-entry array, and
        // isCompleted stays false while the survey goes on.
        TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "9").performClick();
        JSONObject answer = TestSupport.awaitRequest(backend, "/sdk/save-response");
        assertEquals("q-recommend", answer.getString("questionId"));
        assertEquals("9", answer.getJSONArray("answer").getString(0));
        assertFalse(answer.getBoolean("isCompleted"));
        Dialog survey = ShadowDialog.getLatestDialog();
        // The same dialog then shows the next step of the survey, with a Send button.
        assertNotNull(TestSupport.findText(survey.getWindow().getDecorView(), "Send"));

        // A flow triggered while the survey shows is not shown; once the survey ends, it is
        Plotline.track("purchase_clicked");
        TestSupport.idleUntil(() -> backend.requests("/sdk/campaign/trigger").size() == 2, 5000);
        settle();
        // No flow view is created while the survey is up, even after the trigger answer has been
        // handled.
        assertNull(FlowManager.getInstance().flowView);
        // cancel dismisses the survey. Tracking the same event again then shows the flow.
        survey.cancel();
        Plotline.track("purchase_clicked");
        TestSupport.idleUntil(() -> FlowManager.getInstance().flowView != null
                && FlowManager.getInstance().flowView.isShowing(), 5000);
    }

    /** Runs the main looper for 800 ms, so that answers on their way are handled. */
    private static void settle() {
        // The deadline uses System.currentTimeMillis, which is real time, not the looper's clock,
        // so the loop keeps idling until 800 real ms have passed. This is within the 5000 ms
        // limit.
        long end = System.currentTimeMillis() + 800;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end, 5000);
    }

    @Test
    public void anEventTheUserIsNotEligibleForAsksForNothing() throws Exception {
        startAs("user-1");
        Plotline.track("upgrade_viewed");
        // The track request is awaited first, so the eligibility check has had its chance to run.
        // settle then covers any trigger request that would follow.
        TestSupport.idleUntil(() -> !backend.requests("/sdk/event/track").isEmpty(), 5000);
        settle();
        assertTrue(backend.requests("/sdk/campaign/trigger").isEmpty());
    }

    @Test
    public void pushPermissionAndTokenAreSentOncePerUser() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.1";
        // POST_NOTIFICATIONS is granted in advance, so requestPushPermission reports granted true
        // without a prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        startAs("user-1");
        PlotlinePush.requestPushPermission(activity);
        assertTrue(TestSupport.awaitRequest(backend, "/sdk/push/save-permission").getBoolean("granted"));

        // A push service in a new process: the library's singletons are fresh and init is not called
        TestSupport.reset();
        Context context = activity.getApplicationContext();
        // After reset these ApiRequests calls get only a Context, yet they still reach the backend
        // under the right user. The user id is read from PreferenceStore, as the switch to user-2
        // below shows.
        ApiRequests.trackNotificationAction(context, "n-1", "c-1", "clicked");
        assertEquals("n-1", TestSupport.awaitRequest(backend, "/sdk/push/save-action").getString("notificationId"));
        ApiRequests.registerPushToken(context, "token-a", "fcm");
        // After the first registration is sent, user-1 is stored under lastKnownUserIdfcm. The
        // same token for the same user is then not sent again, but after userId becomes user-2 it
        // is, which makes two requests in all.
        TestSupport.idleUntil(() -> "user-1".equals(PreferenceStore.getString(context, "lastKnownUserIdfcm", "")), 5000);
        ApiRequests.registerPushToken(context, "token-a", "fcm");
        PreferenceStore.putString(context, "userId", "user-2");
        ApiRequests.registerPushToken(context, "token-a", "fcm");
        TestSupport.idleUntil(() -> backend.requests("/sdk/push/token/register").size() == 2, 5000);
        // Waiting 200 ms more gives any further registration time to arrive before the count is
        // checked.
        Thread.sleep(200);
        assertEquals(2, backend.requests("/sdk/push/token/register").size());
        assertEquals("token-a", backend.requests("/sdk/push/token/register").get(0).getString("token"));
    }

    @Test
    public void aDecisionFlowInTheInitAnswerIsResolvedOnTheIntervalYesForAnEligibleUserElseNo() throws Exception {
        backend.stop();
        // The answer is reloaded with decisionInterval set to 1, so the decision job runs soon
        // after start. The awaits below depend on that.
        backend = StubBackend.start(StubBackend.load(Paths.get("stubs", "campaigns.json")).put("decisionInterval", 1));
        // Each pair is a plan and the decision expected for it: pro gets yes and free gets no.
        // Both runs share one backend, so its recorded requests accumulate.
        for (String[] planAndDecision : new String[][]{{"pro", "yes"}, {"free", "no"}}) {
            TestSupport.start(activity, backend.url(), "user-" + planAndDecision[0]);
            Plotline.identify(new JSONObject().put("plan", planAndDecision[0]));
            JSONObject decision = TestSupport.awaitFlowAction(backend, "decision", planAndDecision[1]);
            assertEquals("flow-decision", decision.getString("flowId"));
            // A resolved decision flow is removed from decisionFlows, so it is not decided twice.
            assertTrue(Plotline.getInstance().getDecisionTask().decisionFlows.isEmpty());
        }
        // Decision flows are reported only through save-action. Neither plan caused a trigger
        // request.
        assertTrue(backend.requests("/sdk/campaign/trigger").isEmpty());
    }
}
