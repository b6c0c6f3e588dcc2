/*
 * Accumulates studies across calls to addStudies, indexing each parsed study by id and listing its
 * id under each of its trigger events.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the parsed studies, indexed by study id and by trigger event.
 */
public class StudyRegistry {
    // Hashmap from study Id to study
    public Map<String, Study> studiesById = new HashMap<>();
    /**
     * Each set holds ids, so a study naming the same event twice appears once under it.
     */
    public Map<String, Set<String>> studyIdsByTriggerEvent = new HashMap<>();

    public void addStudies(JSONArray studiesJson) {
        for (int j = 0; j < studiesJson.length(); j++) {
            try {
                Study study = new Study(studiesJson.getJSONObject(j));
                // Studies without an id, trigger events or user filters are skipped and indexed
                // nowhere.
                if (study.id == null || study.triggerEvents == null ||
                        study.userFilters == null || study.id.equals("")) {
                    continue;
                }
                // A later study with the same id replaces the stored one, but the event sets still
                // keep that id under the earlier study's events too.
                studiesById.put(study.id, study);

                for (String eventName : study.triggerEvents) {
                    if (!(studyIdsByTriggerEvent.containsKey(eventName))) {
                        studyIdsByTriggerEvent.put(eventName, new HashSet<String>());
                    }
                    studyIdsByTriggerEvent.get(eventName).add(study.id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
