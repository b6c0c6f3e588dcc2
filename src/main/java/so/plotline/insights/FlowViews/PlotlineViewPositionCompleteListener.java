package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/**
 * Receives the position of one looked-up element, or null when it was not found.
 */
public interface PlotlineViewPositionCompleteListener {
    /**
     * Coordinates are in pixels, relative to the activity window's top-left corner.
     */
    void onViewReady(ViewPosition elementPosition);
}
