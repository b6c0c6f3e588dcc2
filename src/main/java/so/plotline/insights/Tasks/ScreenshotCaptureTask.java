/*
 * Crops a captured screenshot to the screen size, writes it as a PNG in the app's files directory,
 * uploads it, and registers the page with the returned file key, screen size, element list and
 * orientation. The background step returns a status string, and onPostExecute then calls the
 * listener and shows that string as a toast. collectPositions walks the view tree under the
 * content root, or under the current dialog fragment's view. It builds one JSON record per
 * identified, visible, non-zero-sized view and may append web elements converted to pixels. It
 * then passes the array to its listener, either directly or from the web bridge callback.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.TextHelpers;
import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Network.ResultCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

public class ScreenshotCaptureTask extends AsyncTask<Void, Void, String> {

    /**
     * onComplete is called in onPostExecute whatever the result string is, so it fires after
     * failures as well as successes.
     */
    public interface ScreenshotCompleteListener {
        void onComplete();
    }

    public Activity activity;
    public Bitmap screenshot;
    public JSONArray elements;
    public ScreenshotCompleteListener listener;

    public String currentPage;
    public int screenHeight, screenWidth;
    /**
     * The file name is fixed, so each run overwrites the previous screenshot in the same place.
     */
    public String filePath;
    /**
     * Only ORIENTATION_LANDSCAPE switches this to LANDSCAPE; every other configuration value keeps
     * PORTRAIT.
     */
    public String orientation = "PORTRAIT";

    /**
     * Screen size, current page and orientation are read here on the creating thread, so they
     * reflect the state when the task is built, not when it runs.
     */
    public ScreenshotCaptureTask(Activity activity, ScreenshotCompleteListener listener, Bitmap screenshot, JSONArray elements) {
        this.activity = activity;
        this.listener = listener;
        this.elements = elements;
        this.filePath = activity.getFilesDir() + "/plotline_screenshot.png";
        screenHeight = DisplayUtils.getScreenHeight(activity);
        screenWidth = DisplayUtils.getScreenWidth(activity);
        currentPage = Plotline.getInstance().getCurrentPage();
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) orientation = "LANDSCAPE";

        this.screenshot = screenshot;
    }

    @Override
    public String doInBackground(Void... voids) {
        if (screenshot == null) return "Screenshot Capture Failed";

        // Cropping happens only when the bitmap is at least as large as the screen in both
        // dimensions; for example, 1080x2400 with a 1080x2340 screen keeps the top 2340 rows,
        // while a bitmap smaller in either dimension is saved as is.
        if (screenshot.getHeight() >= screenHeight && screenshot.getWidth() >= screenWidth) {
            screenshot = Bitmap.createBitmap(screenshot, 0, 0, screenWidth, screenHeight);
        }

        // Save bitmap to file
        File file = new File(filePath);

        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 85 has no effect on the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the upload entirely, and the string becomes the toast text.
            return "Screenshot Save Failed";
        }


        // Upload the image, then register the page with the returned file key
        ApiRequests.uploadPageImage(currentPage, filePath, new ResultCallback() {
            @Override
            public void onResult(@NonNull JSONObject object) {
                try {
                    // If the response lacks "key", getString throws and registerPage is not
                    // called.
                    String fileKey = object.getString("key");
                    ApiRequests.registerPage(fileKey, currentPage, screenHeight, screenWidth, elements, orientation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return  "Screenshot Capture Successful";
    }

    @Override
    public void onPostExecute(String resultString) {
        super.onPostExecute(resultString);
        // The listener runs before the toast, and the catch below keeps a toast failure from
        // surfacing.
        listener.onComplete();
        try {
            Toast.makeText(activity, resultString, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run where the view tree can be read, since it uses findViewById, getLocationInWindow
     * and accessibility info directly.
     */
    public static void collectPositions(@NonNull final Activity activity, final PlotlineScreenshotPositionsCompleteListener plotlineScreenshotPositionsCompleteListener) {
        String clientElementId;
        // Get the root view of the activity
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        int yOffset = 0;
        DialogFragment currentDialogFragment = PlotlineInternal.getCurrentDialogFragment();
        if (currentDialogFragment != null) {
            rootView = (ViewGroup) currentDialogFragment.getView();
            // This offset is added only to native element y values, not to web elements appended
            // later.
            yOffset = PlotlineInternal.getFragmentOffset(activity);
        }

        int[] location;

        // Initialize an array to store views and their positions
        JSONArray elements = new JSONArray();

        // The overlapping fragment list is fetched once, so every view in the traversal is checked
        // against the same list.
        List<Fragment> overlappingFragments = new ArrayList<>();
        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            // There can be overlapping fragments
            overlappingFragments.addAll(TextHelpers.getOverlappingFragments());
        }

        // Traverse the child views of the root view
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);
            // collectViews includes childView itself followed by all of its descendants.
            ArrayList<View> allChildren = collectViews(childView);

            for (int index = 0; index < allChildren.size(); index ++) {
                View view = allChildren.get(index);

                // Get the element id of the view
                clientElementId = TextHelpers.getClientElementId(view);

                if (clientElementId != null) {
                    location = new int[2];
                    view.getLocationInWindow(location);

                    JSONObject jsonElementObject = new JSONObject();
                    try {

                        // Don't include plotline-widget views from collecting array
                        if (clientElementId.contains("plotlinefloatingbutton")) continue;

                        String fragmentTag = "";
                        // The fragment tag is filled only for the NATIVE framework, and an open
                        // dialog fragment takes precedence over fragment lookup.
                        if (Plotline.getInstance().getFramework().equals("NATIVE") && currentDialogFragment != null) fragmentTag = currentDialogFragment.getClass().getSimpleName();
                        else if (Plotline.getInstance().getFramework().equals("NATIVE")) {
                            // For detecting views in fragments
                            try {
                                // Every fragment is checked without a break, so the tag of the
                                // last matching fragment wins; a NavHostFragment is replaced by
                                // its primary navigation fragment first.
                                for (final Fragment fr : TextHelpers.getFragments()) {
                                    Fragment curFr = fr;
                                    if (fr instanceof NavHostFragment)
                                        curFr = fr.getChildFragmentManager().getPrimaryNavigationFragment();

                                    if (curFr != null && curFr.isVisible() && curFr.getView() != null) {
                                        // The identity check tags the view only when the search in
                                        // this fragment returns this exact view, not another view
                                        // with the same id.
                                        if (TextHelpers.findElementView(activity, curFr.getView(), clientElementId) != null && TextHelpers.findElementView(activity, curFr.getView(), clientElementId) == view)
                                            fragmentTag = curFr.getClass().getSimpleName();
                                    }
                                    // Else do not add fragment tag
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        jsonElementObject.put("clientElementId", clientElementId);
                        jsonElementObject.put("clientFragmentId", fragmentTag);
                        if (view instanceof PlotlineWidget) jsonElementObject.put("isWidget", true);
                        else jsonElementObject.put("isWidget", false);
                        JSONObject position = new JSONObject();
                        position.put("x", location[0]);
                        position.put("y", location[1] + yOffset);
                        position.put("width", view.getWidth());
                        position.put("height", view.getHeight());
                        jsonElementObject.put("position", position);

                        // The position is built before this check, but zero-width or zero-height
                        // views are still dropped.
                        if (view.getHeight() == 0 || view.getWidth() == 0) continue;

                        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                        view.onInitializeAccessibilityNodeInfo(info);
                        // Views that the accessibility info reports as not visible to the user are
                        // excluded.
                        if (!info.isVisibleToUser()) continue;
                        info.recycle();

                        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
                            // There can be overlapping fragments
                            if (TextHelpers.isOverlapping(view, fragmentTag, overlappingFragments)) continue;
                        }

                        // Add the element object to list of elements
                        elements.put(jsonElementObject);
                    } catch (Exception e) {
                        // Dedicated try/catch per view
                    }
                }
            }
        }

        // With a web page present, the listener fires later from the bridge callback; otherwise it
        // fires synchronously below.
        if (WebElementBridge.isOnCurrentPage()){
            WebElementBridge.requestAllElements(new WebElementBridge.ElementResultListener() {
                @Override
                public void onViewsPresent(List<ElementSearchObject> objectList) {}
                @Override
                public void onViewPosition(RectF elementRect) {}
                @Override
                public void onAllElements(JSONArray childElements) {
                    // Convert each element's position to activity coordinates
                    if (childElements != null) {
                        for (int i = 0; i < childElements.length(); i++){
                            try {
                                // Web coordinates go through dpToPx and are then offset by the
                                // web view's rect on the bitmap, truncated to int. If dpToPx
                                // scales by 3, a top of 200 and y 50 give 350.
                                RectF screenPosition = DisplayUtils.getBitmapRect(WebElementBridge.getInstance().webView);

                                // The position object is modified in place; an element missing any
                                // of x, y, width or height throws and is left out.
                                JSONObject position  = childElements.getJSONObject(i).getJSONObject("position");
                                position.put("x", (int)(screenPosition.left + DisplayUtils.dpToPx(position.getInt("x"))));
                                position.put("y", (int)(screenPosition.top + DisplayUtils.dpToPx(position.getInt("y"))));
                                position.put("width", (int)(DisplayUtils.dpToPx(position.getInt("width"))));
                                position.put("height", (int)(DisplayUtils.dpToPx(position.getInt("height"))));

                                childElements.getJSONObject(i).put("position", position);

                                JSONObject jsonElement = childElements.getJSONObject(i);

                                // Add the element object to list of elements
                                elements.put(jsonElement);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Runs even when childElements is null, so the native elements are still
                    // delivered.
                    plotlineScreenshotPositionsCompleteListener.onPositionsReady(elements);
                }
            });
        } else {
            plotlineScreenshotPositionsCompleteListener.onPositionsReady(elements);
        }
    }

    /**
     * Depth-first pre-order, with a parent before its children; for example, a layout holding a
     * button and a text view yields [layout, button, text view], and a plain view yields a
     * one-item list.
     */
    public static ArrayList<View> collectViews(View view) {
        if (!(view instanceof ViewGroup)) {
            ArrayList<View> array = new ArrayList<>();
            array.add(view);
            return array;
        }

        ArrayList<View> array = new ArrayList<>();
        array.add(view);
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            array.addAll(collectViews(child));
        }
        return array;
    }
}
