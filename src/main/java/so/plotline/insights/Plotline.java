/*
 * Holds the library's shared state in one lazily created singleton. init stores the key, endpoint,
 * user and app version in preferences, hooks the activity callback into the Application, and asks
 * the backend for a session. loadSession unpacks that answer into the flow store, the study
 * registry, the composite events, the widget rows and the page-capture users. track records an
 * event locally and remotely, re-tracks any matching composite events, and collects the flows and
 * studies it triggers; after the eligibility check, showTriggered posts each returned flow's first
 * step and each study to the main thread. track and identify do nothing until init has set db.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Database.PreferenceStore;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Helpers.SurveySession;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.JourneyFlow;
import so.plotline.insights.Models.StudyRegistry;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Tasks.CompositeEventEvaluator;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.ScreenshotCaptureTask;

/**
 * The library's entry: the app sets the endpoint, calls init with its api key and user id, and
 * then tracks events and identifies the user. Flows that an event triggers are shown on the
 * resumed activity.
 */
public class Plotline {
    public interface PlotlineRedirectUrlListener {
        void onPlotlineRedirectUrl(String url);
    }

    public interface PlotlineRedirectListener {
        void onPlotlineRedirect(HashMap<String, String> data);
    }

    /**
     * Created on the first getInstance call; every static entry point below reads and writes this
     * one object.
     */
    public static Plotline instance;

    private Context context;
    private String apiKey = "";
    private String endpoint = "";
    private DefaultAttributes defaultAttributes;
    private UserDatabase db;
    private DecisionTask decisionTask;
    private final FlowStore flowStore = new FlowStore();
    private final StudyRegistry studyRegistry = new StudyRegistry();
    private final PlotlineActivityCallback activityCallback = new PlotlineActivityCallback();
    private final List<JSONObject> compositeEvents = new ArrayList<>();
    /**
     * Replaced by each session answer, and an empty object when the answer has none.
     */
    private JSONObject pageCaptureUsers = new JSONObject();
    private String testUserToken = "";
    private boolean studyShown = false;
    private boolean isTestUser = false;
    private PlotlineRedirectUrlListener plotlineRedirectUrlListener;
    private PlotlineRedirectListener plotlineRedirectListener;

    public static Plotline getInstance() {
        if (instance == null)
            instance = new Plotline();
        return instance;
    }

    /**
     * Starts the library for this user: stores the values that later requests and push calls
     * read, follows the app's activities, and loads the campaigns the init call answers.
     */
    public static void init(Context context, String apiKey, String userId) {
        Plotline plotline = getInstance();
        // Only the application context is kept, so the singleton does not hold on to the activity
        // that called init.
        plotline.context = context.getApplicationContext();
        plotline.apiKey = apiKey;
        // Built before the preference writes because the stored appVersion is read from it.
        plotline.defaultAttributes = new DefaultAttributes(plotline.context, userId);
        plotline.db = UserDatabase.getInstance(plotline.context);
        // The endpoint is stored as it is at this moment, so setEndpoint has to run before init
        // for the stored copy to carry it.
        PreferenceStore.putString(plotline.context, "endpoint", plotline.endpoint);
        PreferenceStore.putString(plotline.context, "apiKey", apiKey);
        PreferenceStore.putString(plotline.context, "userId", userId);
        PreferenceStore.putString(plotline.context, "appVersion", plotline.defaultAttributes.getAppVersion());

        // Unregistering first means a second init call leaves the callback registered once, not
        // twice.
        if (plotline.context instanceof Application) {
            ((Application) plotline.context).unregisterActivityLifecycleCallbacks(plotline.activityCallback);
            ((Application) plotline.context).registerActivityLifecycleCallbacks(plotline.activityCallback);
        }
        // init is usually called from an activity that has not resumed yet; one that has is
        // taken as the resumed activity until the next resume.
        if (context instanceof Activity && plotline.getResumedActivity() == null) {
            plotline.activityCallback.onActivityResumed((Activity) context);
        }

        // The session answer is handed to loadSession together with the userId given to this call.
        ApiRequests.initSdk(result -> plotline.loadSession(result, userId));
    }

