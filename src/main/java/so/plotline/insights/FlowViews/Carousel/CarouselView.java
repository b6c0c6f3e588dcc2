package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Models.Layout;

/**
 * A CAROUSEL layout node: shows its cards one page at a time. A horizontal swipe turns the page,
 * and a row of dots under the cards marks the current one. The pages keep the size of the
 * largest card.
 */
public class CarouselView extends LinearLayout {
    public List<View> cards;
    public FrameLayout pages;
    public LinearLayout indicators;
    public int currentPage = 0;
    public GestureDetector swipeDetector;

    public CarouselView(Context context, Layout l, List<View> cardsList) {
        super(context);
        // Copied, so later changes to the caller's list do not change the pages.
        this.cards = new ArrayList<>(cardsList);
        setOrientation(VERTICAL);

        pages = new FrameLayout(context);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (View card : cards) {
            // All cards are stacked in one frame. Its height wraps the tallest card, even when
            // that card is hidden.
            pages.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        indicators = new LinearLayout(context);
        indicators.setGravity(Gravity.CENTER);
        // Dots are 8 dp, spaced 4 dp on each side and 8 dp below the cards. At density 2 that is
        // 16 px, 8 px and 16 px.
        int dot = (int) DisplayUtils.dpToPx(8);
        for (int i = 0; i < cards.size(); i++) {
            View indicator = new View(context);
            LayoutParams params = new LayoutParams(dot, dot);
            params.setMargins(dot / 2, dot, dot / 2, 0);
            indicators.addView(indicator, params);
        }
        addView(indicators, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Claiming the down event is what lets GestureDetector go on to report a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Mostly vertical flings are not taken, so they stay with the scroll behind. The
                // start event can be null.
                if (start == null || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                // A leftward fling (negative velocity) moves to the next page. Past either end
                // nothing happens, because showPage ignores it; the pages do not wrap.
                showPage(currentPage + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
        // With no cards this does nothing, and no page is shown.
        showPage(0);
    }

    /**
     * Pages outside the cards are ignored; hidden pages stay INVISIBLE so they still size the
     * carousel.
     */
    private void showPage(int page) {
        // An out-of-range page also leaves currentPage unchanged.
        if (page < 0 || page >= cards.size()) return;
        currentPage = page;
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(i == page ? VISIBLE : INVISIBLE);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == page ? Color.DKGRAY : Color.LTGRAY);
            // There is one dot per card, so index i always has a dot.
            indicators.getChildAt(i).setBackground(shape);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taps still reach the cards; a fling is taken from them, so it turns the page only
        boolean flung = swipeDetector.onTouchEvent(event);
        return flung && event.getActionMasked() != MotionEvent.ACTION_DOWN;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        swipeDetector.onTouchEvent(event);
        // Always consumes, so the rest of a gesture that started here keeps arriving.
        return true;
    }
}
