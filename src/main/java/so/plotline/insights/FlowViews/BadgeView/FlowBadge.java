/*
 * Shows a Material badge on the top-end corner of an anchor view for one flow step, styled from
 * the step's properties, and forwards actions to a listener. showView builds and styles the
 * drawable, reports an action if the step is the first one, then posts the attach to the anchor
 * view. dismiss posts the detach of that same drawable. The attached flag is set as soon as the
 * post call returns, so isShowing reflects the queued request rather than what is drawn.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowManager.FlowViewController;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

public class FlowBadge implements FlowViewController {
    public Activity activity;
    public BadgeDrawable badgeDrawable;
    public FlowStep flowStep;
    public FlowActionListener actionListener;
    public View anchorView;
    /**
     * Set right after the attach or detach is posted, not when the posted work runs; isShowing
     * returns it directly.
     */
    public boolean attached = false;

    public FlowBadge(Activity activity, View view, FlowStep flowStep, FlowActionListener actionListener) {
        this.activity = activity;
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        this.anchorView = view;
    }

    @Override
    @SuppressLint("UnsafeExperimentalUsageError")
    public void showView() {
        if (anchorView == null) {
            return;
        }

        // The theme wrapper gives the badge the plotline_modal style, so its Material attributes
        // resolve from that theme.
        badgeDrawable = BadgeDrawable.create(new ContextThemeWrapper(activity, R.style.plotline_modal));

        badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);
        // Offsets come in dp and are cast to whole pixels, so a fractional pixel value is
        // truncated; for example, 2.7 px becomes 2.
        badgeDrawable.setHorizontalOffset((int) DisplayUtils.dpToPx(flowStep.properties.horizontalOffset));
        badgeDrawable.setVerticalOffset((int) DisplayUtils.dpToPx(flowStep.properties.verticalOffset));

        if (ResourceHelper.isValidColor(flowStep.properties.style.backgroundColor)) { // badge background color
            badgeDrawable.setBackgroundColor(Color.parseColor(flowStep.properties.style.backgroundColor));
        }

        if (!flowStep.properties.text.equals("")) {
            // Text that is not a number, such as a short word, is shown as the badge's label.
            try {
                // For example, "12" becomes the number 12, while "New" throws in parseInt and goes
                // to setText. With empty text, neither a number nor text is set.
                badgeDrawable.setNumber(Integer.parseInt(flowStep.properties.text));
            } catch (NumberFormatException e) {
                badgeDrawable.setText(flowStep.properties.text);
            }
        }

        if (ResourceHelper.isValidColor(flowStep.properties.style.textColor)) { // badge text color
            badgeDrawable.setBadgeTextColor(Color.parseColor(flowStep.properties.style.textColor));
        }

        // Only the step at index 0 reports an action when shown, with every action field null and
        // both dismiss flags false.
        if (flowStep.stepIndex == 0) {
            onAction(flowStep.stepId, null, null, null, null, false, false);
        }

        // show the badge
        try {
            this.anchorView.post(() -> BadgeUtils.attachBadgeDrawable(badgeDrawable, this.anchorView));
            attached = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("UnsafeExperimentalUsageError")
    public void dismiss() {
        if (anchorView == null) {
            return;
        }

        try {
            // hide the badge
            this.anchorView.post(() -> BadgeUtils.detachBadgeDrawable(badgeDrawable, this.anchorView));
            attached = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isShowing() {
        return this.attached;
    }

    /**
     * Passes every argument to the listener unchanged. With no listener, the action is dropped.
     */
    @Override
    public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }
}
