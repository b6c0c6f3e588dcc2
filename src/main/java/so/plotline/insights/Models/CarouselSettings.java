/*
 * Holds no carousel settings; its JSON constructor reads no keys.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class CarouselSettings {
    public CarouselSettings(JSONObject carouselJson) {
    }

    public CarouselSettings() {
        // Leave all default
    }
}
