package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a filter list: a test (type PROPERTY or ATTRIBUTE, on property with operator
 * and value), an OPERATOR entry holding the connector ("AND"/"OR") to the next test, or an
 * "Evaluated" result whose value is "true" or "false". eventName is carried as received.
 */
public class UserFilter {
    /**
     * All six may be null; fromJsonArray sets null for any key that is missing or JSON null.
     */
    public String type, property, operator, value, connector, eventName;

    public UserFilter(String type, String property, String operator, String value, String connector, String eventName) {
        this.type = type;
        this.property = property;
        this.operator = operator;
        this.value = value;
        this.connector = connector;
        this.eventName = eventName;
    }

    /**
     * Missing keys (and JSON nulls) become null; "value" may be a string, number or boolean. A
     * non-object entry throws.
     */
    public static List<UserFilter> fromJsonArray(JSONArray filtersJson) throws JSONException {
        List<UserFilter> filters = new ArrayList<>();
        for (int i = 0; i < filtersJson.length(); i++) {
            JSONObject f = filtersJson.getJSONObject(i);
            filters.add(new UserFilter(opt(f, "type"), opt(f, "property"), opt(f, "operator"),
                    opt(f, "value"), opt(f, "connector"), opt(f, "eventName")));
        }
        return filters;
    }

    public static String opt(JSONObject json, String key) {
        // isNull is checked first because optString alone returns an empty string for a missing
        // key; numbers and booleans come back as text, so 3 gives "3".
        return json.isNull(key) ? null : json.optString(key);
    }
}
