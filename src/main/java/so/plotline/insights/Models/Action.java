package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a tap on a layout node does, in FlowManager's terms. The default does nothing: every field
 * is "".
 */
public class Action {
    public String action = "", effect = "", target = "", platform = "";

    /**
     * "action" and "effect" are required; "target" and "platform" default to "".
     */
    public Action(JSONObject actionJson) throws JSONException {
        // A missing "action" or "effect" throws to the caller, so no partly filled Action is
        // returned.
        action = actionJson.getString("action");
        effect = actionJson.getString("effect");
        target = actionJson.optString("target", "");
        platform = actionJson.optString("platform", "");
    }

    public Action() {
        // Leave all default
    }
}
