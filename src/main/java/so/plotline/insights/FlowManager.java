/*
 * Drives in-app flow steps. runFlowStep checks the shared study-shown flag and waits for the
 * step's delay and for screen readiness, then showFlowStep resolves the anchor element.
 * showFlowByType builds the dialog for the step's type and hands it to a ViewReadyListener as a
 * FlowViewController. The single FlowManager instance holds the current step, the pending task and
 * the shown controller, which the step's action listener reads to drop stale actions and dismiss
 * the view. For test users the class also shows a floating button that captures screenshots with
 * element positions.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.fragment.NavHostFragment;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.BottomSheetViews.FlowBottomSheetDialog;
import so.plotline.insights.FlowViews.FloaterFlowDialog;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageFlowDialog;
import so.plotline.insights.FlowViews.ModalView.ModalFlowDialog;
import so.plotline.insights.FlowViews.PipVideoDialog;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.SurveySession;
import so.plotline.insights.Helpers.FlowDelayHelper;
import so.plotline.insights.Helpers.TextHelpers;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.ScreenshotCaptureTask;
import so.plotline.insights.Tasks.TaskExecutor;

public class FlowManager {
    /**
     * Controller for the step view now on screen. StudyRunnable reads it to show the view, and the
     * step's action listener dismisses it when an action is dismissible.
     */
    public FlowViewController flowView = null;
    /**
     * Pending delayed work for the current step. Any action on the current step cancels it, with
     * interruption, before the effect runs.
     */
    public DelayedTask currentTask = null;
    /**
     * Set by showFlowStep before any position lookup or dialog creation.
     */
    public FlowStep currentStep = null;
    /**
     * Cleared to null at the start of every runFlowStep.
     */
    public RectF highlightRect = null;
    public float startX = 0;
    public float startY = 0;
    public static FlowManager instance;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards. All
     * static helpers read step state through it.
     */
    static public FlowManager getInstance() {
        if (instance == null)
            instance = new FlowManager();
        return instance;
    }

    /**
     * Returns an empty string rather than null when there is no current step or the step has no
     * id, so callers can call equals on the result directly.
     */
    public static String getCurrentStepId() {
        if (getInstance().currentStep != null && getInstance().currentStep.stepId != null) {
            return getInstance().currentStep.stepId;
        }
        return "";
    }

    /**
     * Removes one leading "a:" and keeps the rest. For example, "a:Home" becomes "Home", "Home"
     * stays "Home", and null becomes an empty string. Used for the screen name shown on the test
     * button.
     */
    public static String stripPrefix(String p) {
        if (p == null)
            return "";
        if (p.startsWith("a:")) {
            p = p.substring(2);
        }
        return p;
    }

    /**
     * Marks the user as a test user only when pageCaptureUsers maps the given id to true, and then
     * attaches the test tools to the resumed activity.
     */
    public static void enableForUser(String cuid){
        try {
            JSONObject pageCaptureUsers = Plotline.getInstance().getPageCaptureUsers();
            // The cast needs the stored value to be a Boolean. Any other type throws, the catch
            // below logs it, and the user stays unmarked.
            if(pageCaptureUsers != null && pageCaptureUsers.has(cuid) && (boolean) pageCaptureUsers.get(cuid)){
                Plotline.getInstance().setIsTestUser(true);
                attachFocusListener(Plotline.getInstance().getResumedActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows the floating capture button for test users
    public static void showTestFloatingButton(Activity activity) {
        try {
            // Checked before show, so the saved position is restored only for a button that
            // existed before this call. A first-time button is centred instead.
            boolean hasFloatingButtonDialogInstance = FloatingButtonDialog.hasInstance();
            FloatingButtonDialog dialog = FloatingButtonDialog.show(activity);
            // Shown explicitly when the returned dialog is not on screen, for example after a
            // capture click dismissed it.
            if (!dialog.isShowing())
                dialog.show();
            if(hasFloatingButtonDialogInstance) {
                dialog.restorePosition();
            } else {
                dialog.centerDialog();
            }
            // Capturing dismisses the button first so it does not appear in the screenshot.
            // ScreenshotCaptureTask is given a callback that shows the button again once the capture work
            // finishes.
            dialog.captureButton.setOnClickListener(view -> {
                if (dialog.isShowing())
                    dialog.dismiss();
                // The chain runs screenshot bitmap, then the positions of all elements, then
                // ScreenshotCaptureTask with both. The second DelayedTask argument is the same
                // delay argument that runFlowStep fills from a step's delaySeconds; here it is 1.
                TaskExecutor.executeTask(new DelayedTask(() ->
                        PlotlineInternal.getInstance().getScreenshotHandler().onScreenshot(
                                activity,
                                bitmap -> PlotlineInternal.getInstance().getElementHandler().getAllElements(activity, new PlotlineScreenshotPositionsCompleteListener() {
                                    @Override
                                    public void onPositionsReady(JSONArray viewPositions) {
                                        new ScreenshotCaptureTask(activity, () -> dialog.show(), bitmap, viewPositions).execute();
                                    }
                                })), 1));
            });
            TextView screenNameText = dialog.findViewById(R.id.plotlinefloatingbutton_screen_name);
            screenNameText.setText(stripPrefix(Plotline.getInstance().getCurrentPage()));
            // Registers a page listener so the label follows later page changes, each stripped of
            // its "a:" prefix in the same way.
            Plotline.getInstance().setCurrentPageListener((page) -> screenNameText.setText(stripPrefix(page)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the user is a test user. It then resets the survey session and shows the
     * button at once only while focusListener is still null.
     */
    public static void attachFocusListener(Activity activity) {
        if(Plotline.getInstance().getIsTestUser()) {
            SurveySession.getInstance().reset();
            if(focusListener==null)
                showTestFloatingButton(activity);
            // On API 18 and later, every call adds a new listener to the content view. Each focus
            // change, whether gained or lost, re-shows the floating button while the user is still
            // a test user. Below API 18 focusListener stays null, so every call shows the button
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        if (Plotline.getInstance().getIsTestUser())
                            attachTestTools(activity);
                    }
                };
                activity.findViewById(android.R.id.content).getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
            }
        }
    }

    /**
     * Null until the first attach on API 18 or later. attachFocusListener uses its null state to
     * decide whether to show the button directly.
     */
    public static ViewTreeObserver.OnWindowFocusChangeListener focusListener = null;

    public static void attachTestTools(Activity activity) {
        showTestFloatingButton(activity);
    }

    public interface StringCallback {
        void onValue(String id);
    }

    /**
     * Precondition: fragmentId is not null, because equals is called on it. Returns null when the
     * activity is null or the element is not found.
     */
    public static View findElementView(Activity activity, String fragmentId, String elementId) {
        DebugHelper.log("Finding Element Id: " + elementId + "with FragmentId: " + fragmentId + "in function getElementInActivity");
        if (activity == null) return null;
        View el = null;
        boolean isModal = false;

        // An empty fragmentId, or any framework other than NATIVE, searches the whole content view
        // instead of a single fragment.
        if (fragmentId.equals("") || !Plotline.getInstance().getFramework().equals("NATIVE")) {
            el = TextHelpers.findElementView(activity, activity.findViewById(android.R.id.content), elementId);
            if (el == null)
                return null;
        } else {
            // we're looking inside a specific fragment id
            try {
                // Every matching fragment is searched, and a later match overwrites an earlier
                // result, even with null when that fragment lacks the element.
                for (Fragment fragment : TextHelpers.getFragments()) {
                    // For Navigation, get the primary fragment
                    if (fragment instanceof NavHostFragment
                            && !fragmentId.equals("NavHostFragment")) {
                        Fragment primaryFragment = ((NavHostFragment) fragment).getChildFragmentManager()
                                .getPrimaryNavigationFragment();
                        fragment = primaryFragment;
                    }
                    // Matching uses the simple class name, so same-named fragment classes in
                    // different packages both match.
                    if (fragment != null && fragment.getClass().getSimpleName().equals(fragmentId)
                            && fragment.isVisible() && fragment.getView() != null) {
                        el = TextHelpers.findElementView(activity, fragment.getView(), elementId);
                    }
                }
                // Falls back to the current dialog fragment only when no fragment yielded the
                // element. A hit there is flagged modal, which skips the overlap check below.
                if (el == null) {
                    DialogFragment dialog = PlotlineInternal.getCurrentDialogFragment();
                    if (dialog != null && dialog.getClass().getSimpleName().equals(fragmentId)) {
                        el = TextHelpers.findElementView(activity, dialog.getView(), elementId);
                        isModal = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A view found outside a dialog fragment is dropped if another fragment overlaps it
        if (el == null || isModal)
            return el;
        else if (!Plotline.getInstance().getShouldDetectOverlappingFragments()
                || !TextHelpers.isOverlapping(el, fragmentId, TextHelpers.getOverlappingFragments()))
            return el;
        else
            return null;
    }

    /**
     * Builds the step's action listener and records the step as current. It then resolves the
     * anchor element if needed and hands viewReadyListener the audio player plus a controller, or
     * null when nothing can be shown.
     */
    public static void showFlowStep(
            Activity activity,
            FlowStep flowStep,
            StepListener stepListener,
            FlowManager.ViewReadyListener viewReadyListener) {
        final FlowAudioPlayer player = new FlowAudioPlayer(activity, flowStep);
        FlowActionListener actionListener = new FlowActionListener() {
            @Override
            public void onAction(String stepId, String action, String effect, String target, String platform, boolean isDismissible, boolean isDismissed) {
                // Actions from a view whose step is no longer current are ignored, so a late click
                // on an old dialog cannot trigger effects.
                if (!stepId.equals(FlowManager.getCurrentStepId())) return;

                if (FlowManager.getInstance().currentTask != null) {
                    FlowManager.getInstance().currentTask.cancel(true);
                }
                // Non-dismissible actions leave the view up. Dismiss failures are logged, so the
                // effect still runs.
                if (FlowManager.getInstance().flowView != null && isDismissible) {
                    try {
                        FlowManager.getInstance().flowView.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Audio stops only when it is playing and the view is closing, either dismissed by
                // the user or dismissed by this action.
                if ((isDismissed || isDismissible) && player.isPlaying) {
                    player.stop();
                }

                String flowId = Plotline.getInstance().getFlowStore().flowId;
                String journeyId = Plotline.getInstance().getFlowStore().journeyId;
                String trackingAction = action;
                // the clicked effect is tracked, not the one taken from the dismiss action
                String trackingEffect = effect;
                String rewardTarget = null;

                // A dismissal with no effect of its own runs the layout's onAction effect, target
                // and platform instead. Because trackingEffect stays null, such a dismissal sends
                // no tracking call below.
                if (effect == null && isDismissed) {
                    effect = flowStep.layout.onAction.effect;
                    target = flowStep.layout.onAction.target;
                    platform = flowStep.layout.onAction.platform;
                }
                if (effect != null) {
                    // Effects not listed here do nothing, but they still clear the study-shown
                    // flag and are tracked below.
                    switch (effect) {
                        case "REDIRECTANDEND":
                            // Completes the step and then, with no break, also runs the REDIRECT
                            // handling.
                            if (stepListener != null) stepListener.onStepComplete(flowStep.stepId);
                            // falls through to REDIRECT
                        case "REDIRECT":
                            // A null platform is not ANDROID, so nothing is opened.
                            if (target != null && "ANDROID".equals(platform)) {
                                try {
                                    // A registered redirect-URL listener receives the target
                                    // instead of the app opening an ACTION_VIEW intent. Failures
                                    // such as no activity for the URI are logged.
                                    if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                        Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(target);
                                    } else {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                        browserIntent.setData(Uri.parse(target));
                                        activity.startActivity(browserIntent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "REDIRECT_TO_SETTINGS":
                            // The target must be non-null, although only the activity is passed
                            // on.
                            if (target != null) {
                                try {
                                    PlotlinePush.redirectToSettings(activity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "CALLBACKANDEND":
                            // Like REDIRECTANDEND, this completes the step and then falls through
                            // into CALLBACK.
                            if (stepListener != null) stepListener.onStepComplete(flowStep.stepId);
                        case "CALLBACK":
                            if (target != null && "ANDROID".equals(platform)) {
                                try {
                                    // The target is a JSON object whose values are read with
                                    // getString into a string map. For example,
                                    // {"screen":"cart","id":5} becomes screen=cart and id=5.
                                    // Nothing is sent when no redirect listener is registered.
                                    JSONObject targetJson = new JSONObject(target);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> data = new HashMap<>();
                                        for (Iterator<String> iter = targetJson.keys(); iter.hasNext(); ) {
                                            String key = iter.next();
                                            data.put(key, targetJson.getString(key));
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(data);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "COPY_TEXT":
                            if (target != null) {
                                try {
                                    // Needs both the copyText and copyToast keys. The clip is set
                                    // before the toast, so a missing copyToast still copies the
                                    // text but shows no toast.
                                    JSONObject targetJson = new JSONObject(target);
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Plotline", targetJson.getString("copyText"));
                                    clipboard.setPrimaryClip(clip);

                                    Toast.makeText(activity, targetJson.getString("copyToast"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "IDENTIFY_USER":
                            if (target != null)
                                try {
                                    // The whole target object is passed to Plotline.identify as
                                    // the user data.
                                    final JSONObject userData = new JSONObject(target);
                                    Plotline.identify(userData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            break;
                        case "REWARD":
                            // The reward is not applied here. Its target is only carried into the
                            // tracking call, and REWARD is the one effect that leaves the
                            // study-shown flag set.
                            if (target != null && "ANDROID".equals(platform)) {
                                rewardTarget = target;
                            }
                            break;
                        case "TRACK_EVENT":
                            if (target != null) {
                                try {
                                    final JSONObject targetJson = new JSONObject(target);
                                    // eventName is required. properties defaults to an empty
                                    // object when absent.
                                    final String eventName = targetJson.getString("eventName");
                                    JSONObject properties = new JSONObject();
                                    if (targetJson.has("properties")) {
                                        properties = targetJson.getJSONObject("properties");
                                    }
                                    Plotline.track(eventName, properties);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "END":
                            if (stepListener != null) stepListener.onStepComplete(flowStep.stepId);
                            break;
                        case "SKIP":
                            // A skip needs a non-empty target, which is passed to onStepSkip.
                            if (target != null && !target.equals(""))
                                if (stepListener != null) stepListener.onStepSkip(flowStep.stepId, target);
                            break;
                        case "REQUEST_PUSH_PERMISSION":
                            // As with the settings redirect, the target only gates the request.
                            if (target != null) {
                                try {
                                    PlotlinePush.requestPushPermission(activity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
                // Clears the flag that runFlowStep sets, which lets the next step run. This check
                // uses the effect after the dismiss fallback.
                if (effect == null || !effect.equals("REWARD"))
                    Plotline.getInstance().setStudyShown(false);

                // The end flag is true only for END, REDIRECTANDEND and CALLBACKANDEND, taken from
                // the clicked effect.
                if (trackingEffect != null)
                    ApiRequests.trackFlowAction(flowId, flowStep.stepId, journeyId, "click", trackingAction,
                            trackingEffect.equals("END") || trackingEffect.equals("REDIRECTANDEND")
                                    || trackingEffect.equals("CALLBACKANDEND"),
                            rewardTarget);
            }
        };

        // Set before any lookup or dialog creation, so getCurrentStepId already matches when the
        // view's first actions arrive.
        FlowManager.getInstance().currentStep = flowStep;

        // Positioned step types go to FlowPositionListener. Other types need the anchor element
        // only when elementId is set.
        if (FlowStep.POSITION_TYPES.contains(flowStep.type)) {
            PlotlineInternal.getInstance().getElementHandler().getViewPosition(
                    activity,
                    flowStep.fragmentId,
                    flowStep.elementId,
                    new FlowPositionListener(viewReadyListener, player, flowStep, activity, stepListener, actionListener));
        } else {
            if (flowStep.elementId.isEmpty()) {
                showFlowByType(flowStep, activity, actionListener, viewReadyListener, player);
            } else {
                PlotlineInternal.getInstance().getElementHandler().getViewPosition(
                        activity,
                        flowStep.fragmentId,
                        flowStep.elementId,
                        new PlotlineViewPositionCompleteListener() {
                            @Override
                            public void onViewReady(ViewPosition elementPosition) {
                                // A missing element reports null with the player, leaving the step
                                // neither completed nor skipped.
                                if (elementPosition == null) {
                                    viewReadyListener.onViewReady(null, player);
                                    return;
                                }

                                // hlRect is computed exactly like elRect, with the same layout
                                // offsets.
                                RectF elRect = elementPosition.getRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
                                RectF hlRect = elementPosition.getRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
                                // An anchor outside the screen, allowing viewMargin, completes the
                                // step before reporting null, so the flow moves on instead of
                                // stalling.
                                if (!DisplayUtils.isVisibleOnScreen(activity, elRect, flowStep.viewMargin)) {
                                    if (stepListener != null)
                                        stepListener.onStepComplete(flowStep.stepId);
                                    viewReadyListener.onViewReady(null, player);
                                    return;
                                }
                                if (hlRect == null || elRect == null) {
                                    viewReadyListener.onViewReady(null, player);
                                    return;
                                }
                                showFlowByType(flowStep, activity, actionListener, viewReadyListener, player);
                            }
                        });
            }
        }
    }

    /**
     * Creates the dialog for the step type and reports it to viewReadyListener wrapped in a
     * FlowViewController; showView is left to that listener. A failed creation reports null for
     * both controller and player. An unrecognized type matches no case, so the listener is never
     * called.
     */
    public static void showFlowByType(
            FlowStep flowStep,
            Activity activity,
            FlowActionListener actionListener,
            FlowManager.ViewReadyListener viewReadyListener,
            FlowAudioPlayer player
    ) {
        switch (flowStep.type) {
            case "MODAL":
                ModalFlowDialog modalDialog = ModalFlowDialog.create(activity, flowStep, actionListener);
                if (modalDialog == null) {
                    viewReadyListener.onViewReady(null, null);
                    return;
                }
                // Only the modal controller catches exceptions from show. The other types let them
                // reach whoever calls showView, where StudyRunnable resets state.
                viewReadyListener.onViewReady(new FlowViewController() {
                    @Override
                    public void showView() {
                        try {
                            modalDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void dismiss() {
                        try {
                            modalDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return (modalDialog != null && modalDialog.isShowing());
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean isDismissible, boolean isDismissed) {
                        if (actionListener != null)
                            actionListener.onAction(stepId, action, effect, target, platform, isDismissible, isDismissed);
                    }
                }, player);
                break;
            // Both full-page types build the same dialog class.
            case "FULLPAGECONTENT":
            case "FULLPAGEMODAL":
                FullPageFlowDialog fullPageDialog = FullPageFlowDialog.create(activity, flowStep, actionListener);
                if (fullPageDialog == null) {
                    viewReadyListener.onViewReady(null, null);
                    return;
                }
                viewReadyListener.onViewReady(new FlowViewController() {
                    @Override
                    public void showView() {
                        fullPageDialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            fullPageDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return (fullPageDialog != null && fullPageDialog.isShowing());
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean isDismissible, boolean isDismissed) {
                        if (actionListener != null)
                            actionListener.onAction(stepId, action, effect, target, platform, isDismissible, isDismissed);
                    }
                }, player);
                break;
            case "FLOATER":
                FloaterFlowDialog floaterDialog = FloaterFlowDialog.create(activity, flowStep, actionListener);
                if (floaterDialog == null) {
                    viewReadyListener.onViewReady(null, null);
                    return;
                }
                viewReadyListener.onViewReady(new FlowViewController() {
                    @Override
                    public void showView() {
                        floaterDialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            floaterDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return floaterDialog.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean isDismissible, boolean isDismissed) {
                        if (actionListener != null)
                            actionListener.onAction(stepId, action, effect, target, platform, isDismissible, isDismissed);
                    }
                }, player);
                break;
            case "PIPVIDEO":
                PipVideoDialog pipDialog = PipVideoDialog.create(activity, actionListener, flowStep);
                if (pipDialog == null) {
                    viewReadyListener.onViewReady(null, null);
                    return;
                }
                viewReadyListener.onViewReady(new FlowViewController() {
                    @Override
                    public void showView() {
                        pipDialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            pipDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return (pipDialog != null && pipDialog.isShowing());
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean isDismissible, boolean isDismissed) {
                        if (actionListener != null)
                            actionListener.onAction(stepId, action, effect, target, platform, isDismissible, isDismissed);
                    }
                }, player);
                break;
            case "BOTTOMSHEET":
                FlowBottomSheetDialog bottomSheet = FlowBottomSheetDialog.create(activity, flowStep, actionListener);
                if (bottomSheet == null) {
                    viewReadyListener.onViewReady(null, null);
                    return;
                }
                viewReadyListener.onViewReady(new FlowViewController() {
                    @Override
                    public void showView() {
                        bottomSheet.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            bottomSheet.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return (bottomSheet != null && bottomSheet.isShowing());
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, boolean isDismissible, boolean isDismissed) {
                        if (actionListener != null)
                            actionListener.onAction(stepId, action, effect, target, platform, isDismissible, isDismissed);
                    }
                }, player);
                break;
        }
    }

    /**
     * Only one step runs at a time. While the study-shown flag is set this returns at once. The
     * flag is cleared by the action listener, or by StudyRunnable when showing fails.
     */
    public static void runFlowStep(Activity activity, FlowStep flowStep, StepListener stepListener) {
        if (Plotline.getInstance().getStudyShown())
            return;
        Plotline.getInstance().setStudyShown(true);
        // Drops any highlight left from an earlier step before the delay starts.
        FlowManager.getInstance().highlightRect = null;

        // Waits delaySeconds, then waits for FlowDelayHelper to report the screen ready, before
        // choosing the activity to show on.
        TaskExecutor.executeTask(new DelayedTask(() -> FlowDelayHelper.runWhenReady(activity, flowStep, () -> {
            // Under the NATIVE framework, a FragmentActivity that is not resumed is swapped for
            // the resumed activity, so the dialog attaches to the visible screen. Other activities
            // are used as given.
            Activity showActivity = activity;

            if (showActivity instanceof FragmentActivity &&
                    !((FragmentActivity) showActivity).getLifecycle().getCurrentState().equals(Lifecycle.State.RESUMED)) {
                // Activity is not in resumed state
                if (Plotline.getInstance().getFramework().equals("NATIVE") && Plotline.getInstance().getResumedActivity() != null) {
                    // use the resumed activity instead
                    showActivity = Plotline.getInstance().getResumedActivity();
                }
            }
            // StudyReadyListener receives the controller and the player for the step.
            FlowManager.showFlowStep(
                    showActivity,
                    flowStep,
                    stepListener,
                    new StudyReadyListener(
                            stepListener, flowStep));
        }), flowStep.delaySeconds));
    }

    /**
     * In showFlowStep's handler, isDismissible makes it dismiss the current view, and isDismissed
     * makes a null effect fall back to the layout's onAction.
     */
    public interface FlowActionListener {
        void onAction(
                String stepId,
                String action,
                String effect,
                String target,
                String platform, boolean isDismissible, boolean isDismissed);
    }

    /**
     * Wraps one created dialog. The implementations in showFlowByType forward onAction to the
     * step's action listener.
     */
    public interface FlowViewController {
        void showView();

        void dismiss();

        boolean isShowing();

        void onAction(
                String stepId,
                String action,
                String effect,
                String target,
                String platform, boolean isDismissible, boolean isDismissed);
    }

    /**
     * A null controller means the step cannot be shown. The player is also null when dialog
     * creation failed.
     */
    public interface ViewReadyListener {
        void onViewReady(FlowManager.FlowViewController controller, FlowAudioPlayer player);
    }

    /**
     * onStepComplete comes from END-type effects or an off-screen anchor. onStepSkip comes from
     * SKIP with its target. onStepShown comes from StudyRunnable after the view is shown.
     */
    public interface StepListener {
        void onStepShown(String stepId);

        void onStepComplete(String stepId);

        void onStepSkip(String stepId, String target);
    }
}
