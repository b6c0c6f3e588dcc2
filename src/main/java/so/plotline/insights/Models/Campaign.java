package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.ItemValidator;
import so.plotline.insights.Helpers.TextHelpers;

/**
 * What flows, studies and widgets share. Every key is optional, so subclasses can read their own
 * id keys afterwards. properties maps an event name to the property filters on it.
 */
public class Campaign {
    public String id, type;
    public List<String> triggerEvents = new ArrayList<>();
    public List<UserFilter> userFilters = new ArrayList<>();
    public JSONObject properties = new JSONObject();
    /**
     * Control-group parameters added to this campaign's analytics events; null when none.
     */
    public JSONObject controlGroup;

    public interface EligibilityListener {
        void onResult(List<Campaign> eligibleCampaigns, List<Campaign> ineligibleCampaigns);
    }

    /**
     * A parse failure is only printed: fields read before it keep their values, and later ones
     * keep their defaults.
     */
    public Campaign(JSONObject campaignJson) {
        try {
            id = UserFilter.opt(campaignJson, "id");
            type = UserFilter.opt(campaignJson, "type");
            // Checked first so that a missing or non-array key keeps the empty list instead of
            // throwing.
            if (campaignJson.optJSONArray("triggerEvents") != null)
                triggerEvents = TextHelpers.toStringList(campaignJson.getJSONArray("triggerEvents"));
            if (campaignJson.optJSONArray("userFilters") != null)
                userFilters = UserFilter.fromJsonArray(campaignJson.getJSONArray("userFilters"));
            if (campaignJson.optJSONObject("properties") != null)
                properties = campaignJson.getJSONObject("properties");
            // optJSONObject gives null when the key is missing or is not an object.
            controlGroup = campaignJson.optJSONObject("controlGroup");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the campaigns by whether the stored user data passes their user filters, then hands
     * both lists to the listener, on the calling thread.
     */
    public static void checkEligibility(List<? extends Campaign> campaigns, EligibilityListener listener) {
        List<Campaign> eligible = new ArrayList<>();
        List<Campaign> ineligible = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            // Decided synchronously. Both lists keep the input order.
            if (ItemValidator.validate(campaign.userFilters)) eligible.add(campaign);
            else ineligible.add(campaign);
        }
        // The listener is called even for an empty list, with two empty lists.
        listener.onResult(eligible, ineligible);
    }
}