    /**
     * Returns without changing anything when the answer has no "data" object.
     */
    private void loadSession(JSONObject response, String userId) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) return;
        DecisionTask.stop();
        // DecisionTask.stop runs first; the new task takes the answer's decisionInterval, or 30
        // when the key is missing.
        decisionTask = new DecisionTask(data.optInt("decisionInterval", 30));
        flowStore.addFlows(data.optJSONArray("flows"));
        JSONArray studies = data.optJSONArray("studies");
        // Studies are registered only when the answer carries a studies array.
        if (studies != null) studyRegistry.addStudies(studies);
        JSONArray events = data.optJSONArray("compositeEvents");
        // Cleared before the refill, so only the latest answer's composite events are checked by
        // track; entries that are not objects are skipped.
        compositeEvents.clear();
        for (int i = 0; events != null && i < events.length(); i++) {
            if (events.optJSONObject(i) != null) compositeEvents.add(events.optJSONObject(i));
        }
        JSONArray widgets = data.optJSONArray("widgets");
        if (widgets != null) {
            // One row holds the widgets of one answer, stamped with when it came.
            db.widgetDataDao().deleteAll();
            db.widgetDataDao().insertAll(Collections.singletonList(
                    new WidgetData(widgets.toString(), System.currentTimeMillis())));
            // Widgets attached before the answer came show their step now
            Activity activity = getResumedActivity();
            if (activity != null) {
                // Every view under the decor view is visited; only widgets still empty reload, so
                // one already shown is not redrawn.
                for (View view : ScreenshotCaptureTask.collectViews(activity.getWindow().getDecorView()))
                    if (view instanceof PlotlineWidget && ((PlotlineWidget) view).widget == null) ((PlotlineWidget) view).load();
            }
        }
        JSONObject users = data.optJSONObject("pageCaptureUsers");
        pageCaptureUsers = users != null ? users : new JSONObject();
        // An empty string when the answer has no token.
        testUserToken = data.optString("testUserToken", "");

        // Posted to the main looper, so enableForUser runs on the UI thread after every field
        // above has been set.
        new Handler(Looper.getMainLooper()).post(() -> FlowManager.enableForUser(userId));
    }

    /**
     * For calls made before init, as from a push service in a new process: takes the context and
     * the user id that an earlier init stored. Does nothing once init has run.
     */
    public void useStoredUser(Context context) {
        // defaultAttributes is set by init, so a live user is never replaced; with no stored id
        // the user id is the empty string.
        if (defaultAttributes != null) return;
        this.context = context.getApplicationContext();
        defaultAttributes = new DefaultAttributes(this.context, PreferenceStore.getString(context, "userId", ""));
    }

    public static void track(String eventName) {
        track(eventName, new JSONObject());
    }

    /**
     * Stores and sends the event, tracks the composite events its properties match, and asks the
     * backend for the eligible campaigns it triggers.
     */
    public static void track(String eventName, JSONObject properties) {
        Plotline plotline = getInstance();
        // Before init db is null and the event is dropped, not queued.
        if (plotline.db == null || eventName == null) return;
        // Null properties count as an empty object in the database row, the requests and the
        // composite checks alike.
        final JSONObject props = properties != null ? properties : new JSONObject();
        plotline.db.eventRecordDao().insert(new EventRecord(eventName, props.toString()));

        List<String> propertyKeys = new ArrayList<>();
        // trackEvent gets only the property names; the values travel in sendEventsData below.
        for (Iterator<String> keys = props.keys(); keys.hasNext(); ) propertyKeys.add(keys.next());
        ApiRequests.trackEvent(eventName, propertyKeys, plotline.getCurrentPage(), null);
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("eventName", eventName);
            eventData.put("properties", props);
            eventData.put("timestamp", System.currentTimeMillis());
            // Sent as a one-element array, stamped with the current time in milliseconds.
            ApiRequests.sendEventsData(new JSONArray().put(eventData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<JSONObject> composites = new ArrayList<>();
        // Only composite events built on this event name are candidates; filterCompositeEvents
        // then checks them against the properties.
        for (JSONObject compositeEvent : plotline.compositeEvents) {
            if (eventName.equals(compositeEvent.optString("eventName"))) composites.add(compositeEvent);
        }
        for (String compositeName : CompositeEventEvaluator.filterCompositeEvents(composites, props)) {
            // Each matching composite name is tracked again with the same properties, so it is
            // stored, sent and can trigger flows like any event; for example "purchase" matching a
            // composite named "big_purchase" calls track("big_purchase", props).
            track(compositeName, props);
        }

        List<Campaign> triggered = new ArrayList<>();
        // A flow is a candidate when its triggerEvents list contains this exact name; studies come
        // from the registry's index by trigger event.
        for (JourneyFlow flow : plotline.flowStore.flowsById.values()) {
            if (flow.triggerEvents != null && flow.triggerEvents.contains(eventName)) triggered.add(flow);
        }
        Set<String> studyIds = plotline.studyRegistry.studyIdsByTriggerEvent.get(eventName);
        if (studyIds != null) {
            for (String studyId : studyIds) triggered.add(plotline.studyRegistry.studiesById.get(studyId));
        }
        // With nothing triggered, no eligibility check or backend request is made.
        if (triggered.isEmpty()) return;
        // Only the eligible campaigns are sent to fetchTriggeredFlows; the ineligible list is not
        // used.
        Campaign.checkEligibility(triggered, (eligible, ineligible) -> {
            if (!eligible.isEmpty())
                ApiRequests.fetchTriggeredFlows(eligible, eventName, props, plotline::showTriggered);
        });
    }

    /**
     * Handles the answer for triggered campaigns; an answer without "data" shows nothing.
     */
    private void showTriggered(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) return;
        JSONArray flows = data.optJSONArray("flows");
        // Flows are added to the store first and then looked up by id, so the step runs on the
        // store's JourneyFlow object.
        flowStore.addFlows(flows);
        for (int i = 0; flows != null && i < flows.length(); i++) {
            JourneyFlow flow = flowStore.flowsById.get(flows.optJSONObject(i).optString("id"));
            if (flow != null && flow.steps != null && !flow.steps.isEmpty()) {
                // Each flow with at least one step has its first step posted; flows without steps
                // are skipped.
                new Handler(Looper.getMainLooper()).post(() -> runFlow(flow, flow.steps.get(0)));
            }
        }
        JSONArray studies = data.optJSONArray("studies");
        for (int i = 0; studies != null && i < studies.length(); i++) {
            JSONObject study = studies.optJSONObject(i);
            // getResumedActivity is read when the posted runnable runs, not when the answer
            // arrives.
            new Handler(Looper.getMainLooper()).post(() -> SurveySession.getInstance().start(
                    getResumedActivity(), study.optString("studyId"), study.optJSONArray("questions")));
        }
    }

    /**
     * Shows a step of a flow, tracking its show and completion, and following a SKIP to the
     * step it names.
     */
    private void runFlow(JourneyFlow flow, FlowStep step) {
        // With no resumed activity, as between a pause and the next resume, the step is dropped
        // without retry.
        Activity activity = getResumedActivity();
        if (activity == null) return;
        FlowManager.runFlowStep(activity, step, new FlowManager.StepListener() {
            @Override
            public void onStepShown(String stepId) {
                // The current flow and journey ids are recorded only once the step is actually
                // shown.
                flowStore.flowId = flow.id;
                flowStore.journeyId = flow.journeyId;
                flow.hasBeenShown = true;
                ApiRequests.trackFlowAction(flow.id, stepId, flow.journeyId, "show", "", false, null);
            }

            @Override
            public void onStepComplete(String stepId) {
                ApiRequests.trackFlowAction(flow.id, stepId, flow.journeyId, "complete", "", true, null);
            }

            @Override
            public void onStepSkip(String stepId, String target) {
                // Posted, so the action that skips has ended and released the shown flag first.
                for (FlowStep next : flow.steps) {
                    // Every step whose stepId equals the target is posted; when none matches, the
                    // flow ends here.
                    if (target.equals(next.stepId))
                        new Handler(Looper.getMainLooper()).post(() -> runFlow(flow, next));
                }
            }
        });
    }

    /**
     * Stores each attribute for eligibility checks and sends them all to the backend.
     */
    public static void identify(JSONObject attributes) {
        Plotline plotline = getInstance();
        // Before init, or with null attributes, nothing is stored or sent.
        if (plotline.db == null || attributes == null) return;
        JSONArray sent = new JSONArray();
        try {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String name = keys.next();
                // A JSONException ends the loop, but the attributes stored before it are still
                // sent below.
                String value = attributes.getString(name);
                plotline.db.attributeDao().insert(new AttributeEntry(name, value));
                sent.put(new JSONObject().put("name", name).put("value", value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even when the loop stopped early or the object was empty.
        ApiRequests.updateUserAttributes(sent);
    }

    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener listener) {
        getInstance().plotlineRedirectUrlListener = listener;
    }

    public static void setPlotlineRedirectListener(PlotlineRedirectListener listener) {
        getInstance().plotlineRedirectListener = listener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return plotlineRedirectUrlListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return plotlineRedirectListener;
    }

    public Context getContext() {
        return context;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getsLocale() {
        // The default locale's string form, for example "en_US".
        return Locale.getDefault().toString();
    }

    public DefaultAttributes getDefaultAttributes() {
        return defaultAttributes;
    }

    public String getIsTestUserHeader() {
        // Sent as the string "true" or "false".
        return String.valueOf(isTestUser);
    }

    public String getTestUserToken() {
        return testUserToken;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    public UserDatabase getDb() {
        return db;
    }

    public DecisionTask getDecisionTask() {
        return decisionTask;
    }

    public PlotlineActivityCallback getActivityCallback() {
        return activityCallback;
    }

    /**
     * The app's UI toolkit; only native Android views are supported here.
     */
    public String getFramework() {
        return "NATIVE";
    }

    public Activity getResumedActivity() {
        // Null when no activity is resumed.
        return activityCallback.getResumedActivity();
    }

    public String getCurrentPage() {
        return activityCallback.getCurrentPage();
    }

    public void setCurrentPageListener(PlotlineActivityCallback.CurrentPageListener listener) {
        activityCallback.setCurrentPageListener(listener);
    }

    public boolean getStudyShown() {
        return studyShown;
    }

    public void setStudyShown(boolean studyShown) {
        this.studyShown = studyShown;
    }

    public boolean getIsTestUser() {
        return isTestUser;
    }

    public void setIsTestUser(boolean isTestUser) {
        this.isTestUser = isTestUser;
    }

    public JSONObject getPageCaptureUsers() {
        return pageCaptureUsers;
    }

    /**
     * On by default: an element that another fragment covers is not found.
     */
    public boolean getShouldDetectOverlappingFragments() {
        return true;
    }

    /**
     * Videos up to this many seconds long send no watch analytics.
     */
    public int getMinVideoAnalyticsDuration() {
        return 0;
    }
}
