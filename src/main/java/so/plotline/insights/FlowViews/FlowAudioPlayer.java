package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import so.plotline.insights.Models.FlowStep;

/**
 * The audio of a step. It is prepared when the step is being shown and starts once the step has
 * shown and release() hands it over; it then frees itself when the audio ends or is stopped. A
 * step without audio gives a player that never plays.
 */
public class FlowAudioPlayer {
    public MediaPlayer mediaPlayer;
    public boolean isPlaying = false;
    public boolean prepared = false;
    public boolean released = false;
    public FlowAudioPlayer(Activity activity, FlowStep flowStep) {
        String audioUrl = flowStep.audioUrl;
        // audioUrl must not be null. An empty URL leaves no player, so nothing ever plays.
        if (audioUrl.isEmpty()) return;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            mediaPlayer.setDataSource(activity, android.net.Uri.parse(audioUrl));
            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                // Whichever of prepare and release happens second starts playback.
                if (released) start();
            });
            // The end of the audio frees the player, so it cannot be replayed.
            mediaPlayer.setOnCompletionListener(mp -> stop());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setup leaves no player; release and stop then do nothing.
            mediaPlayer = null;
        }
    }

    private void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            isPlaying = true;
        }
    }

    /**
     * Stops the audio for good and frees the player.
     */
    public void stop() {
        isPlaying = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The player is released even if stop threw.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Called once the step shows: from now on the player plays on its own.
     */
    public void release() {
        // Before preparation finishes, start does nothing; the prepared listener starts playback
        // later.
        released = true;
        start();
    }
}
