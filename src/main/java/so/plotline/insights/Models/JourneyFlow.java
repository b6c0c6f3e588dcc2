package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A flow: a campaign with its steps, and the journey and variant it belongs to (null when none).
 * hasBeenShown is set once the flow has been shown.
 */
public class JourneyFlow extends Campaign {
    public String journeyId, variant;
    public boolean hasBeenShown = false;
    public List<FlowStep> steps = new ArrayList<>();

    /**
     * type defaults to "FLOW". Each entry of "steps" becomes a FlowStep numbered by its place.
     */
    public JourneyFlow(JSONObject flowJson) {
        super(flowJson);
        // Set after super, which leaves type null when the key is missing.
        if (type == null) type = "FLOW";
        journeyId = UserFilter.opt(flowJson, "journeyId");
        variant = UserFilter.opt(flowJson, "variant");
        JSONArray stepsJson = flowJson.optJSONArray("steps");
        for (int i = 0; stepsJson != null && i < stepsJson.length(); i++) {
            JSONObject stepJson = stepsJson.optJSONObject(i);
            // Non-object entries are skipped, but stepIndex keeps the array position: steps [a, 5,
            // b] give indices 0 and 2.
            if (stepJson == null) continue;
            FlowStep step = new FlowStep(stepJson);
            step.stepIndex = i;
            steps.add(step);
        }
    }
}
