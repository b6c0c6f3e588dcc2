package so.plotline.insights.FlowViews.Stories;

/**
 * Receives the watched share of a video, in percent, as a string.
 */
public interface OnVideoProgressListener {
    /**
     * Arrives as text, so a listener parses it before comparing values.
     */
    void onVideoProgress(String percentWatched);
}
