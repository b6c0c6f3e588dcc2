/*
 * Holds decision flows and regularly asks Campaign.checkEligibility which of them now pass. Flows
 * come in through routeFlow or addFlow and leave through removeCampaign once a verdict is tracked.
 * The list is guarded by lock, and each evaluation works on a snapshot copy. The constructor
 * starts a single-thread scheduler that runs the evaluation every intervalSeconds, starting one
 * interval after construction, until shutdownScheduler or stop is called.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.JourneyFlow;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;

public class DecisionTask {
    /**
     * Has one worker thread, and fixed-rate runs never overlap one another.
     */
    final public ScheduledExecutorService scheduler;
    final public int intervalSeconds;
    /**
     * Guards decisionFlows for adds, removals and the snapshot copy.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public List<Campaign> decisionFlows = new ArrayList<>();

    /**
     * intervalTime must be positive, because scheduleAtFixedRate rejects a period of zero or less.
     */
    public DecisionTask(int intervalTime) {
        this.intervalSeconds = intervalTime;
        scheduler = Executors.newScheduledThreadPool(1);
        DebugHelper.log("DecisionTask initialized with intervalTime:"+intervalTime);

        schedulePeriodicEvaluation();
    }

    /**
     * Static entry point through the Plotline singleton. It does nothing before a DecisionTask
     * exists and ignores flows whose type is not DECISION.
     */
    public static void routeFlow(JourneyFlow journeyFlow) {
        if(Plotline.getInstance().getDecisionTask() == null)
            return;

        String type = journeyFlow.type;
        if(type != null && type.equals("DECISION")) {
            Plotline.getInstance().getDecisionTask().addFlow(journeyFlow);
        }
    }

    static public void stop() {
        if(Plotline.getInstance().getDecisionTask() == null)
            return;

        try {
            Plotline.getInstance().getDecisionTask().shutdownScheduler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flows are deduplicated by id, so adding the same flow twice keeps one entry. The type is
     * checked again here for direct callers, and a null type throws, with the lock still released
     * by finally.
     */
    public void addFlow(JourneyFlow campaign) {
        lock.lock();
        boolean duplicateFlow = false;
        for (Campaign c : decisionFlows) {
            if(c.id.equals(campaign.id)) duplicateFlow = true;
        }
        try {
            if(campaign.type.equals("DECISION") && !duplicateFlow) {
                DebugHelper.log("Adding Decision Flow: "+campaign.id);
                decisionFlows.add(campaign);
            }
        } finally {
            lock.unlock();
        }
    }

    public void removeCampaign(Campaign campaign) {
        lock.lock();
        DebugHelper.log("Removing Decision Flow: "+campaign.id);
        try {
            Iterator<Campaign> iterator = decisionFlows.iterator();
            while (iterator.hasNext()) {
                Campaign decisionFlow = iterator.next();
                if (decisionFlow.id.equals(campaign.id)) {
                    // Removing through the list makes the iterator unusable, so the loop must
                    // break right after. Only the first entry with a matching id is removed.
                    decisionFlows.remove(decisionFlow);
                    break; // Exit the loop after removing the matching journey
                }
            }
        } finally {
            lock.unlock();  // Always release the lock
        }
    }

    public void evaluateDecisionFlows() {
        List<Campaign> decisionCampaigns;
        lock.lock();
        try {
            // Copies under the lock so checkEligibility can run without holding it while other
            // threads add or remove flows.
            decisionCampaigns = new ArrayList<>(decisionFlows);
        } finally {
            lock.unlock();
        }
        Campaign.checkEligibility(decisionCampaigns, (eligibleCampaigns, ineligibleCampaigns) -> {
            for (Campaign campaign : eligibleCampaigns) {
                // An eligible flow is removed even when the flow store has no entry for it; the
                // yes action is tracked only when it does.
                removeCampaign(campaign);
                JourneyFlow flow = Plotline.getInstance().getFlowStore().flowsById.get(campaign.id);
                if (flow != null) {
                    ApiRequests.trackFlowAction(campaign.id, null, flow.variant, "decision", "yes", false, null);
                }
            }

            for (Campaign campaign : ineligibleCampaigns) {
                JourneyFlow flow = Plotline.getInstance().getFlowStore().flowsById.get(campaign.id);
                // An ineligible flow that has already been shown, or that is missing from the
                // store, stays in the list and is evaluated again on the next run.
                if (flow != null && !flow.hasBeenShown) {
                    removeCampaign(campaign);
                    ApiRequests.trackFlowAction(campaign.id, null, flow.variant, "decision", "no", false, null);
                }
            }
        });
    }

    public final void schedulePeriodicEvaluation() {
        scheduler.scheduleAtFixedRate(() -> {
            // Catching everything matters here: if one run throws, scheduleAtFixedRate cancels all
            // later runs.
            try {
                DebugHelper.log("Scheduled Decision Flows: "+decisionFlows.size());
                if(!decisionFlows.isEmpty())
                    evaluateDecisionFlows();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    public final void shutdownScheduler() {
        // Lets a running evaluation finish but starts no new ones. An executor cannot be
        // restarted, so a new DecisionTask is needed after this.
        scheduler.shutdown();
    }
}
