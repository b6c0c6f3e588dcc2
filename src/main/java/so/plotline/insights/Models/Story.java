package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story {
    public String storyId, thumbnailImg;
    public String backgroundImg = "", storyTitle = "";
    public List<UserFilter> userFilters = new ArrayList<>();
    public List<Slide> slides = new ArrayList<>();
    public JSONObject json = new JSONObject();
    public boolean favourite = false;

    /**
     * Keeps the raw JSON first, so toString works even if a later key is missing. A failure leaves
     * storyId, thumbnailImg and the rest at their defaults, and nothing marks the story as bad.
     */
    public Story(JSONObject jsonObj) {
        try {
            json = jsonObj;
            storyId = jsonObj.getString("storyId");
            thumbnailImg = jsonObj.getString("thumbnailImg");
            storyTitle = jsonObj.getString("storyTitle");
            backgroundImg = jsonObj.optString("backgroundImg", "");
            userFilters = UserFilter.fromJsonArray(jsonObj.getJSONArray("userFilters"));
            slides = Slide.fromJsonArray(jsonObj.getJSONArray("slidesData"));
            // A missing or non-boolean value counts as not favourite.
            favourite = jsonObj.optBoolean("isFavourite", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes in a JSONArray of JSONObjects and returns a List of POJO Story objects
     *
     * @param jsonObjects array of JSONObjects
     * @return List of POJO Story objects
     */
    public static List<Story> fromJsonArray(JSONArray jsonObjects) {
        List<Story> stories = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                // getJSONObject throws only for a non-object entry, and that entry is skipped. A
                // story missing required keys is still added, partly filled.
                stories.add(new Story(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stories;
    }

    @NonNull
    @Override
    public String toString() {
        return json.toString();
    }
}
