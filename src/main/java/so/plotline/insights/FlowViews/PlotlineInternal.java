package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Helpers.TextHelpers;
import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Tasks.ScreenshotCaptureTask;

/**
 * Reads the screen for page capture and flow placement: a screenshot of the activity and the
 * positions of its elements, in the activity window's pixel coordinates.
 */
public class PlotlineInternal {
    public static PlotlineInternal instance;
    public final ScreenshotHandler screenshotHandler = new ScreenshotHandler();
    public final ElementHandler elementHandler = new ElementHandler();

    public static PlotlineInternal getInstance() {
        if (instance == null)
            instance = new PlotlineInternal();
        return instance;
    }

    public ScreenshotHandler getScreenshotHandler() {
        return screenshotHandler;
    }

    public ElementHandler getElementHandler() {
        return elementHandler;
    }

    public interface ScreenshotListener {
        void onScreenshot(Bitmap bitmap);
    }

    public static class ScreenshotHandler {
        /**
         * Draws the activity's window, and a showing dialog fragment over it, into a bitmap on the
         * main thread. The listener gets null when the window has no size yet.
         */
        public void onScreenshot(final Activity activity, final ScreenshotListener listener) {
            // Views are measured and drawn on the main thread, so the capture and the listener
            // call both happen there, whatever thread calls this.
            activity.runOnUiThread(() -> {
                View root = activity.getWindow().getDecorView();
                // A window not yet laid out has zero size, and Bitmap.createBitmap rejects a zero
                // width or height.
                if (root.getWidth() == 0 || root.getHeight() == 0) {
                    listener.onScreenshot(null);
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                root.draw(canvas);
                DialogFragment dialogFragment = getCurrentDialogFragment();
                Dialog dialog = dialogFragment != null ? dialogFragment.getDialog() : null;
                // A dialog's window is not part of the activity's decor view, so it is drawn
                // separately, shifted by the gap between the two windows. For example, a dialog at
                // screen y 300 over an activity at y 75 is drawn 225 px down.
                if (dialog != null && dialog.getWindow() != null) {
                    View dialogRoot = dialog.getWindow().getDecorView();
                    int[] at = new int[2], origin = new int[2];
                    dialogRoot.getLocationOnScreen(at);
                    root.getLocationOnScreen(origin);
                    canvas.translate(at[0] - origin[0], at[1] - origin[1]);
                    dialogRoot.draw(canvas);
                }
                listener.onScreenshot(bitmap);
            });
        }
    }

    public static class ElementHandler {
        public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
            ScreenshotCaptureTask.collectPositions(activity, listener);
        }

        /**
         * Reports where the element is, or null when it is not on screen. An element not found in
         * the views is looked for on the web page of the bridge, when that page is showing.
         */
        public void getViewPosition(Activity activity, String fragmentId, String elementId, final PlotlineViewPositionCompleteListener listener) {
            View view = FlowManager.findElementView(activity, fragmentId, elementId);
            if (view != null) {
                int[] at = new int[2], origin = new int[2];
                view.getLocationOnScreen(at);
                activity.getWindow().getDecorView().getLocationOnScreen(origin);
                // Subtracting the window's screen origin gives window pixels: a view at screen
                // (40, 500) in a window starting at (0, 75) is at (40, 425).
                float x = at[0] - origin[0], y = at[1] - origin[1];
                listener.onViewReady(new ViewPosition(new RectF(x, y, x + view.getWidth(), y + view.getHeight())));
            } else if (WebElementBridge.isOnCurrentPage()) {
                WebElementBridge.requestViewPosition(fragmentId, elementId, new WebElementBridge.ElementResultListener() {
                    @Override
                    public void onAllElements(JSONArray array) {}
                    @Override
                    public void onViewsPresent(List<ElementSearchObject> elementSearchObjects) {}
                    @Override
                    public void onViewPosition(RectF position) {
                        // The page did not find the element.
                        if (position == null) {
                            listener.onViewReady(null);
                            return;
                        }
                        // The rect the page reports is shifted by the top-left of the web view's
                        // rect, so it is given relative to the same origin as a native element.
                        RectF web = DisplayUtils.getBitmapRect(WebElementBridge.getInstance().webView);
                        position.offset(web.left, web.top);
                        listener.onViewReady(new ViewPosition(position));
                    }
                });
            } else {
                // There is neither a native view nor a showing web page, so the listener gets
                // null.
                listener.onViewReady(null);
            }
        }
    }

    /**
     * The dialog fragment showing in the resumed activity, the last added when there are several.
     */
    public static DialogFragment getCurrentDialogFragment() {
        DialogFragment current = null;
        for (Fragment fragment : TextHelpers.getFragments()) {
            // Later matches overwrite earlier ones, so the last showing dialog in getFragments
            // order is returned.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing())
                current = (DialogFragment) fragment;
        }
        return current;
    }

    /**
     * How far below the activity window's top the current dialog fragment's window starts, so
     * that y values inside the dialog add up to activity window coordinates. 0 without a dialog.
     */
    public static int getFragmentOffset(Activity activity) {
        DialogFragment dialogFragment = getCurrentDialogFragment();
        if (dialogFragment == null || dialogFragment.getView() == null) return 0;
        View view = dialogFragment.getView();
        int[] inWindow = new int[2], onScreen = new int[2], origin = new int[2];
        view.getLocationInWindow(inWindow);
        view.getLocationOnScreen(onScreen);
        activity.getWindow().getDecorView().getLocationOnScreen(origin);
        // onScreen minus inWindow is the dialog window's screen origin, and subtracting the
        // activity's origin leaves the gap. For example, a dialog window at screen y 400 over an
        // activity window at y 75 gives 325.
        return onScreen[1] - inWindow[1] - origin[1];
    }
}
