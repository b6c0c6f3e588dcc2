/*
 * Shows a flow step's view full screen in a dialog. create first builds the step's view and
 * returns null, with no dialog, when the factory gives none. Otherwise the view sits centred in a
 * frame inside a ScrollView, which becomes the dialog's content, and the window is stretched to
 * the screen. The step and listener are stored on the dialog so that the cancel handler set in the
 * constructor can report against the step's id.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

/**
 * Dialog covering the whole screen for FULLPAGECONTENT and FULLPAGEMODAL steps: the step's view
 * is centered and scrolls when taller than the screen, over the step's background colour. A
 * cancel (back) reports a dismissed action.
 */
public class FullPageFlowDialog extends Dialog {
    public FlowStep flowStep;
    public FlowActionListener actionListener;

    public FullPageFlowDialog(@NonNull Context context) {
        super(context, R.style.plotline_modal_transparent);
        // The handler is set before create fills flowStep; a cancel reports only the step id, with
        // no action fields and the last flag true.
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });
    }

    public static FullPageFlowDialog create(Activity activity, FlowStep flowStep, FlowActionListener actionListener) {
        View contentView = FlowViewFactory.createView(activity, flowStep, actionListener);
        if (contentView == null) return null;

        FullPageFlowDialog dialog = new FullPageFlowDialog(activity);
        dialog.flowStep = flowStep;
        dialog.actionListener = actionListener;

        ScrollView page = new ScrollView(activity);
        // Filling the viewport makes the holder at least screen-high, so CENTER puts a short view
        // in the vertical middle; a taller view makes the holder grow and scroll.
        page.setFillViewport(true);
        FrameLayout holder = new FrameLayout(activity);
        // The step's own size and margins are kept; only the centering is added
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) contentView.getLayoutParams());
        contentParams.gravity = Gravity.CENTER;
        holder.addView(contentView, contentParams);
        page.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With no valid colour the page sets no background of its own.
        if (ResourceHelper.isValidColor(flowStep.properties.style.backgroundColor)) {
            page.setBackgroundColor(Color.parseColor(flowStep.properties.style.backgroundColor));
        }
        dialog.setContentView(page);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }
}
