/*
 * Shows a flow step's view as a centred dialog. create returns null when the factory builds no
 * view. Otherwise the view becomes the dialog's content, and the window is sized and, when the
 * step has a valid colour, given a rounded background. The constructor's cancel handler reads the
 * step and listener that create stores.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

/**
 * Centered dialog over a dimmed screen that hosts a MODAL step's view, at most the step's
 * maxWidth (dp) wide, and reports a cancel as a dismissed action.
 */
public class ModalFlowDialog extends Dialog {
    public FlowStep flowStep;
    public FlowActionListener actionListener;

    public ModalFlowDialog(@NonNull Context context) {
        super(context, R.style.plotline_modal_transparent);
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });
    }

    public static ModalFlowDialog create(Activity activity, FlowStep flowStep, FlowActionListener actionListener) {
        View contentView = FlowViewFactory.createView(activity, flowStep, actionListener);
        if (contentView == null) return null;

        ModalFlowDialog dialog = new ModalFlowDialog(activity);
        dialog.flowStep = flowStep;
        dialog.actionListener = actionListener;
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        if (window != null) {
            // The width is the smaller of the screen width and maxWidth converted to pixels: if
            // the conversion gives 1200 on a 1080-pixel screen the window is 1080 wide, and if it
            // gives 900 it is 900; the height follows the content.
            int width = Math.min(DisplayUtils.getScreenWidth(activity), (int) DisplayUtils.dpToPx(flowStep.properties.maxWidth));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The rounded drawable replaces the window background only for a valid colour;
            // otherwise the style's background stays.
            if (ResourceHelper.isValidColor(flowStep.properties.style.backgroundColor)) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.parseColor(flowStep.properties.style.backgroundColor));
                background.setCornerRadius(DisplayUtils.dpToPx(flowStep.properties.style.borderRadius));
                window.setBackgroundDrawable(background);
            }
        }
        return dialog;
    }
}
