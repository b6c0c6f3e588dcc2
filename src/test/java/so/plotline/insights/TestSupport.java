package so.plotline.insights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Network.RetrofitClient;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.stubs.StubBackend;

/** Starts the library as an app does, against a loopback server, with fresh singletons for each test. */
public class TestSupport {
    public static void reset() {
        DecisionTask.stop();
        Plotline.instance = null;
        FlowManager.instance = null;
        FlowManager.focusListener = null;
        RetrofitClient.defaultRetrofit = null;
        RetrofitClient.longTimeoutRetrofit = null;
        // Closed before the reference is dropped, so the next test opens its own database instead
        // of leaving this one open.
        if (UserDatabase.instance != null) UserDatabase.instance.close();
        UserDatabase.instance = null;
        // Dismissed so the last test's floating button does not stay shown into the next test.
        if (FloatingButtonDialog.instance != null) FloatingButtonDialog.instance.dismiss();
        FloatingButtonDialog.instance = null;
        // A bridge left enabled would make a later capture wait for its page's answer.
        WebElementBridge.instance = null;
        PlotlineInternal.instance = null;
    }

    /** Inits the library for the user and waits until the init answer is loaded. */
    public static void start(Activity activity, String endpoint, String userId) {
        reset();
        Plotline.getInstance().setEndpoint(endpoint);
        Plotline.init(activity, "test-api-key", userId);
        // The decision task is set once the init answer has been handled, so it marks that init is
        // loaded.
        idleUntil(() -> Plotline.getInstance().getDecisionTask() != null, 5000);
        // One more idle runs whatever handling that answer posted to the main thread before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds; fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // A wall-clock deadline, because idleFor moves only the looper's clock. Each pass idles 10
        // ms and sleeps 10 ms so the server and network threads can answer, which gives at most
        // about 250 passes in 5000 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the server has a request on the path; returns its body. */
    public static JSONObject awaitRequest(StubBackend backend, String path) {
        idleUntil(() -> !backend.requests(path).isEmpty(), 5000);
        // Only the oldest body is returned, even if more have arrived.
        return backend.requests(path).get(0);
    }

    /** Runs the main looper until the server has a flow action of the type and value; returns its body. */
    public static JSONObject awaitFlowAction(StubBackend backend, String actionType, String action) {
        // A one-slot array, since the lambda can capture only effectively final locals. Each pass
        // rescans every body and keeps the last match, so the newest matching action is returned.
        JSONObject[] found = new JSONObject[1];
        idleUntil(() -> {
            for (JSONObject body : backend.requests("/sdk/flow/save-action"))
                if (actionType.equals(body.optString("actionType")) && action.equals(body.optString("action"))) found[0] = body;
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    /** The first TextView under the view showing the text, or null. */
    public static TextView findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too. The search
        // is depth first, with children in index order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
