/*
 * Builds and sends the SDK's HTTP requests through a Retrofit InsightsApi service, with one static
 * method per endpoint. Each method packs its payload into a JSONObject and passes it as a string,
 * together with the same identity and device values read from the Plotline singleton: API key,
 * user id, locale, OS version, device model, app version, test-user header, screen size, device
 * type, carrier and network. It then enqueues the call asynchronously. Most replies are ignored.
 * initSdk hands its parsed reply to a SessionStore task, fetchTriggeredFlows passes its reply to a
 * ResultCallback, and the flow-action calls merge a returned next flow into the flow store. The
 * push-token and notification methods take their credentials from PreferenceStore instead and
 * return without sending when any stored value is empty.
 */
package so.plotline.insights.Network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Database.PreferenceStore;
import so.plotline.insights.Database.SessionData;
import so.plotline.insights.Database.SessionStore;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.TextHelpers;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.JourneyFlow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EligibleFlowsTask;
import so.plotline.insights.Tasks.TaskExecutor;

public class ApiRequests {
    /**
     * Writes to logcat under the tag "Plotline" in the form "Error in <api>: <error>". For
     * example, logError("Init API", "timeout") logs "Error in Init API: timeout". Only initSdk and
     * removePageCaptureUser report through it.
     */
    public static void logError(String api, String errorString){
        Log.e("Plotline", "Error in " + api + ": " + errorString);
    }

