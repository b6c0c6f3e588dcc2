/*
 * Reads display settings for stories from JSON, where every key is optional and an absent key
 * keeps its field default. Keys are read in a fixed order inside one catch-all block, so a value
 * of the wrong type stops the parse at that key: fields read earlier keep their JSON values and
 * all later ones keep defaults. The no-argument constructor yields the full default configuration.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryConfig {

    public String unseenBorderUrl = "";
    public String seenBorderUrl = "";
    public String thumbnailType = "THUMBNAIL_TYPE_CIRCLE";
    public String loadingUrl = "";
    public String closeButtonUrl = "";
    /**
     * Four slots, filled in order from the JSON padding list; slots the list does not reach stay
     * zero.
     */
    public float padding[] = new float[4];
    public Styles storyTitleStyle = new Styles();
    public Styles slideTitleStyle = new Styles();
    public float thumbnailSize = 54;
    public float borderSize = 61;
    public float interStorySpacing = 16;
    public float backgroundImageHeight = 240;
    public float backgroundImageWidth = 135;
    public float backgroundImageBorderRadius = 15;
    public String favouriteIconUrl = "";
    public int favouriteIconSize = 22;


    public StoryConfig(JSONObject configJson) {
        try {
            if (configJson.has("unseenBorderUrl"))
                unseenBorderUrl = configJson.getString("unseenBorderUrl");
            if (configJson.has("seenBorderUrl"))
                seenBorderUrl = configJson.getString("seenBorderUrl");
            if (configJson.has("thumbnailType"))
                thumbnailType = configJson.getString("thumbnailType");
            if (configJson.has("closeButtonUrl"))
                closeButtonUrl = configJson.getString("closeButtonUrl");
            if (configJson.has("loadingUrl"))
                loadingUrl = configJson.getString("loadingUrl");
            // For example, a non-numeric padding entry throws here, so the title styles, sizes and
            // favourite icon settings that follow all remain at their defaults.
            if (configJson.has("padding")) {
                JSONArray paddingList = configJson.getJSONArray("padding");
                padding = new float[4];
                for (int i = 0; i < paddingList.length(); i++) {
                    padding[i] = (float) paddingList.getDouble(i);
                }
            }
            // Styles handles its own parse errors, so an incomplete style object yields a Styles
            // with valid false, which this class stores without checking.
            if (configJson.has("storyTitleStyle"))
                storyTitleStyle = new Styles(configJson.getJSONObject("storyTitleStyle"));
            if (configJson.has("slideTitleStyle"))
                slideTitleStyle = new Styles(configJson.getJSONObject("slideTitleStyle"));
            if (configJson.has("thumbnailSize"))
                thumbnailSize = (float) configJson.getDouble("thumbnailSize");
            if (configJson.has("borderSize"))
                borderSize = (float) configJson.getDouble("borderSize");
            if (configJson.has("interStorySpacing"))
                interStorySpacing = (float) configJson.getDouble("interStorySpacing");
            if (configJson.has("backgroundImageHeight"))
                backgroundImageHeight = (float) configJson.getDouble("backgroundImageHeight");
            if (configJson.has("backgroundImageWidth"))
                backgroundImageWidth = (float) configJson.getDouble("backgroundImageWidth");
            if (configJson.has("backgroundImageBorderRadius"))
                backgroundImageBorderRadius = (float) configJson.getDouble("backgroundImageBorderRadius");
            // The opt calls fall back to an empty URL and a size of 22 when the key is absent.
            favouriteIconUrl = configJson.optString("favouriteIconUrl", "");
            favouriteIconSize = configJson.optInt("favouriteIconSize", 22);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public StoryConfig() {
        // Leave all default
    }
}
