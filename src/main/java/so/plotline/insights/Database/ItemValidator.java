package so.plotline.insights.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import so.plotline.insights.Helpers.ResultCombiner;
import so.plotline.insights.Models.JourneyFlow;
import so.plotline.insights.Models.UserFilter;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Plotline;

/**
 * Decides from what the library stores whether an item may be shown to this user.
 */
public class ItemValidator {

    /**
     * ATTRIBUTE filters test the stored user attribute named by property; OPERATOR entries join
     * the results left to right. Other filter types are skipped. No filters means eligible.
     */
    public static boolean validate(List<UserFilter> userFilters) {
        if (userFilters == null || userFilters.isEmpty()) return true;
        UserDatabase db = Plotline.getInstance().getDb();
        List<String> names = new ArrayList<>();
        for (UserFilter filter : userFilters) {
            if ("ATTRIBUTE".equals(filter.type) && filter.property != null) names.add(filter.property);
        }
        Map<String, String> attributes = new HashMap<>();
        if (!names.isEmpty()) {
            for (AttributeEntry entry : db.attributeDao().getAttributesByNames(names)) {
                attributes.put(entry.name, entry.value);
            }
        }

        List<UserFilter> evaluated = new ArrayList<>();
        for (UserFilter filter : userFilters) {
            if ("OPERATOR".equals(filter.type)) {
                evaluated.add(filter);
            } else if ("ATTRIBUTE".equals(filter.type)) {
                UserFilter result = new UserFilter("Evaluated", null, null, null, null, null);
                result.value = String.valueOf(matches(filter.operator, attributes.get(filter.property), filter.value));
                evaluated.add(result);
            }
        }
        return ResultCombiner.combine(evaluated);
    }

    /**
     * Same operators and missing-value rules as CompositeEventEvaluator: a missing value fails
     * every operator except IS_NOT_ONE_OF; an unknown operator passes.
     */
    public static boolean matches(String operator, String value, String expected) {
        if (operator == null) return false;
        boolean present = value != null && expected != null;
        switch (operator) {
            case "EXISTS":
                return value != null;
            case "EQUALS":
                return value != null && value.equals(expected);
            case "NOT_EQUALS":
                return value != null && !value.equals(expected);
            case "CONTAINS":
                return present && value.contains(expected);
            case "DOES_NOT_CONTAIN":
                return present && !value.contains(expected);
            case "IS_ONE_OF":
                return present && Arrays.asList(expected.split(",")).contains(value);
            case "IS_NOT_ONE_OF":
                return !present || !Arrays.asList(expected.split(",")).contains(value);
            case "LESS_THAN":
                return present && compare(value, expected) < 0;
            case "LESS_THAN_OR_EQUALS":
                return present && compare(value, expected) <= 0;
            case "GREATER_THAN":
                return present && compare(value, expected) > 0;
            case "GREATER_THAN_OR_EQUALS":
                return present && compare(value, expected) >= 0;
            default:
                return true;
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
        if (flow != null) return validate(flow.userFilters);
        for (WidgetData data : Plotline.getInstance().getDb().widgetDataDao().getAll()) {
            try {
                // A row holds an array of widgets (as StorySearchTask reads it) or a single one
                Object parsed = new JSONTokener(data.dataJson).nextValue();
                JSONArray widgets = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray().put(parsed);
                for (int i = 0; i < widgets.length(); i++) {
                    Widget widget = new Widget(widgets.getJSONObject(i));
                    if (id.equals(widget.id)) return widget.inTargetGroup && validate(widget.userFilters);
                }
            } catch (Exception e) {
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
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
