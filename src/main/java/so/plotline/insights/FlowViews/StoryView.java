package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import so.plotline.insights.FlowViews.Stories.OnVideoProgressListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.VideoSettings;

/**
 * A VIDEO layout node: a StoryVideoView playing the node's value, set up by its videoSettings
 * (autoplay, repeat, default mute, mute icons). A tap pauses or plays; while paused the paused
 * view (the node's first child) shows over the video.
 */
public class StoryView extends FrameLayout {
    public Layout layout;
    public StoryVideoView videoView;
    public View pausedView;
    public ImageView muteButton;
    public boolean muted;

    /**
     * pausedView may be null, but l.videoSettings is read at once and must be present.
     */
    public StoryView(Context context, Layout l, View pausedView, FlowStep f, OnVideoProgressListener progressListener) {
        super(context);
        this.layout = l;
        this.pausedView = pausedView;
        VideoSettings settings = l.videoSettings;

        videoView = new StoryVideoView(context, null, false, false, progressListener);
        videoView.setVideoURI(Uri.parse(l.value));
        videoView.setOnInfoListener((mp, what, extra) -> {
            // The video's size is known only once rendering starts, so sizing, looping and muting
            // are applied here rather than in the constructor.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                mp.setLooping(settings.repeat);
                videoView.setWidthVideo(mp.getVideoWidth());
                videoView.setHeightVideo(mp.getVideoHeight());
                videoView.requestLayout();
                // Applies the current mute state, which a tap on the icon may already have changed
                // from defaultMute.
                setMuted(muted);
                // Without autoplay the video stops at its first frame, and the paused view shows
                // over it.
                if (!settings.autoplay) pause();
            }
            return false;
        });
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (pausedView != null) {
            // The paused view stays hidden until a pause. It is added after the video so it draws
            // on top.
            pausedView.setVisibility(GONE);
            addView(pausedView);
        }

        muted = settings.defaultMute;
        // The mute button needs both icons. If either URL is empty there is no button, and
        // showMuteIcon does nothing.
        if (!settings.muteUrl.isEmpty() && !settings.unmuteUrl.isEmpty()) {
            // Uses minPipIconSize, not the maxPipIconSize of the PIP window's icons.
            int size = (int) DisplayUtils.dpToPx(settings.minPipIconSize);
            LayoutParams params = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
            int margin = (int) DisplayUtils.dpToPx(settings.pipIconMargin);
            params.setMargins(margin, margin, margin, margin);
            muteButton = new ImageView(context);
            muteButton.setOnClickListener(v -> setMuted(!muted));
            addView(muteButton, params);
            showMuteIcon();
        }

        setOnClickListener(v -> {
            // Toggles on the player's actual state rather than a stored flag.
            if (videoView.isPlaying()) pause();
            else play();
        });
    }

    private void play() {
        videoView.play();
        // Tracking ends when the video pauses; it is on where the video registered its hooks
        if (videoView.startTrackingCallback != null) videoView.startProgressTracking();
        if (pausedView != null) pausedView.setVisibility(GONE);
    }

    private void pause() {
        videoView.pause();
        videoView.stopProgressTracking();
        if (pausedView != null) pausedView.setVisibility(VISIBLE);
    }

    private void setMuted(boolean mute) {
        muted = mute;
        if (mute) videoView.mute();
        else videoView.unmute();
        showMuteIcon();
    }

    // The icon shows what a tap does: unmute while muted, mute while playing aloud
    private void showMuteIcon() {
        if (muteButton != null) {
            DisplayUtils.loadImage(muted ? layout.videoSettings.unmuteUrl : layout.videoSettings.muteUrl, getContext(), muteButton);
        }
    }
}
