package so.plotline.insights;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;

import so.plotline.insights.FlowViews.BadgeView.FlowBadge;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ViewPosition;

/**
 * Places a positioned step (FlowStep.POSITION_TYPES) once its anchor element is found: the anchor
 * must be on screen, and the step is shown as a FlowBadge on the anchor view. A missing anchor,
 * or a type with no positioned view, reports no view.
 */
public class FlowPositionListener implements PlotlineViewPositionCompleteListener {
    public final FlowManager.ViewReadyListener viewReadyListener;
    public final FlowAudioPlayer player;
    public final FlowStep flowStep;
    public final Activity activity;
    public final FlowManager.StepListener stepListener;
    public final FlowManager.FlowActionListener actionListener;

    public FlowPositionListener(FlowManager.ViewReadyListener viewReadyListener, FlowAudioPlayer player, FlowStep flowStep,
                                Activity activity, FlowManager.StepListener stepListener, FlowManager.FlowActionListener actionListener) {
        this.viewReadyListener = viewReadyListener;
        this.player = player;
        this.flowStep = flowStep;
        this.activity = activity;
        this.stepListener = stepListener;
        this.actionListener = actionListener;
    }

    @Override
    public void onViewReady(ViewPosition elementPosition) {
        // No position means the anchor was not found. No view is reported, and the step is not
        // marked complete.
        if (elementPosition == null) {
            viewReadyListener.onViewReady(null, player);
            return;
        }
        // The step's layout offsets shift the anchor rect before the visibility check.
        RectF elRect = elementPosition.getRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
        // As for other anchored steps, an anchor off screen ends the step
        if (!DisplayUtils.isVisibleOnScreen(activity, elRect, flowStep.viewMargin)) {
            // The step listener is optional; the view listener is always told.
            if (stepListener != null)
                stepListener.onStepComplete(flowStep.stepId);
            viewReadyListener.onViewReady(null, player);
            return;
        }
        // Set before the badge checks, so it holds this rect even when no badge is shown.
        FlowManager.getInstance().highlightRect = elRect;
        View anchor = FlowManager.findElementView(activity, flowStep.fragmentId, flowStep.elementId);
        // Only BADGE has a positioned view here. Every other type, or an anchor view that cannot
        // be found, reports no view.
        if (anchor == null || !"BADGE".equals(flowStep.type)) {
            viewReadyListener.onViewReady(null, player);
            return;
        }
        viewReadyListener.onViewReady(new FlowBadge(activity, anchor, flowStep, actionListener), player);
    }
}
