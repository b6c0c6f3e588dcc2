/*
 * Holds no floater settings; its JSON constructor reads no keys.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class FloaterSettings {
    public FloaterSettings(JSONObject floaterJson) {
    }

    public FloaterSettings() {
        // Leave all default
    }
}
