package so.plotline.insights.Models;

import android.graphics.RectF;

import so.plotline.insights.FlowViews.DisplayUtils;

/**
 * Where an element is on screen, in px; rect is null when it was not found.
 */
public class ViewPosition {
    public RectF rect;

    public ViewPosition(RectF rect) {
        this.rect = rect;
    }

    /**
     * The element's rect moved by a layout's offsets (dp), or null when there is no rect.
     */
    public RectF getRect(Integer offsetX, Integer offsetY) {
        if (rect == null) return null;
        // Copied so repeated calls with other offsets never move the stored rect; the dp offsets
        // are turned into px first.
        RectF moved = new RectF(rect);
        moved.offset(DisplayUtils.dpToPx(offsetX), DisplayUtils.dpToPx(offsetY));
        return moved;
    }
}
