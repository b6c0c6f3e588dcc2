package so.plotline.insights.FlowViews;

import org.json.JSONArray;

/**
 * Receives the positions of the screen's elements collected for a screenshot.
 */
public interface PlotlineScreenshotPositionsCompleteListener {
    /**
     * Receives the collected element positions as a JSON array.
     */
    void onPositionsReady(JSONArray viewPositions);
}
