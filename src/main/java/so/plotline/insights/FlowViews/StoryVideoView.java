/*
 * A TextureView that plays one video URI through a MediaPlayer once its surface exists, sizes
 * itself by the video's aspect ratio, and reports playback progress in ten-percent buckets.
 * Callers set the URI, video size and info listener before the surface becomes available.
 * onSurfaceTextureAvailable then creates and prepares the player, starts it when prepared, and
 * registers mute, unmute and progress hooks with the shared activity callback for pause and
 * resume. onSurfaceTextureDestroyed releases the player and surface, unregisters those hooks and
 * stops polling. Progress is polled on a Handler and stops reposting once the player is not
 * playing.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import so.plotline.insights.FlowViews.Stories.OnVideoProgressListener;
import so.plotline.insights.Plotline;

public class StoryVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    public MediaPlayer mediaPlayer;
    private Surface surface;

    /**
     * These WeakReferences are the handles passed to add and to remove on the activity callback,
     * so the same object is removed when the surface is destroyed.
     */
    public WeakReference<Runnable> unmuteCallback;
    public WeakReference<Runnable> muteCallback;
    public WeakReference<Runnable> stopTrackingCallback;
    public WeakReference<Runnable> startTrackingCallback;
    // The activity callback holds its hooks weakly, so the view holds the hooks themselves
    private final Runnable unmuteHook = this::unmute, muteHook = this::mute;
    private final Runnable stopTrackingHook = this::stopProgressTracking, startTrackingHook = this::startProgressTracking;

    /**
     * -1 means the size is unknown. onMeasure uses these only when they are positive.
     */
    public int videoWidth = -1;
    public int videoHeight = -1;

    public Uri videoUri;

    /**
     * Both are captured once at construction. layoutHeight starts as the screen height and is
     * replaced only in full-screen picture-in-picture mode.
     */
    public int screenWidth;
    public int layoutHeight;

    public Boolean fullScreen; // should the video be streched to fit the entire screen?
    public Boolean pictureInPicture = false; // use PIP

    public MediaPlayer.OnInfoListener infoListener;

    // progress tracking
    public OnVideoProgressListener progressListener;
    /**
     * Set in the prepared listener as duration / 10 / 2. For example, a 30000 ms video is polled
     * every 1500 ms.
     */
    public int progressInterval;
    public int durationMs;
    public Handler progressHandler;
    public Runnable progressRunnable;
    public final int progressSteps = 10;
    /**
     * Holds bucket values 10 to 100 that were already sent. It is never cleared.
     */
    public HashSet<Integer> reportedSteps = new HashSet<>();

    public StoryVideoView(Context context, AttributeSet attributes, Boolean isFullScreen, Boolean isPictureInPictureModeEnabled, OnVideoProgressListener progressListener) {
        super(context, attributes);
        this.fullScreen = isFullScreen;
        this.layoutHeight = DisplayUtils.getScreenHeight();
        this.screenWidth = DisplayUtils.getScreenWidth();
		this.setPadding(0,0,0,0);
        setSurfaceTextureListener(this);
        pictureInPicture = isPictureInPictureModeEnabled;
        this.progressListener = progressListener;
    }

    public void setWidthVideo(int widthVideo) {
        this.videoWidth = widthVideo;
    }

    public void setHeightVideo(int heightVideo) {
        this.videoHeight = heightVideo;
    }

    /**
     * Like play and pause, this checks the player first, so calls made before the surface exists
     * do nothing.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void play() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void mute() {
        setVolume(0);
    }

    public void unmute() {
        setVolume(100);
    }

    /**
     * Read only when the surface becomes available and the player is created. Setting it later
     * does not reload a running player.
     */
    public void setVideoURI(Uri uri) {
        this.videoUri = uri;
    }


    /**
     * Applied only when the player is created, so it must be set before the surface becomes
     * available.
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // Kept in a field so onSurfaceTextureDestroyed can release it.
        surface = new Surface(surfaceTexture);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getContext(), videoUri);
            mediaPlayer.setSurface(surface);
            // prepareAsync returns at once. Playback and progress setup happen in the prepared
            // listener registered below.
            mediaPlayer.prepareAsync();
            if (infoListener != null) {
                mediaPlayer.setOnInfoListener(infoListener);
            }
            mediaPlayer.setOnPreparedListener(preparedPlayer -> {
                mediaPlayer.start();
                try {
                    this.durationMs = mediaPlayer.getDuration();
                    this.progressInterval = durationMs / progressSteps / 2; // poll twice per progress step

                    int durationSec = this.durationMs / 1000;
                    // durationSec is truncated and must be strictly greater than the minimum. For
                    // example, 30500 ms gives 30, which passes only if the minimum is below 30.
                    if (durationSec > Plotline.getInstance().getMinVideoAnalyticsDuration()) { // send video analytics?
                        startProgressTracking();
                        // Callbacks are held through WeakReferences; the hook fields keep the
                        // Runnables for as long as the view exists.
                        this.stopTrackingCallback = new WeakReference<>(stopTrackingHook);
                        Plotline.getInstance().getActivityCallback().addPauseCallback(stopTrackingCallback);
                        this.startTrackingCallback = new WeakReference<>(startTrackingHook);
                        Plotline.getInstance().getActivityCallback().addResumeCallback(startTrackingCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // The mute and unmute hooks are registered as soon as the player is created, whatever
            // the video's length, so pause mutes and resume unmutes even before preparation ends.
            this.unmuteCallback = new WeakReference<>(unmuteHook);
            Plotline.getInstance().getActivityCallback().addResumeCallback(unmuteCallback);

            this.muteCallback = new WeakReference<>(muteHook);
            Plotline.getInstance().getActivityCallback().addPauseCallback(muteCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        // Released but not set to null. Any later call on this player goes through the catch
        // blocks or the isPlaying guards.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (surface != null) {
            surface.release();
        }
        // The mute and unmute references are assigned together, so checking both covers the case
        // where player creation threw before they were set.
        if (unmuteCallback != null && muteCallback != null) {
            Plotline.getInstance().getActivityCallback().removeResumeCallback(unmuteCallback);
            Plotline.getInstance().getActivityCallback().removePauseCallback(muteCallback);
        }
        if (stopTrackingCallback != null) {
            Plotline.getInstance().getActivityCallback().removePauseCallback(stopTrackingCallback);
        }
        if (startTrackingCallback != null) {
            Plotline.getInstance().getActivityCallback().removeResumeCallback(startTrackingCallback);
        }
        stopProgressTracking();
        // Returning true tells TextureView that the SurfaceTexture may be released now.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // size video according to aspect ratio, not to fill up the screen
        if (fullScreen && videoWidth > 0 && pictureInPicture) {
            // For example, a 1080 px wide screen and a 1920×1080 video give a height of 1080 ×
            // 1080 / 1920 = 607.
            layoutHeight = videoHeight * screenWidth / videoWidth;
        }

        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Full screen at exactly the screen width sets the size directly and skips
        // super.onMeasure.
        if (fullScreen && originalWidth == screenWidth) {
            setMeasuredDimension(screenWidth, layoutHeight);
        } else if (videoWidth > 0 && videoHeight > 0 && originalWidth > 0) {
            // The height follows the width offered by the parent. For example, 720 px and a
            // 1280×720 video give 720 × 720 / 1280 = 405.
            int neededHeight = (originalWidth * videoHeight) / videoWidth;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(neededHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void setVolume(int amount) {
        // A logarithmic curve over the remaining level: amount 0 (mute) gives level 100 and
        // volume 0, amount 100 (unmute) gives level 0, which uses 0 since log(0) is undefined, and
        // volume 1.
        int volumeLevel = 100 - amount;
        double numerator = volumeLevel > 0 ? Math.log(volumeLevel) : 0;
        double denominator = Math.log(100); // Range difference in hundredfold magnitude
        // The result always stays between 0 and 1 for amounts from 0 to 100.
        float volume = (float) (1 - numerator / denominator);
        // For example, an amount of 50 gives level 50 and a volume of 1 − ln50/ln100 ≈ 0.15. The
        // same value is set for both channels.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }


    /******** Progress Tracking Logic *********/

    public final void startProgressTracking() {
        // Each call makes a new Handler on the calling thread's Looper and a new runnable, then
        // posts it at once. It is called from the prepared listener and the resume hook.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        // durationMs is set only after prepare; tracking starts from the prepared
                        // listener, so it is nonzero there. A zero value throws here and is caught
                        // below.
                        int progressPercentage = (currentPosition * 100) / durationMs;

                        for (int i = progressSteps; i <= 100; i += progressSteps) {
                            // For example, position 10500 of 30000 ms gives 35%, which matches
                            // only i = 40, because 35 ≤ 40 and 35 > 30. A value of 0% matches no
                            // bucket.
                            if (progressPercentage <= i && progressPercentage > i - progressSteps) {
                                // Progress is within the range, so check if we've already reported this
                                // reportedSteps is never cleared, so each bucket is reported at
                                // most once per view, even across pause and resume or replay.
                                if (!reportedSteps.contains(i)) {
                                    // Report the progress and mark as reported
                                    reportProgress(i);
                                    reportedSteps.add(i);
                                }
                            }
                        }

                        // Reposts only while playing. After a pause or the end of playback, the
                        // loop stops until startProgressTracking runs again.
                        progressHandler.postDelayed(this, progressInterval);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    public final void stopProgressTracking() {
        if (progressHandler != null && progressRunnable != null) {
            // Removes only the runnable from the latest start, on the latest handler.
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    public final void reportProgress(int percentage) {
        // Reports the bucket as a string, such as "40". Values outside 1 to 100, or a missing
        // listener, send nothing.
        if (percentage > 0 && percentage <= 100 && progressListener != null) {
            progressListener.onVideoProgress(String.valueOf(percentage));
        }
    }
}