    /**
     * Sends the init request. When a stored session has a response body, that body goes into the
     * payload as oldResponseBody. On a readable JSON reply, the old body, the new reply and the
     * callback are handed to a SessionStore task run by TaskExecutor. The callback is passed on
     * rather than called here. On an error reply, a parse failure or a network failure, this
     * method never reaches it.
     */
    public static void initSdk(final ResultCallback callback) {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();

        SessionData sessionData = SessionStore.getSessionData();
        // Final because the anonymous callback below captures it. It is null both when no session
        // is stored and when the stored session has no body.
        final String oldResponseBody =
                sessionData != null ? sessionData.responseBody : null;
        // When there is no old body, the key is left out entirely, so a first run sends "{}".
        if (oldResponseBody != null) {
            try {
                dataBody.put("oldResponseBody", oldResponseBody);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The argument order must match the InsightsApi.initSdk parameter list; every endpoint in
        // this class repeats this same header sequence. Screen size, carrier and network are
        // converted to strings first.
        Call<ResponseBody> call = service.initSdk(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                try {
                    // Retrofit gives a null body for unsuccessful responses, with the content in
                    // errorBody(). It also gives a null body for empty 204/205 replies, which are
                    // silently ignored here.
                    if(response.body() == null) {
                        if (response.errorBody() != null) {
                            logError("Init API", response.errorBody().string());
                        }
                    } else {
                        // string() consumes the response stream, so the body can be read only this
                        // once.
                        final String responseBody = response.body().string();
                        // Throws JSONException when the reply is not a JSON object. The catch
                        // below logs it, and SessionStore never runs.
                        final JSONObject responseJson = new JSONObject(responseBody);
                        TaskExecutor.executeTask(new SessionStore(
                                oldResponseBody, responseJson, callback
                        ));
                    }
                } catch (IOException | JSONException e) {
                    logError("Init API", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Guards the string concatenation in logError against a missing throwable.
                if(t != null){
                    logError("Init API", t.toString());
                }
            }
        });
    }

    /**
     * Sends one event name to the registerEvent endpoint; the trackEvent endpoint is a different
     * one, used by sendEventsData. propertyKeys, activityName and androidIds are added only when
     * non-null. For example, trackEvent("purchase", ["price"], null, null) sends
     * {"eventName":"purchase","propertyKeys":["price"]}. Replies and failures are ignored.
     */
    public static void trackEvent(String eventName, List<String> propertyKeys, String activityName, List<String> androidIds) {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();
        try {
            dataBody.put("eventName", eventName);
            // Put event property keys into propertyKeys array
            if(propertyKeys != null) {
                JSONArray propertyKeysArr = new JSONArray();
                for (String propertyKey : propertyKeys) {
                    propertyKeysArr.put(propertyKey);
                }
                dataBody.put("propertyKeys", propertyKeysArr);
            }
            if(activityName != null) {
                dataBody.put("activityName", activityName);
            }
            if(androidIds != null) {
                JSONArray androidIdsArr = new JSONArray();
                for (String androidId : androidIds) {
                    androidIdsArr.put(androidId);
                }
                dataBody.put("androidIds", androidIdsArr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.registerEvent(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Response handling not needed
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Sends the given array unchanged under "attributes". With Android's JSONObject, putting a
     * null value removes the key, so a null array sends "{}". Replies and failures are ignored.
     */
    public static void updateUserAttributes(JSONArray attributes) {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();
        try {
            dataBody.put("attributes", attributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.registerAttribute(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Response handling not needed
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Records one answer for a study question. A null isCompleted is dropped from the payload
     * rather than sent as false, because putting null removes the key. Fire-and-forget.
     */
    public static void submitStudyAnswer(String studyId, String questionId, JSONArray answer, Boolean isCompleted) {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();
        try {
            dataBody.put("studyId", studyId);
            dataBody.put("questionId", questionId);
            dataBody.put("answer", answer);
            dataBody.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.saveResponse(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Response handling not needed
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * First step of a page-image upload. It asks for an upload URL with operation "putObject" and
     * hands the reply, the local image path and the callback to UploadUrlCallback, which handles
     * what follows. Unlike the other requests, this one also passes getTestUserToken, placed
     * between the test-user header and the screen width. It uses getLongTimeoutRetrofit rather
     * than getDefaultRetrofit.
     */
    public static void uploadPageImage(String clientPageId, String imgFile, final ResultCallback callback) {
        InsightsApi service = RetrofitClient.getLongTimeoutRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();
        try {
            dataBody.put("clientPageId", clientPageId);
            dataBody.put("operation", "putObject");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.getPageUploadUrl(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                plotline.getTestUserToken(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new UploadUrlCallback(imgFile, callback));
    }

    /**
     * Registers a captured page. imgPath is sent as "pageImage" and sits beside its dimensions,
     * element list and orientation. The signature takes height before width, so callers must keep
     * that order. On failure it only writes a debug log.
     */
    public static void registerPage(String imgPath, String clientPageId, int pageHeight, int pageWidth, JSONArray pageElements, String pageOrientation) {
        InsightsApi service = RetrofitClient.getLongTimeoutRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();
        try {
            dataBody.put("clientPageId", clientPageId);
            dataBody.put("pageImage", imgPath);
            dataBody.put("pageHeight", pageHeight);
            dataBody.put("pageWidth", pageWidth);
            dataBody.put("pageElements", pageElements);
            dataBody.put("pageOrientation", pageOrientation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call = service.registerPage(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Response handling not needed
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // There is no separator between the text and the throwable, so the message reads
                // "Error in Page Register" followed directly by the error.
                Log.d("Plotline","Error in Page Register" + t.toString());
            }
        });
    }


    /**
     * Works in two stages. On the caller's thread, it collects the unique trigger events and the
     * merged filter keys of all eligible campaigns. EligibleFlowsTask, run by TaskExecutor, then
     * gathers attribute data for those and calls the lambda. The lambda builds the payload, sends
     * triggerCampaign and passes the parsed reply to the callback. The callback is not called on
     * an empty or unsuccessful reply, on a parse failure or on a network failure.
     */
    public static void fetchTriggeredFlows(
            final List<Campaign> eligibleCampaigns, String triggerEvent,
            final JSONObject properties, final ResultCallback callback) {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        final Plotline plotline = Plotline.getInstance();

        // Create a set of all unique trigger events and filter keys
        Set<String> triggerEvents = new HashSet<>();
        HashMap<String, Set<String>> propertyKeys = new HashMap<>();
        for (Campaign campaign: eligibleCampaigns) {
            triggerEvents.addAll(campaign.triggerEvents);
            // Each campaign's filter keys from extractFilterKeys are folded by mergeKeys into one
            // shared map of sets. That way each key appears once however many campaigns use it.
            TextHelpers.mergeKeys(propertyKeys, TextHelpers.extractFilterKeys(campaign.properties));
        }
        TaskExecutor.executeTask(new EligibleFlowsTask(
                new ArrayList<>(triggerEvents), propertyKeys,
                (attributesData, eventAttributesData) -> {
                        JSONObject dataBody = new JSONObject();

                        JSONArray flowIds = new JSONArray();
                        JSONArray scheduledFlowIds = new JSONArray();
                        JSONArray campaignIds = new JSONArray();
                        JSONArray campaignStepIds = new JSONArray();
                        JSONObject userAttributes = new JSONObject();
                        try {
                            for (Campaign campaign: eligibleCampaigns) {
                                // Sorts each campaign into a payload array by type. A FLOW with a
                                // journeyId goes to journeyFlowIds as a {journeyId, flowId} pair,
                                // and a FLOW without one goes to flowIds. STUDY goes to studyIds
                                // and JOURNEY to journeyIds; any other type is skipped. Example: a
                                // FLOW "f1" in journey "j1" plus a STUDY "s1" give journeyFlowIds
                                // [{"journeyId":"j1","flowId":"f1"}] and studyIds ["s1"], with
                                // flowIds and journeyIds left empty.
                                switch (campaign.type) {
                                    case "FLOW":
                                        // The cast requires every FLOW campaign to be a
                                        // JourneyFlow. A ClassCastException is not a
                                        // JSONException, so the catch below would not stop it.
                                        JourneyFlow journeyFlow = (JourneyFlow) campaign;
                                        if(journeyFlow.journeyId != null) {
                                            JSONObject campaignStep = new JSONObject();
                                            campaignStep.put("journeyId", journeyFlow.journeyId);
                                            campaignStep.put("flowId", journeyFlow.id);
                                            campaignStepIds.put(campaignStep);
                                        } else {
                                            flowIds.put(journeyFlow.id);
                                        }
                                        break;
                                    case "STUDY":
                                        scheduledFlowIds.put(campaign.id);
                                        break;
                                    case "JOURNEY":
                                        campaignIds.put(campaign.id);
                                        break;
                                }
                            }
                            // Attributes are keyed by name, so a later entry with the same name
                            // overwrites an earlier one.
                            for (AttributeEntry attrib: attributesData) {
                                userAttributes.put(attrib.name, attrib.value);
                            }
                            JSONObject eventAttributes = new JSONObject(eventAttributesData);
                            dataBody.put("flowIds", flowIds);
                            dataBody.put("studyIds", scheduledFlowIds);
                            dataBody.put("journeyIds", campaignIds);
                            dataBody.put("journeyFlowIds", campaignStepIds);
                            dataBody.put("triggerEvent", triggerEvent);
                            // A null properties object is replaced with {}, so the "properties"
                            // key is always present.
                            if(properties != null) {
                                dataBody.put("properties", properties);
                            } else {
                                dataBody.put("properties", new JSONObject());
                            }
                            dataBody.put("userAttributes", userAttributes);
                            dataBody.put("eventAttributes", eventAttributes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Call<ResponseBody> call = service.triggerCampaign(
                                plotline.getApiKey(),
                                plotline.getDefaultAttributes().getUserId(),
                                plotline.getsLocale(),
                                plotline.getDefaultAttributes().getOsVersion(),
                                plotline.getDefaultAttributes().getDeviceModel(),
                                plotline.getDefaultAttributes().getAppVersion(),
                                plotline.getIsTestUserHeader(),
                                String.valueOf(DisplayUtils.getScreenWidth()),
                                String.valueOf(DisplayUtils.getScreenHeight()),
                                TextHelpers.getDeviceType(),
                                String.valueOf(TextHelpers.getCarrier()),
                                String.valueOf(TextHelpers.getNetwork()),
                                dataBody.toString()
                        );
                        // The reply goes straight to the callback as a whole JSONObject; this
                        // method does not read any of its fields.
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                                if(response.body() == null) {
                                    return;
                                }
                                try {
                                    final String responseBody = response.body().string();
                                    final JSONObject responseJson = new JSONObject(responseBody);
                                    callback.onResult(responseJson);

                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                            }
                        });
                }
        ));
    }

    /**
     * Does two separate things. It records the action through saveFlowAction and, when the reply
     * carries data.nextFlow, adds that flow to the flow store. It also tracks a local analytics
     * event right after enqueueing, without waiting for the server, so the event is recorded even
     * when the request fails.
     */
    public static void trackFlowAction(String flowId, String stepId, String journeyId, String actionType,
                                String action, Boolean isCompleted, String actionProperties) {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();

        try {
            dataBody.put("flowId", flowId);
            dataBody.put("stepId", stepId);
            dataBody.put("actionType", actionType);
            dataBody.put("action", action);
            dataBody.put("isCompleted", isCompleted);
            // actionProperties is sent as a JSON string, not a nested object. Null or empty
            // strings leave the key out.
            if (actionProperties != null && !actionProperties.isEmpty()) {
                dataBody.put("actionProperties", actionProperties);
            }
            // Likewise, a missing or empty journeyId is omitted rather than sent as "".
            if (journeyId != null && !journeyId.isEmpty()) {
                dataBody.put("journeyId", journeyId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.saveFlowAction(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if(response.body() == null) {
                    return;
                }
                try {
                    String resBody = response.body().string();
                    JSONObject resJson = new JSONObject(resBody);
                    // getJSONObject throws when "data" or "nextFlow" is absent or not an object.
                    // The catch below absorbs that, so a reply without a next flow simply adds
                    // nothing.
                    JSONObject flow = resJson.getJSONObject("data").getJSONObject("nextFlow");
                    JSONArray flows = new JSONArray();
                    // addFlows takes an array, so the single next flow is wrapped in a one-element
                    // array.
                    flows.put(flow);
                    Plotline.getInstance().getFlowStore().addFlows(flows);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

        // Event track for flow analytics
        try {
            // Is null when the flow is not in the store, and then no control-group parameters are
            // attached to the event.
            Campaign flowCampaign =
                    Plotline.getInstance().getFlowStore()
                            .flowsById.get(flowId);
            JSONObject controlParams = flowCampaign != null ? flowCampaign.controlGroup : null;

            String flowEventName = "Plotline Flow Shown";
            JSONObject jsonFlowProps = new JSONObject();
            jsonFlowProps.put("flowId", flowId);
            jsonFlowProps.put("stepId", stepId);
            // With actionType "show", the event is "Plotline Flow Shown" and carries flowId and
            // stepId. Any other value gives "Plotline Flow Action" and adds actionType and
            // actionId. A null actionType throws here and is caught below, so no event is tracked,
            // although the request above has already been sent.
            if(!actionType.equals("show")) {
                // Not flow shown event
                flowEventName = "Plotline Flow Action";
                jsonFlowProps.put("actionType", actionType);
                jsonFlowProps.put("actionId", action);
            }
            // Put action properties in flow properties
            if (actionProperties != null && !actionProperties.isEmpty()) {
                // Copies each action property into the event as a string, because getString
                // converts numbers and booleans to text; for example, {"rating":5} adds
                // "rating":"5". A property named flowId or stepId would overwrite those fields.
                // Invalid JSON throws and skips the whole event.
                JSONObject jsonActionProps = new JSONObject(actionProperties);
                Iterator<String> iterator = jsonActionProps.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonActionProps.getString(key);
                    jsonFlowProps.put(key, value);
                }
            }
            TextHelpers.trackPlotlineEvent(flowEventName, jsonFlowProps, controlParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a control-group assignment through the flow-action endpoint. widgetId is used as
     * both flowId and stepId, with actionType "show", an empty action and isCompleted false. Reply
     * handling matches trackFlowAction, so a returned nextFlow is also added to the flow store.
     * Afterwards it tracks "Plotline Control Group Assigned" carrying only the flowId.
     */
    public static void trackControlGroup(String widgetId) {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();

        try {
            dataBody.put("flowId", widgetId);
            dataBody.put("stepId", widgetId);
            dataBody.put("actionType", "show");
            dataBody.put("action", "");
            dataBody.put("isCompleted", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.saveFlowAction(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if(response.body() == null) {
                    return;
                }
                try {
                    String resBody = response.body().string();
                    JSONObject resJson = new JSONObject(resBody);
                    JSONObject flow = resJson.getJSONObject("data").getJSONObject("nextFlow");
                    JSONArray flows = new JSONArray();
                    flows.put(flow);
                    Plotline.getInstance().getFlowStore().addFlows(flows);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

        // Event track for flow control group
        try {
            Campaign flowCampaign =
                    Plotline.getInstance().getFlowStore()
                            .flowsById.get(widgetId);
            // Same lookup as in trackFlowAction; a widget missing from the flow store gives null
            // parameters.
            JSONObject controlParams = flowCampaign != null ? flowCampaign.controlGroup : null;

            String flowEventName = "Plotline Control Group Assigned";
            JSONObject jsonFlowProps = new JSONObject();
            jsonFlowProps.put("flowId", widgetId);
            TextHelpers.trackPlotlineEvent(flowEventName, jsonFlowProps, controlParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the saveFlowAction endpoint, but with storyId and slideId keys in place of flowId and
     * stepId. The reply is ignored. It then tracks "Plotline Story Shown" for actionType "show",
     * or "Plotline Story Action" with actionType and actionId for anything else. This event never
     * carries control-group parameters.
     */
    public static void trackStoryAction(String storyId, String slideId, String actionType, String action, Boolean isCompleted) {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();

        try {
            dataBody.put("storyId", storyId);
            dataBody.put("slideId", slideId);
            dataBody.put("actionType", actionType);
            dataBody.put("action", action);
            dataBody.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.saveFlowAction(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

        // Event track for story analytics
        try {
            String flowEventName = "Plotline Story Shown";
            JSONObject jsonFlowProps = new JSONObject();
            jsonFlowProps.put("storyId", storyId);
            jsonFlowProps.put("slideId", slideId);
            // A null actionType throws here and is caught below, so the story event is skipped
            // while the request still goes out.
            if(!actionType.equals("show")) {
                // Not story shown event
                flowEventName = "Plotline Story Action";
                jsonFlowProps.put("actionType", actionType);
                jsonFlowProps.put("actionId", action);
            }
            TextHelpers.trackPlotlineEvent(flowEventName, jsonFlowProps, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a batch of events under "eventsData" to the trackEvent endpoint. Both callbacks are
     * empty, so a failed batch is not retried or reported here.
     */
    public static void sendEventsData(JSONArray eventDataList) {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();

        try {
            dataBody.put("eventsData", eventDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.trackEvent(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Registers a push token using the endpoint, API key, user id and app version stored in
     * PreferenceStore, and returns early when any of them is empty. The request is skipped when
     * the token matches the one stored for this platform and the stored user id matches
     * "lastKnownUserId" plus the platform. For "fcm", that compares against "fcmToken" and
     * "lastKnownUserIdfcm".
     */
    public static void registerPushToken(final Context context, final String token, final String platform) {
        final Plotline plotline = Plotline.getInstance();
        final String endpoint = PreferenceStore.getString(context, "endpoint", "");
        final String apiKey = PreferenceStore.getString(context, "apiKey", "");
        final String userId = PreferenceStore.getString(context, "userId", "");
        final String appVersion = PreferenceStore.getString(context, "appVersion", "");
        final String lastKnownUserId = PreferenceStore.getString(context, "lastKnownUserId" + platform, "");

        if (endpoint.isEmpty() || apiKey.isEmpty() || userId.isEmpty() || appVersion.isEmpty()) {
            // Not initialized so no need to sync
            return;
        }

        // Use the endpoint stored in shared prefs
        Plotline.getInstance().setEndpoint(endpoint);
        // Runs after the stored endpoint is set and before the service is created below, so both
        // are in place for the request.
        plotline.useStoredUser(context);

        // For a platform other than "fcm" or "huawei", prevToken stays "" and nothing is saved on
        // success. Such tokens are therefore sent again on every call unless the token itself is
        // "".
        String prevToken = "";
        switch (platform) {
            case "fcm":
                prevToken = PreferenceStore.getString(context, "fcmToken", "");
                break;
            case "huawei":
                prevToken = PreferenceStore.getString(context, "huaweiToken", "");
                break;
        }
        // A null token never equals prevToken, so it always proceeds to send.
        if (prevToken.equals(token) && userId.equals(lastKnownUserId)) {
            // Token already synced
            return;
        }

        JSONObject dataBody = new JSONObject();

        try {
            dataBody.put("token", token);
            dataBody.put("platform", platform);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        // Passes the stored apiKey, userId and appVersion rather than the singleton's values, so
        // the request matches the stored credentials checked above.
        Call<ResponseBody> call = service.registerPushToken(
                apiKey,
                userId,
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                appVersion,
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Only a 2xx reply records the token and user. After a failure nothing is saved,
                // so the next call with the same token sends it again.
                if (response.isSuccessful()) {
                    // Save token in prefs
                    switch (platform) {
                        case "fcm":
                            PreferenceStore.putString(context, "fcmToken", token);
                            break;
                        case "huawei":
                            PreferenceStore.putString(context, "huaweiToken", token);
                            break;
                    }
                    // The user id saved is the stored one the token was sent for and checked above.
                    PreferenceStore.putString(context, "lastKnownUserId" + platform,
                            userId);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Reports whether push permission was granted, using getLongTimeoutRetrofit. A null granted
     * removes the key, so "{}" is sent. Fire-and-forget.
     */
    public static void sendPermissionStatus(Boolean granted) {
        final InsightsApi service = RetrofitClient.getLongTimeoutRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();
        JSONObject dataBody = new JSONObject();

        try {
            dataBody.put("granted", granted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Call<ResponseBody> call = service.savePushPermission(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {}
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * Uses the same stored-credential guard and endpoint setup as registerPushToken, but with no
     * check against earlier sends, so every call with stored credentials sends a request. Replies
     * and failures are ignored.
     */
    public static void trackNotificationAction(Context context, String notificationId, String campaignId, String actionType) {
        final Plotline plotline = Plotline.getInstance();
        final String endpoint = PreferenceStore.getString(context, "endpoint", "");
        final String apiKey = PreferenceStore.getString(context, "apiKey", "");
        final String userId = PreferenceStore.getString(context, "userId", "");
        final String appVersion = PreferenceStore.getString(context, "appVersion", "");

        if (endpoint.isEmpty() || apiKey.isEmpty() || userId.isEmpty() || appVersion.isEmpty()) {
            // Not initialized so do nothing
            return;
        }

        // Use the endpoint stored in shared prefs
        Plotline.getInstance().setEndpoint(endpoint);
        // Called before the service is created at the request below, as in registerPushToken.
        plotline.useStoredUser(context);

        JSONObject dataBody = new JSONObject();

        try {
            dataBody.put("campaignId", campaignId);
            dataBody.put("notificationId", notificationId);
            dataBody.put("actionType", actionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Call<ResponseBody> call = service.savePushAction(
                apiKey,
                userId,
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                appVersion,
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {}
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * Sends an empty payload, "{}", along with the usual header values. Only error replies, read
     * failures and network failures are logged; a successful reply is not read.
     */
    public static void removePageCaptureUser() {
        InsightsApi service = RetrofitClient.getDefaultRetrofit().create(InsightsApi.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject dataBody = new JSONObject();

        Call<ResponseBody> call = service.removePageCaptureUser(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getUserId(),
                plotline.getsLocale(),
                plotline.getDefaultAttributes().getOsVersion(),
                plotline.getDefaultAttributes().getDeviceModel(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                String.valueOf(DisplayUtils.getScreenWidth()),
                String.valueOf(DisplayUtils.getScreenHeight()),
                TextHelpers.getDeviceType(),
                String.valueOf(TextHelpers.getCarrier()),
                String.valueOf(TextHelpers.getNetwork()),
                dataBody.toString()
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                try {
                    // A successful response leaves body() non-null and falls through without
                    // reading it.
                    if(response.body() == null) {
                        if (response.errorBody() != null) {
                            logError("Remove Page Capture User API", response.errorBody().string());
                        }
                    }
                } catch (Exception e) {
                    logError("Remove Page Capture User API", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(t != null){
                    logError("Remove Page Capture User API", t.toString());
                }
            }
        });
    }
}
