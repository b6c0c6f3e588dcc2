package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Slide {
    public String slideId;

    /**
     * Every entry must be an object with a "slideId"; otherwise the whole array throws.
     */
    public static List<Slide> fromJsonArray(JSONArray slidesJson) throws JSONException {
        List<Slide> slides = new ArrayList<>();
        // Slides keep the array order.
        for (int i = 0; i < slidesJson.length(); i++) {
            Slide slide = new Slide();
            // A non-object entry or a missing slideId throws here and fails the whole list.
            slide.slideId = slidesJson.getJSONObject(i).getString("slideId");
            slides.add(slide);
        }
        return slides;
    }
}
