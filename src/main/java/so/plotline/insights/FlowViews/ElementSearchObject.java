package so.plotline.insights.FlowViews;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An element to look for on a web page: the page's host name and the element's id, as the page
 * script of WebElementBridge reads and returns them.
 */
public class ElementSearchObject {
    public String clientFragmentId;
    public String clientElementId;

    public ElementSearchObject(JSONObject json) {
        // Missing keys become "", never null.
        clientFragmentId = json.optString("clientFragmentId", "");
        clientElementId = json.optString("clientElementId", "");
    }

    /**
     * Writes the same two keys the constructor reads, so the object survives a round trip.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("clientFragmentId", clientFragmentId);
            json.put("clientElementId", clientElementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
