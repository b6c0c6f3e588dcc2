package so.plotline.insights.Database;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Models.JourneyFlow;
import so.plotline.insights.Models.UserFilter;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.CompositeEventEvaluator;

/**
 * Decides from what the library stores whether an item may be shown to this user.
 */
public class ItemValidator {

    /**
     * ATTRIBUTE filters test the stored user attribute named by property, under the same operator
     * rules as an event's property filters (CompositeEventEvaluator); OPERATOR entries join the
     * results left to right. Other filter types are skipped. No filters means eligible.
     */
    public static boolean validate(List<UserFilter> userFilters) {
        // Returns eligible without touching the database.
        if (userFilters == null || userFilters.isEmpty()) return true;
        UserDatabase db = Plotline.getInstance().getDb();
        List<String> names = new ArrayList<>();
        for (UserFilter filter : userFilters) {
            // Only ATTRIBUTE filters that name a property need stored values.
            if ("ATTRIBUTE".equals(filter.type) && filter.property != null) names.add(filter.property);
        }
        try {
            JSONObject attributes = new JSONObject();
            // With no attribute filter the query is skipped and the attributes stay empty.
            if (!names.isEmpty()) {
                for (AttributeEntry entry : db.attributeDao().getAttributesByNames(names)) {
                    // org.json drops a key put with a null value, so an attribute stored as null
                    // counts as absent.
                    attributes.put(entry.name, entry.value);
                }
            }
            // The filters are rebuilt as the property filters of a composite event. Types other
            // than OPERATOR and ATTRIBUTE are left out.
            JSONArray propertyFilters = new JSONArray();
            for (UserFilter filter : userFilters) {
                if ("OPERATOR".equals(filter.type)) {
                    propertyFilters.put(new JSONObject().put("type", "OPERATOR").put("connector", filter.connector));
                } else if ("ATTRIBUTE".equals(filter.type)) {
                    // Renamed to PROPERTY so the evaluator reads the stored attribute as if it
                    // were an event property.
                    propertyFilters.put(new JSONObject().put("type", "PROPERTY").put("property", filter.property)
                            .put("operator", filter.operator).put("value", filter.value));
                }
            }
            return CompositeEventEvaluator.isCompositeEventMatched(new JSONObject()
                    .put("type", "COMPOSITE_CODE_EVENT").put("propertyFilters", propertyFilters), attributes);
        } catch (JSONException e) {
            e.printStackTrace();
            // A filter that cannot be built makes the user not eligible.
            return false;
        }
    }

    /**
     * Whether the campaign with this id may be shown: a flow in the flow store, or else a widget
     * among the stored widget data, must pass its user filters (a widget must also be in its
     * target group). An id the library holds nothing about is not shown.
     */
    public static boolean validate(String id) {
        if (id == null) return false;
        JourneyFlow flow = Plotline.getInstance().getFlowStore().flowsById.get(id);
        // A flow with this id decides on its own; widget data is not consulted.
        if (flow != null) return validate(flow.userFilters);
        for (WidgetData data : Plotline.getInstance().getDb().widgetDataDao().getAll()) {
            try {
                // A row holds the array of widgets of one init answer
                JSONArray widgets = new JSONArray(data.dataJson);
                for (int i = 0; i < widgets.length(); i++) {
                    Widget widget = new Widget(widgets.getJSONObject(i));
                    // The first widget found with the id decides. Rows are read in no set order.
                    if (id.equals(widget.id)) return widget.inTargetGroup && validate(widget.userFilters);
                }
            } catch (Exception e) {
                // A row that fails to parse is skipped, and the search goes on in the other rows.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Compares as numbers when both parse as numbers ("9" < "10"), else as text ("10" < "9a").
     */
    public static int compare(String a, String b) {
        try {
            // Both arguments must be non-null; a null throws NullPointerException, which is not
            // caught. Numbers are trimmed, so " 9" equals "9", and "1e3" (1000) sorts after "999".
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            // Text is compared untrimmed and case-sensitively, by UTF-16 unit, so "B" sorts before
            // "a".
            return a.compareTo(b);
        }
    }
}
