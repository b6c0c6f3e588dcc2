package so.plotline.insights.Models;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a flow: what to show (type and layout), where (an element, for positioned types),
 * after how long, and with which close button and badge/sheet properties.
 */
public class FlowStep {
    /**
     * Types shown at an element's position, always through the element lookup.
     */
    public static final List<String> POSITION_TYPES = Arrays.asList("BADGE");

    public String stepId = "", type = "";
    /**
     * Not read from the JSON; JourneyFlow sets it to the step's place in the array.
     */
    public Integer stepIndex = 0;
    public Layout layout = new Layout();
    public String fragmentId = "", elementId = "";
    public Integer viewMargin = 0;
    public Integer delaySeconds = 0;
    public Boolean showCloseButton = false;
    public String closeButtonColor = "";
    public String audioUrl = "";
    /**
     * These defaults also remain when parsing stops at a missing required key.
     */
    public Integer closeButtonSize = 24, closeButtonPadding = 8;
    public JSONObject variables = new JSONObject();
    public Properties properties = new Properties();

    public static class Properties {
        /**
         * maxWidth is 400 unless properties gives one.
         */
        public Integer horizontalOffset = 0, verticalOffset = 0, maxWidth = 400;
        public String text = "";
        public Style style = new Style();
    }

    public static class Style {
        public String backgroundColor = "", textColor = "";
        public Integer borderRadius = 0;
    }

    /**
     * "stepId", "type" and "layout" are required: a missing one stops parsing there, and the rest
     * keep their defaults. Every other key is optional; "delay" is in seconds.
     */
    public FlowStep(JSONObject stepJson) {
        try {
            stepId = stepJson.getString("stepId");
            // Checked against POSITION_TYPES to decide whether the step needs an element.
            type = stepJson.getString("type");
            layout = new Layout(stepJson.getJSONObject("layout"));
            fragmentId = stepJson.optString("fragmentId", "");
            elementId = stepJson.optString("elementId", "");
            // optInt converts numeric strings and truncates decimals, so a "delay" of 2.9 gives 2
            // seconds. A non-numeric value gives the default.
            viewMargin = stepJson.optInt("viewMargin", 0);
            delaySeconds = stepJson.optInt("delay", 0);
            showCloseButton = stepJson.optBoolean("showCloseButton", false);
            closeButtonColor = stepJson.optString("closeButtonColor", "");
            audioUrl = stepJson.optString("audioUrl", "");
            closeButtonSize = stepJson.optInt("closeButtonSize", 24);
            closeButtonPadding = stepJson.optInt("closeButtonPadding", 8);
            // A missing or non-object "variables" keeps the empty object.
            if (stepJson.optJSONObject("variables") != null)
                variables = stepJson.getJSONObject("variables");
            JSONObject propertiesJson = stepJson.optJSONObject("properties");
            // Without "properties", every Properties default stays. The same holds for a missing
            // "style" below.
            if (propertiesJson != null) {
                properties.horizontalOffset = propertiesJson.optInt("horizontalOffset", 0);
                properties.verticalOffset = propertiesJson.optInt("verticalOffset", 0);
                properties.maxWidth = propertiesJson.optInt("maxWidth", 400);
                properties.text = propertiesJson.optString("text", "");
                JSONObject styleJson = propertiesJson.optJSONObject("style");
                if (styleJson != null) {
                    properties.style.backgroundColor = styleJson.optString("backgroundColor", "");
                    properties.style.textColor = styleJson.optString("textColor", "");
                    properties.style.borderRadius = styleJson.optInt("borderRadius", 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public FlowStep() {
        // Leave all default
    }
}
