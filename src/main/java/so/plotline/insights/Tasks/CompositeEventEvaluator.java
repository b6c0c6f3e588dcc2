/*
 * Decides which composite code events match a given set of event properties. filterCompositeEvents
 * runs isCompositeEventMatched on each definition and collects the names of the ones that match.
 * isCompositeEventMatched turns each PROPERTY filter into an Evaluated UserFilter whose value is
 * the string true or false, passes OPERATOR entries through unchanged and drops other types. It
 * hands the resulting sequence, in the original order, to ResultCombiner.combine for the final
 * answer.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.ItemValidator;
import so.plotline.insights.Helpers.ResultCombiner;
import so.plotline.insights.Models.UserFilter;

public class CompositeEventEvaluator {
    public static ArrayList<String> filterCompositeEvents(
            ArrayList<JSONObject> compositeEventsList,
            JSONObject properties) {

        ArrayList<String> nameList = new ArrayList<>();

        // A JSONException for one definition, such as a missing type or name, is printed and only
        // that definition is skipped; the loop goes on.
        for (JSONObject event : compositeEventsList) {
            try {
                if(isCompositeEventMatched(event, properties))
                    nameList.add(event.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return nameList;
    }

    /**
     * Throws JSONException if type or propertyFilters is absent. A definition whose type is
     * anything but COMPOSITE_CODE_EVENT never matches.
     */
    public static Boolean isCompositeEventMatched(JSONObject compositeEventData, JSONObject properties) throws JSONException {
            if (!compositeEventData.getString("type").equals("COMPOSITE_CODE_EVENT")) return false;

            List<UserFilter> userFilterList = UserFilter.fromJsonArray(compositeEventData.getJSONArray("propertyFilters"));

            // A composite event with no filters matches any properties.
            if (userFilterList.size() == 0) return true;

            List<UserFilter> filtersMatched = new ArrayList<UserFilter>();
            for (UserFilter userFilter : userFilterList) {
                // Placeholder result entry; only its value is filled in, with the string form of a
                // boolean.
                UserFilter matchedUserFilter = new UserFilter("Evaluated", null, null, null, null, null);
                switch (userFilter.type) {
                    case "PROPERTY":
                        // A PROPERTY filter with no operator fails the whole event, not only this
                        // filter.
                        if (userFilter.operator == null) return false;
                        // value stays null when the property key is absent, and the operators
                        // below read null as a missing value.
                        String value = null;
                        if (properties.has(userFilter.property))
                            value = properties.getString(userFilter.property);

                        switch (userFilter.operator) {
                            case "EXISTS":
                                matchedUserFilter.value = String.valueOf(value != null);
                                break;

                            case "EQUALS":
                                matchedUserFilter.value = String.valueOf(value != null && value.equals(userFilter.value));
                                break;

                            case "NOT_EQUALS":
                                // A missing property gives false here, while IS_NOT_ONE_OF below
                                // gives true for the same case.
                                matchedUserFilter.value = String.valueOf(value != null && !value.equals(userFilter.value));
                                break;

                            case "CONTAINS":
                                matchedUserFilter.value = String.valueOf(value != null && userFilter.value != null && value.contains(userFilter.value));
                                break;

                            case "DOES_NOT_CONTAIN":
                                matchedUserFilter.value = String.valueOf(value != null && userFilter.value != null && !value.contains(userFilter.value));
                                break;

                            case "IS_ONE_OF":
                                // Valid values don't exist. Treat value as if not present
                                if (userFilter.value == null || value == null) {
                                    matchedUserFilter.value = String.valueOf(false);
                                    break;
                                }
                                // Splits on commas with no trimming, and matching is exact. With
                                // filter value red,blue a property of blue matches, but with red,
                                // blue the list holds a leading-space entry and blue does not
                                // match.
                                List<String> isOneOfValues = Arrays.asList(userFilter.value.split(","));
                                matchedUserFilter.value = String.valueOf(userFilter.value != null && isOneOfValues.contains(value));
                                break;

                            case"IS_NOT_ONE_OF":
                                // Valid values don't exist. Treat value as if not present
                                if (userFilter.value == null || value == null) {
                                    // A missing property or a missing list counts as not being one
                                    // of the values, so this filter passes.
                                    matchedUserFilter.value = String.valueOf(true);
                                    break;
                                }
                                List<String> isNotOneOfValues = Arrays.asList(userFilter.value.split(","));
                                matchedUserFilter.value = String.valueOf(userFilter.value != null && !isNotOneOfValues.contains(value));
                                break;

                            case "LESS_THAN":
                                // Ordering is left to ItemValidator.compare, and only the sign of
                                // its result is used. If either side is missing the result is
                                // false.
                                matchedUserFilter.value = String.valueOf(value != null && userFilter.value != null && ItemValidator.compare(value,userFilter.value)<0);
                                break;

                            case "LESS_THAN_OR_EQUALS":
                                matchedUserFilter.value = String.valueOf(value != null && userFilter.value != null && ItemValidator.compare(value,userFilter.value)<=0);
                                break;

                            case "GREATER_THAN":
                                matchedUserFilter.value = String.valueOf(value != null && userFilter.value != null && ItemValidator.compare(value,userFilter.value)>0);
                                break;

                            case "GREATER_THAN_OR_EQUALS":
                                matchedUserFilter.value = String.valueOf(value != null && userFilter.value != null && ItemValidator.compare(value,userFilter.value)>=0);
                                break;

                            default:
                                // Operators that are not recognized count as matched.
                                matchedUserFilter.value = String.valueOf(true);
                            }
                            // Leaves the outer switch so that the evaluated entry is appended
                            // below.
                            break;
                        case "OPERATOR":
                            // An OPERATOR entry with no connector fails the whole event. Otherwise
                            // it is kept as it is, between the evaluated entries around it, and
                            // continue skips adding a placeholder.
                            if (userFilter.connector == null) return false;
                            filtersMatched.add(userFilter);
                            continue;
                        default:
                            // Unknown filter types are skipped
                            continue;
            }
            filtersMatched.add(matchedUserFilter);
        }

        // The list interleaves evaluated results and operator entries in filter order. For
        // example, PROPERTY, OPERATOR, PROPERTY becomes Evaluated, OPERATOR, Evaluated.
        return ResultCombiner.combine(filtersMatched);
    }
}
