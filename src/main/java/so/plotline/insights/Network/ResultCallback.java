/*
 * Receives the JSON answer of one backend request in a single call.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface ResultCallback {
    void onResult(JSONObject result);
}
