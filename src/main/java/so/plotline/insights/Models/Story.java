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
     * Keeps the raw JSON first, so toString works even if a later key is missing. A missing
     * required key throws, so the story is not used.
     */
    public Story(JSONObject jsonObj) throws JSONException {
        json = jsonObj;
        storyId = jsonObj.getString("storyId");
        thumbnailImg = jsonObj.getString("thumbnailImg");
        storyTitle = jsonObj.getString("storyTitle");
        backgroundImg = jsonObj.optString("backgroundImg", "");
        userFilters = UserFilter.fromJsonArray(jsonObj.getJSONArray("userFilters"));
        slides = Slide.fromJsonArray(jsonObj.getJSONArray("slidesData"));
        // A missing or non-boolean value counts as not favourite.
        favourite = jsonObj.optBoolean("isFavourite", false);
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
                // A non-object entry, or a story missing required keys, throws and is skipped.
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
