/*
 * Builds a Campaign of type WIDGET from JSON, reading clientElementId as required and other keys
 * as optional, then parsing either a flow step or stories content chosen by widgetType.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends Campaign {

    public FlowStep widgetStep;
    public StoriesContent content = new StoriesContent();
    public String widgetType = "DEFAULT";
    public String clientElementId;
    public Long ttl = 86400000L;
    public Boolean inTargetGroup = true;

    public Widget(JSONObject widgetJson) {
        super(widgetJson);
        try {
            type = "WIDGET";
            if (widgetJson.has("widgetId"))
                id = widgetJson.getString("widgetId");
            // If this key is missing, the throw skips all later assignments, so userFilters,
            // widgetType, ttl, inTargetGroup and content stay as they were.
            clientElementId = widgetJson.getString("clientElementId");
            if (widgetJson.has("userFilters"))
                userFilters = UserFilter.fromJsonArray(widgetJson.getJSONArray("userFilters"));
            else
                userFilters = new ArrayList<>();
            if (widgetJson.has("widgetType"))
                widgetType = widgetJson.getString("widgetType");
            if (widgetJson.has("ttl"))
                ttl = widgetJson.getLong("ttl");
            inTargetGroup = widgetJson.optBoolean("inTargetGroup", true);
            // DEFAULT requires widgetStep and STORIES requires content; any other type parses
            // neither, leaving widgetStep null and content at its default.
            switch (widgetType) {
                case "DEFAULT":
                    widgetStep = new FlowStep(widgetJson.getJSONObject("widgetStep"));
                    break;
                case "STORIES":
                    content = new StoriesContent(widgetJson.getJSONObject("content"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
