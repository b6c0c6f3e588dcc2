package so.plotline.insights;

import android.os.Handler;
import android.os.Looper;

import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.Models.FlowStep;

/**
 * Receives the built view of a step: makes it the current flow view and shows it on the main
 * thread through StudyRunnable. With no view there is nothing to show, and the next step may run.
 */
public class StudyReadyListener implements FlowManager.ViewReadyListener {
    public final FlowManager.StepListener stepListener;
    public final FlowStep flowStep;

    public StudyReadyListener(FlowManager.StepListener stepListener, FlowStep flowStep) {
        this.stepListener = stepListener;
        this.flowStep = flowStep;
    }

    @Override
    public void onViewReady(FlowManager.FlowViewController controller, FlowAudioPlayer player) {
        if (controller == null) {
            // Clearing the flag lets the next step or study show.
            Plotline.getInstance().setStudyShown(false);
            return;
        }
        // Set before posting, so the runnable finds this controller as the current flow view.
        FlowManager.getInstance().flowView = controller;
        new Handler(Looper.getMainLooper()).post(new StudyRunnable(this, player));
    }
}
