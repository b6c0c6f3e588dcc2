package so.plotline.insights.Helpers;

import android.app.Activity;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontStyle;

/**
 * Gets a step ready before it shows: its images start preloading, its custom fonts load, and the
 * runnable runs on the main thread once the fonts are in and the activity's window has laid out.
 */
public class FlowDelayHelper {
    public static void runWhenReady(Activity activity, FlowStep flowStep, Runnable runnable) {
        // Posting to the decor view queues the runnable on the main thread behind pending work,
        // including a layout already requested.
        Runnable whenLaidOut = () -> activity.getWindow().getDecorView().post(runnable);
        for (String url : FlowViewFactory.collectMediaUrls(flowStep.layout)) {
            try {
                // Preloads are not awaited, so the step may show before its images arrive.
                Glide.with(activity.getApplicationContext()).load(url).preload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<FontStyle> fonts = FlowViewFactory.collectFontRequests(flowStep.layout);
        if (fonts.isEmpty()) {
            whenLaidOut.run();
            return;
        }
        AtomicInteger pending = new AtomicInteger(fonts.size());
        for (FontStyle font : fonts) {
            FontHelpers.loadFont(activity, font, loaded -> {
                // The count reaches zero once every font has answered, loaded or null, so a failed
                // font does not hold the step back.
                if (pending.decrementAndGet() == 0) whenLaidOut.run();
            });
        }
    }
}
