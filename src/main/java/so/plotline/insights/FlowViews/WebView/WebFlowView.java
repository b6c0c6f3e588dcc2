package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.Models.Action;
import so.plotline.insights.Models.Layout;

/**
 * A WEBVIEW layout node: loads the node's value (a URL, else HTML) and hands the actions the page
 * posts through window.Plotline.onAction(json) to the step's FlowActionListener. The json holds
 * an Action (action, effect, target, platform) and an optional "dismiss" flag.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebFlowView extends WebView {
    public FlowActionListener callback;
    // The step this view was built for
    public String stepId;

    public WebFlowView(Context context, Layout l, String stepId, FlowActionListener callback) {
        super(context);
        this.callback = callback;
        this.stepId = stepId;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
        // The page reaches onAction as window.Plotline. Only methods marked @JavascriptInterface
        // are visible to it.
        addJavascriptInterface(this, "Plotline");
        // Only http and https values load as a page. Anything else, including other schemes, is
        // loaded as HTML markup.
        if (URLUtil.isNetworkUrl(l.value)) {
            loadUrl(l.value);
        } else {
            loadDataWithBaseURL(null, l.value, "text/html", "utf-8", null);
        }
    }

    @JavascriptInterface
    public void onAction(String actionJson) {
        try {
            JSONObject json = new JSONObject(actionJson);
            Action a = new Action(json);
            // A json without a dismiss flag dismisses the step.
            boolean dismiss = json.optBoolean("dismiss", true);
            // Pages call from a background thread; the flow acts on the main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    // The last flag is false here, where a cancel or close sends true.
                    callback.onAction(stepId, a.action, a.effect, a.target, a.platform, dismiss, false);
                }
            });
        } catch (Exception e) {
            // Malformed json, or json that Action cannot be built from, drops the call, and
            // nothing reaches the listener.
            e.printStackTrace();
        }
    }
}
