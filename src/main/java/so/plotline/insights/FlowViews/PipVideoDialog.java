/*
 * Shows a flow step's video in a small dialog window at the bottom end corner, and touches outside
 * it reach the app. create builds the step's view, finds its video node and the settings that size
 * the window, then layers a close icon and, when an expand URL is set, an expand icon over the
 * view. setExpanded switches the window between pipWidth and full width, tells the video which
 * mode it is in and swaps the icon. It reads videoSettings, storyView and expandButton, so create
 * sets them before its closing call.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.R;

/**
 * A PIPVIDEO step: the step's video in a small window (videoSettings.pipWidth dp wide) at the
 * bottom end corner, over the app, which stays usable. A close icon dismisses the step; with an
 * expandUrl an icon switches between the small window and the full screen width.
 */
public class PipVideoDialog extends Dialog {
    public FlowStep flowStep;
    public FlowActionListener actionListener;
    public VideoSettings videoSettings;
    public StoryView storyView;
    public ImageView expandButton;
    /**
     * Whether the window is at full width; the expand icon toggles it.
     */
    public boolean expanded = false;

    public PipVideoDialog(@NonNull Context context) {
        super(context, R.style.plotline_pip_transparent);
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });
    }

    public static PipVideoDialog create(Activity activity, FlowActionListener actionListener, FlowStep flowStep) {
        View contentView = FlowViewFactory.createView(activity, flowStep, actionListener);
        if (contentView == null) return null;

        PipVideoDialog dialog = new PipVideoDialog(activity);
        dialog.flowStep = flowStep;
        dialog.actionListener = actionListener;
        dialog.storyView = FlowViewFactory.findStoryView(contentView);
        // The video node's settings size the window; a step without one uses its root's
        dialog.videoSettings = dialog.storyView != null ? dialog.storyView.layout.videoSettings : flowStep.layout.videoSettings;
        VideoSettings settings = dialog.videoSettings;

        FrameLayout root = new FrameLayout(activity);
        root.addView(contentView);
        // Both icons are maxPipIconSize square, with pipIconMargin on every side.
        int iconSize = (int) DisplayUtils.dpToPx(settings.maxPipIconSize);
        int margin = (int) DisplayUtils.dpToPx(settings.pipIconMargin);

        ImageView closeButton = new ImageView(activity);
        // An empty closeButtonUrl falls back to the bundled close icon.
        if (settings.closeButtonUrl.isEmpty()) closeButton.setImageResource(R.drawable.plotline_ic_close);
        else DisplayUtils.loadImage(settings.closeButtonUrl, activity, closeButton);
        closeButton.setOnClickListener(v -> {
            if (actionListener != null) {
                // Unlike a cancel, a tap on close passes true for the first flag as well.
                actionListener.onAction(flowStep.stepId, null, null, null, null, true, true);
            }
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.END);
        closeParams.setMargins(margin, margin, margin, margin);
        root.addView(closeButton, closeParams);

        // The expand icon gets its image from the setExpanded call at the end of create, not here.
        if (!settings.expandUrl.isEmpty()) {
            dialog.expandButton = new ImageView(activity);
            dialog.expandButton.setOnClickListener(v -> dialog.setExpanded(!dialog.expanded));
            FrameLayout.LayoutParams expandParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.START);
            expandParams.setMargins(margin, margin, margin, margin);
            root.addView(dialog.expandButton, expandParams);
        }

        dialog.setContentView(root);
        // The window is not touch modal, so taps outside it go to the app; they must not cancel
        // the step either.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM | Gravity.END);
        }
        // Sets the starting small width and loads the expand icon; it must follow setContentView
        // and the fields set above.
        dialog.setExpanded(false);
        return dialog;
    }

    /**
     * Expanded, the window takes the screen width and the video keeps its aspect ratio; otherwise
     * it is pipWidth dp wide.
     */
    private void setExpanded(boolean expand) {
        expanded = expand;
        Window window = getWindow();
        if (window != null) {
            int width = expand ? ViewGroup.LayoutParams.MATCH_PARENT : (int) DisplayUtils.dpToPx(videoSettings.pipWidth);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (storyView != null) {
            // Both video flags follow the mode, and the relayout makes the video measure again for
            // the new window width.
            storyView.videoView.fullScreen = expand;
            storyView.videoView.pictureInPicture = expand;
            storyView.videoView.requestLayout();
        }
        if (expandButton != null) {
            // The icon shows the next state: minimize while expanded, expand while small.
            String icon = expand ? videoSettings.minimizeUrl : videoSettings.expandUrl;
            DisplayUtils.loadImage(icon, getContext(), expandButton);
        }
    }
}
