/*
 * Loads stored user attributes and the recorded properties of named events off the main thread,
 * then passes both to a listener on the main thread. doInBackground fills the attributes and
 * eventAttributeValues fields, and onPostExecute hands those same fields to the listener. Each
 * query has its own try, so a failure leaves that part empty or partly filled and the listener is
 * still called.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class EligibleFlowsTask  extends AsyncTask<Void, Void, Void> {
    public AttributeFetchCompletionListener completionListener;
    public List<String> attributeNames;
    /**
     * Only the keys, which are the event names, are read. The value sets are not used to filter
     * properties.
     */
    public HashMap<String, Set<String>> eventAttributes;
    public List<AttributeEntry> attributes = new ArrayList<>();
    /**
     * Maps an event name to a map of property name to value as text.
     */
    public HashMap<String, HashMap<String,String>> eventAttributeValues = new HashMap<String, HashMap<String, String>>();

    public interface AttributeFetchCompletionListener {
        void onFetchComplete(
                List<AttributeEntry> attributes,
                HashMap<String, HashMap<String,String>> eventAttributeValues
        );
    }

    public EligibleFlowsTask(
            List<String> attributeNames,
            HashMap<String, Set<String>> eventAttributes,
            AttributeFetchCompletionListener attributeFetchCompletionListener
    ) {
        this.attributeNames = attributeNames;
        this.eventAttributes = eventAttributes;
        this.completionListener = attributeFetchCompletionListener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        UserDatabase db = Plotline.getInstance().getDb();

        // Null or empty names skip the query and leave attributes as an empty list.
        if(attributeNames != null && attributeNames.size() > 0) {
            // Get all attributes by name at once
            try {
                attributes = db.attributeDao().getAttributesByNames(attributeNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no event names, the listener still gets an empty event map.
        if(eventAttributes == null) return null;

        try {
            List<EventRecord> eventRecords = db.eventRecordDao().getEventsByNames(new ArrayList<>(eventAttributes.keySet()));

            for (EventRecord eventRecord : eventRecords) {
                // Reset the map for each event name
                eventAttributeValues.put(eventRecord.eventName, new HashMap<>());

                // Parse the JSON string into a JSONObject
                JSONObject jsonObject = new JSONObject(eventRecord.attributesJson);

                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns non-string JSON values into text. An exception here stops
                    // the remaining records, but the maps already filled are kept.
                    String value = jsonObject.getString(key);

                    // Add the attribute name and value to the map
                    eventAttributeValues.get(eventRecord.eventName).put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        DebugHelper.log("Attributes Data Fetched: "+attributes.size());
        DebugHelper.log("Event Attributes Data Fetched: "+ eventAttributeValues.size());

        // Runs on the main thread after the background step, whatever either query did.
        if (completionListener != null) {
            completionListener.onFetchComplete(attributes, eventAttributeValues);
        }
    }
}
