/*
 * Parses video player options from JSON: autoplay, repeat, the play, pause, mute and unmute icon
 * URLs and defaultMute are required, and the rest are optional. There is no validity flag and
 * parse errors are swallowed silently, so callers get an object whose unread fields hold defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSettings {
    public Boolean autoplay = true, repeat = true,
            defaultMute = false, isBackground = false;
    public String playButtonUrl = "", pauseButtonUrl = "",
            muteUrl = "", unmuteUrl = "",
            minimizeUrl = "", expandUrl = "", closeButtonUrl = "", loadingUrl = "";
    public int pipWidth = 200, minPipIconSize = 36, maxPipIconSize = 40, pipIconMargin = 10, pipPositionX = 0, pipPositionY = 0;
    public Boolean repeatDefault = true;

    public VideoSettings(JSONObject videoSettingsJson) {
        try {
            // Keys are read in order, so a failure leaves earlier fields set: for example, without
            // muteUrl, autoplay, repeat and the play and pause URLs come from JSON, while
            // unmuteUrl, defaultMute and every optional key such as pipWidth keep defaults, even
            // if present.
            autoplay = videoSettingsJson.getBoolean("autoplay");
            repeat = videoSettingsJson.getBoolean("repeat");
            playButtonUrl = videoSettingsJson.getString("playButtonUrl");
            pauseButtonUrl = videoSettingsJson.getString("pauseButtonUrl");
            muteUrl = videoSettingsJson.getString("muteUrl");
            unmuteUrl = videoSettingsJson.getString("unmuteUrl");
            defaultMute = videoSettingsJson.getBoolean("defaultMute");
            if (videoSettingsJson.has("isBackground"))
                isBackground = videoSettingsJson.getBoolean("isBackground");
            if (videoSettingsJson.has("minimizeUrl"))
                minimizeUrl = videoSettingsJson.getString("minimizeUrl");
            if (videoSettingsJson.has("expandUrl"))
                expandUrl = videoSettingsJson.getString("expandUrl");
            if (videoSettingsJson.has("closeButtonUrl"))
                closeButtonUrl = videoSettingsJson.getString("closeButtonUrl");
            // Each pip size is read as an int only when present, otherwise keeping its default,
            // e.g. pipWidth 200.
            if (videoSettingsJson.has("pipWidth"))
                pipWidth = videoSettingsJson.getInt("pipWidth");
            if (videoSettingsJson.has("minPipIconSize"))
                minPipIconSize = videoSettingsJson.getInt("minPipIconSize");
            if (videoSettingsJson.has("maxPipIconSize"))
                maxPipIconSize = videoSettingsJson.getInt("maxPipIconSize");
            if (videoSettingsJson.has("pipIconMargin"))
                pipIconMargin = videoSettingsJson.getInt("pipIconMargin");
            if(videoSettingsJson.has("loadingUrl"))
                loadingUrl = videoSettingsJson.getString("loadingUrl");
        } catch (JSONException e) {

        }
    }

    public VideoSettings() {
        // Leave all default
    }
}
