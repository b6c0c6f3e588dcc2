/*
 * Builds a Campaign of type STUDY, then replaces its trigger events, user filters and id with the
 * triggerEvents, userFilters and studyId keys; a missing key is logged and skips every later
 * assignment.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.TextHelpers;

public class Study extends Campaign {

    public Study(JSONObject studyJson) {
        super(studyJson);
        try {
            this.type = "STUDY";
            this.triggerEvents = TextHelpers.toStringList(studyJson.getJSONArray("triggerEvents"));
            this.userFilters = UserFilter.fromJsonArray(studyJson.getJSONArray("userFilters"));
            this.id = studyJson.getString("studyId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
