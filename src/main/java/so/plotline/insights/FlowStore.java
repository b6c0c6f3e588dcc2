package so.plotline.insights;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Models.JourneyFlow;
import so.plotline.insights.Tasks.DecisionTask;

/**
 * Holds the flows the backend sent, by flow id, and the flow and journey of the step being shown.
 */
public class FlowStore {
    /**
     * ConcurrentHashMap rejects null keys, hence the id check in addFlows.
     */
    public final Map<String, JourneyFlow> flowsById = new ConcurrentHashMap<>();
    /**
     * Start empty, never null.
     */
    public String flowId = "";
    public String journeyId = "";

    /**
     * A flow with an id already held replaces the earlier one. DECISION flows also go to the
     * decision task.
     */
    public void addFlows(JSONArray flows) {
        if (flows == null) return;
        for (int i = 0; i < flows.length(); i++) {
            try {
                JourneyFlow flow = new JourneyFlow(flows.getJSONObject(i));
                // A flow without an id is not stored but is still routed below.
                if (flow.id != null) flowsById.put(flow.id, flow);
                DecisionTask.routeFlow(flow);
            } catch (JSONException e) {
                // One bad entry is skipped; the remaining flows still load.
                e.printStackTrace();
            }
        }
    }
}
