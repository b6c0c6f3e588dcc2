/*
 * Builds a floating window for a flow step from the view that FlowViewFactory makes for it, then
 * sizes that window to its content and places it on screen.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.R;

/**
 * A FLOATER step: a small window floating over the app, which stays usable around it. It sits at
 * the root layout's alignment (alignX, alignY), moved by its offsets (dp), and reports a cancel as
 * a dismissed action.
 */
public class FloaterFlowDialog extends Dialog {
    public FlowStep flowStep;
    public FlowActionListener actionListener;

    public FloaterFlowDialog(@NonNull Context context) {
        super(context, R.style.plotline_pip_transparent);
        // A cancel, such as a back press, is sent with the step id, null fields and the last flag
        // true; flowStep is set by create.
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });
    }

    public static FloaterFlowDialog create(Activity activity, FlowStep flowStep, FlowActionListener actionListener) {
        View contentView = FlowViewFactory.createView(activity, flowStep, actionListener);
        // When the factory makes no view for the step, no dialog is built and the caller gets
        // null.
        if (contentView == null) return null;

        FloaterFlowDialog dialog = new FloaterFlowDialog(activity);
        dialog.flowStep = flowStep;
        dialog.actionListener = actionListener;
        dialog.setContentView(contentView);
        // Touches outside don't cancel the dialog; with FLAG_NOT_TOUCH_MODAL they go on to the app
        // beneath.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            Layout l = flowStep.layout;
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // Clearing the dim keeps the app behind the floater at full brightness.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            int horizontal = FlowViewFactory.gravityFromString(l.alignX) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = FlowViewFactory.gravityFromString(l.alignY) & Gravity.VERTICAL_GRAVITY_MASK;
            // An axis with no gravity bits falls back to its centre. For example, a horizontal
            // part of LEFT and no vertical part gives LEFT | CENTER_VERTICAL.
            window.setGravity((horizontal == 0 ? Gravity.CENTER_HORIZONTAL : horizontal) | (vertical == 0 ? Gravity.CENTER_VERTICAL : vertical));
            WindowManager.LayoutParams params = window.getAttributes();
            // The offsets are in dp and are turned into px. At density 2, an offsetX of 16 gives x
            // = 32, measured from the gravity edge.
            params.x = (int) DisplayUtils.dpToPx(l.offsetX);
            params.y = (int) DisplayUtils.dpToPx(l.offsetY);
            window.setAttributes(params);
        }
        return dialog;
    }
}
