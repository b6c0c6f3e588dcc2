/*
 * Shows the view stored in FlowManager.flowView, then reports the step as shown and releases the
 * audio when a step listener exists. Any exception clears the study-shown flag and flowView and
 * stops the player, so a later step can run.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.FlowAudioPlayer;

public class StudyRunnable implements Runnable {
    public final StudyReadyListener listener;
    public final FlowAudioPlayer player;

    public StudyRunnable(final StudyReadyListener listener, final FlowAudioPlayer player) {
        this.listener = listener;
        this.player = player;
    }

    @Override
    public void run() {
        try {
            FlowManager.getInstance().flowView.showView();
            if (listener.stepListener != null) {
                listener.stepListener.onStepShown(listener.flowStep.stepId);
                player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Plotline.getInstance().setStudyShown(false);
            FlowManager.getInstance().flowView = null;
            player.stop();
        }
    }
}
