package so.plotline.insights;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.ItemValidator;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.TextHelpers;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Network.ApiRequests;

/**
 * An inline view the app places with an id: when attached, or when the init answer stores the
 * widgets while it is attached and empty, it shows the stored widget whose
 * clientElementId is this view's client element id (its id's resource entry name). An expired or
 * ineligible widget shows nothing; a user outside the widget's target group is tracked as its
 * control group instead of being shown it. A tap on the widget redirects or calls the app back as
 * its action says.
 */
public class PlotlineWidget extends FrameLayout {
    /**
     * Null until load finds a match. It is set for control-group users too, so a reattached view
     * neither loads nor tracks again.
     */
    public Widget widget;

    public PlotlineWidget(Context context) {
        super(context);
    }

    public PlotlineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (widget == null) load();
    }

    void load() {
        // Null when the view has no resource id, and then nothing is shown.
        String clientElementId = TextHelpers.getClientElementId(this);
        // Before init there is no database, so nothing is shown.
        if (clientElementId == null || Plotline.getInstance().getDb() == null) return;
        try {
            for (WidgetData data : Plotline.getInstance().getDb().widgetDataDao().getAll()) {
                // A row holds the array of widgets of one init answer
                JSONArray widgets = new JSONArray(data.dataJson);
                for (int i = 0; i < widgets.length(); i++) {
                    Widget w = new Widget(widgets.getJSONObject(i));
                    // A row's age is in ms: a row received 10000 ms ago shows only widgets whose
                    // ttl is at least 10000.
                    if (clientElementId.equals(w.clientElementId) && w.widgetStep != null
                            && System.currentTimeMillis() - data.receivedAt <= w.ttl
                            && ItemValidator.validate(w.userFilters)) {
                        show(w);
                        // The first match over row order and array order wins.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void show(Widget w) {
        widget = w;
        if (!w.inTargetGroup) {
            ApiRequests.trackControlGroup(w.id);
            return;
        }
        View content = FlowViewFactory.createView(getContext(), w.widgetStep, this::onAction);
        // With no view built, the widget stays set but nothing is shown or tracked.
        if (content == null) return;
        // Replaces any children the view already holds.
        removeAllViews();
        addView(content);
        ApiRequests.trackFlowAction(w.id, w.widgetStep.stepId, null, "show", "", false, null);
    }

    private void onAction(String stepId, String action, String effect, String target, String platform, boolean isDismissible, boolean isDismissed) {
        // An action without an effect is neither tracked nor acted on.
        if (effect == null) return;
        // The click is tracked before the effect, so it counts even when the redirect fails.
        ApiRequests.trackFlowAction(widget.id, stepId, null, "click", action, false, null);
        try {
            if (effect.startsWith("REDIRECT") && "ANDROID".equals(platform)) {
                if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                    Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(target);
                } else {
                    // NEW_TASK lets the start succeed when the view's context is not an activity.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if (effect.startsWith("CALLBACK") && "ANDROID".equals(platform) && Plotline.getInstance().getPlotlineRedirectListener() != null) {
                // The target must be a JSON object whose values are passed as strings. A target
                // that does not parse delivers nothing.
                JSONObject targetJson = new JSONObject(target);
                HashMap<String, String> data = new HashMap<>();
                for (Iterator<String> keys = targetJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, targetJson.getString(key));
                }
                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
