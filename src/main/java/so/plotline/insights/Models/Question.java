/*
 * Parses one survey question from JSON into public fields that the survey views read directly
 * after construction.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One survey question. questionType picks the view (SurveySession); options is null when the JSON
 * has none. Missing text keys read as "", so the views can compare them with "".
 */
public class Question {
    public String id, questionType, title, description, imageUrl, videoUrl, buttonText, hint;
    public String lowLabel, highLabel, lowColor, midColor, highColor;
    public float imageWidth;
    public JSONArray options;
    public int minValue, maxValue;
    public boolean colorScale;
    public Layout layout;

    public Question(JSONObject questionJson) throws JSONException {
        // Only questionId is required; a missing one throws JSONException, which SurveySession
        // catches and then skips the question.
        id = questionJson.getString("questionId");
        questionType = questionJson.optString("questionType");
        title = questionJson.optString("title");
        description = questionJson.optString("description");
        imageUrl = questionJson.optString("imageUrl");
        // imageWidth is 0 when absent or not a number.
        imageWidth = (float) questionJson.optDouble("imageWidth", 0);
        videoUrl = questionJson.optString("videoUrl");
        buttonText = questionJson.optString("buttonText");
        hint = questionJson.optString("hint");
        options = questionJson.optJSONArray("options");
        minValue = questionJson.optInt("minValue", 0);
        // Without either key the scale runs from 0 to 10.
        maxValue = questionJson.optInt("maxValue", 10);
        lowLabel = questionJson.optString("lowLabel");
        highLabel = questionJson.optString("highLabel");
        // colorScale is false when missing; lowColor, midColor and highColor fall back to the
        // fixed hex colours below.
        colorScale = questionJson.optBoolean("colorScale");
        lowColor = questionJson.optString("lowColor", "#E5484D");
        midColor = questionJson.optString("midColor", "#F5A524");
        highColor = questionJson.optString("highColor", "#30A46C");
        JSONObject layoutJson = questionJson.optJSONObject("layout");
        // layout stays null, rather than a default Layout, when the question has no layout object.
        layout = layoutJson != null ? new Layout(layoutJson) : null;
    }
}
