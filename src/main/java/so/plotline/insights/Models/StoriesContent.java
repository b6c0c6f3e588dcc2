package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The stories of a STORIES widget. Every key is optional: not active, no stories and the default
 * StoryConfig when missing.
 */
public class StoriesContent {
    public boolean active = false;
    public List<Story> stories = new ArrayList<>();
    public StoryConfig config = new StoryConfig();

    public StoriesContent(JSONObject contentJson) {
        // contentJson must not be null.
        active = contentJson.optBoolean("active", false);
        // Checked first so that a missing or non-array "stories" keeps the empty list.
        if (contentJson.optJSONArray("stories") != null)
            stories = Story.fromJsonArray(contentJson.optJSONArray("stories"));
        // A missing or non-object "config" keeps the default StoryConfig.
        if (contentJson.optJSONObject("config") != null)
            config = new StoryConfig(contentJson.optJSONObject("config"));
    }

    public StoriesContent() {
        // Leave all default
    }
}
