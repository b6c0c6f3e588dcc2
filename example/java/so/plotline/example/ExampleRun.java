/*
 * Drives the example activity from start to end against a local backend loaded from
 * stubs/campaigns.json, idling the main looper between steps. The backend URL reaches the activity
 * through a system property that must be set before the activity is built. Once the decision task
 * exists, a button click should bring up a flow step, which is drawn to a PNG before its "Shop
 * now" button is tapped. The run fails when no click action reaches the backend within about five
 * seconds.
 */
package so.plotline.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Plotline;
import so.plotline.insights.TestSupport;
import so.plotline.stubs.StubBackend;

/**
 * Runs the example app under Robolectric (its host here) against the stand-in backend in stubs/:
 * init, identify, a tracked event, the flow step it triggers, a tap on that step. Prints what the
 * library did and saves target/example-step.png. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        StubBackend backend = StubBackend.start(StubBackend.load(Paths.get("stubs", "campaigns.json")));
        backend.verbose = true;
        // This must come before buildActivity, because onCreate reads the property once to set the
        // endpoint.
        System.setProperty(ExampleActivity.ENDPOINT_SETTING, backend.url());
        System.out.println("[example] stand-in backend at " + backend.url());
        // The reset comes before the activity is built, since onCreate calls init.
        TestSupport.reset();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // A decision task is taken as the sign that init has loaded; the wait gives up after 10000
        // ms.
        TestSupport.idleUntil(() -> Plotline.getInstance().getDecisionTask() != null, 10000);
        System.out.println("[example] init loaded: " + Plotline.getInstance().getFlowStore().flowsById.keySet());

        activity.buyButton.performClick();
        TestSupport.idleUntil(() -> FlowManager.getInstance().flowView != null
                && FlowManager.getInstance().flowView.isShowing(), 10000);
        System.out.println("[example] step shown: " + FlowManager.getCurrentStepId()
                + " of flow " + Plotline.getInstance().getFlowStore().flowId);

        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // Math.max keeps each side at least 1 px, because createBitmap rejects a zero width or
        // height when the decor view has no size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/example-step.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[example] saved target/example-step.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

        TextView button = TestSupport.findText(root, "Shop now");
        System.out.println("[example] tapping \"" + button.getText() + "\"");
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject click = null;
        // Polls for up to 5000 ms, idling the main looper on each pass, until a save-action
        // request with actionType "click" appears. When several match, the last one is kept.
        long end = System.currentTimeMillis() + 5000;
        while (click == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject action : backend.requests("/sdk/flow/save-action")) {
                if ("click".equals(action.optString("actionType"))) click = action;
            }
        }
        System.out.println("[example] redirect handed to the app: " + activity.redirectText.getText());
        System.out.println("[example] click tracked: " + click);
        System.out.println("[example] requests the stand-in received: init " + backend.requests("/sdk/init").size()
                + ", attributes " + backend.requests("/sdk/attribute/register").size()
                + ", events " + backend.requests("/sdk/event/track").size()
                + ", triggers " + backend.requests("/sdk/campaign/trigger").size()
                + ", flow actions " + backend.requests("/sdk/flow/save-action").size());
        // The backend is stopped before the check, so it also shuts down when the check fails.
        backend.stop();
        if (click == null) throw new AssertionError("the tap on the step reached no backend");
    }
}
