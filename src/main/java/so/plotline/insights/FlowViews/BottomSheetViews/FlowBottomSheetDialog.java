/*
 * A bottom-sheet dialog that hosts the view built for a flow step. create constructs the dialog,
 * which inflates the shared dialog layout and registers a cancel handler, then stores the step and
 * listener and asks FlowViewFactory for the content. If the factory returns no view, create
 * returns null. attachContent then styles the container from the step, adds the content and
 * expands the sheet. The step must be set before attachContent, which otherwise dismisses the
 * dialog. Cancelling reports the step to the listener as dismissed.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

public class FlowBottomSheetDialog extends BottomSheetDialog {

    public FlowStep flowStep;
    public FlowActionListener actionListener;

    public FlowBottomSheetDialog(@NonNull Context context) {
        // Uses the transparent modal style, so the styled container inflated below supplies the
        // visible background.
        super(context, R.style.plotline_modal_transparent);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root, so the layout is created without parent layout params before
        // setContentView places it.
        View dialogContent = inflater.inflate(R.layout.plotline_dialog_layout, null);
        setContentView(dialogContent);

        // Runs only on cancel, not on a plain dismiss. It reports isDismissed true and reads
        // flowStep.stepId, so the step must already be set when the dialog is cancelled.
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });
    }

    public static FlowBottomSheetDialog create(Activity activity, FlowStep flowStep, FlowActionListener actionListener) {
        FlowBottomSheetDialog bd = new FlowBottomSheetDialog(activity);
        bd.setFlowStep(flowStep);
        bd.setActionListener(actionListener);

        View contentView = FlowViewFactory.createView(activity, flowStep, actionListener);
        // The dialog already constructed is not shown and is left unused when the factory returns
        // null.
        if (contentView == null) return null;

        bd.attachContent(contentView);

        return bd;
    }

    public void setFlowStep(FlowStep flowStep) {
        this.flowStep = flowStep;
    }

    public void setActionListener(FlowActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Exceptions from dismiss are printed and swallowed, so callers can dismiss without checking
     * the dialog's state first.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void attachContent(View contentView) {
        // The container that receives the step's background and content comes from the layout
        // inflated in the constructor.
        LinearLayout layout = findViewById(R.id.ll_dialog_layout);

        if(flowStep == null) {
            dismissSafely();
            return;
        }

        if (ResourceHelper.isValidColor(flowStep.properties.style.backgroundColor)) { // background color
            layout.setBackgroundColor(Color.parseColor(flowStep.properties.style.backgroundColor));
        }

        // A nonzero radius with a valid background colour replaces the plain background with a
        // shape rounded only on the top corners.
        if (flowStep.properties.style.borderRadius!=0 && ResourceHelper.isValidColor(flowStep.properties.style.backgroundColor)) {
            float radius = DisplayUtils.dpToPx(flowStep.properties.style.borderRadius);
            // RoundRectShape takes x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left. The first four values round the top corners, and the zeros keep the
            // bottom corners square. For example, a radius of 16 dp becomes dpToPx(16) on both top
            // corners.
            float[] outerRadius = new float[] { radius, radius, radius, radius, 0, 0, 0, 0 };
            ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerRadius, null,null));
            drawable.getPaint().setColor(Color.parseColor(flowStep.properties.style.backgroundColor) );
            layout.setBackground(drawable);
        }

        // The content is added inside the styled container, so it sits over the background set
        // above.
        layout.addView(contentView);
        try {
            // Expanded so the sheet opens fully rather than at its peek height. The step's
            // maxWidth in dp caps the width only in landscape. Any exception here is printed, and
            // the content stays attached.
            getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int maxWidth = (int) DisplayUtils.dpToPx(flowStep.properties.maxWidth);
                getBehavior().setMaxWidth(maxWidth);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
