package so.plotline.insights.Helpers;

import java.util.List;

import so.plotline.insights.Models.UserFilter;

/**
 * Joins "Evaluated" results ("true"/"false" in value) with the OPERATOR entries between them,
 * strictly left to right: true OR false AND false is (true OR false) AND false, so false. Two
 * results with no connector between them are joined with AND; an empty list is true.
 */
public class ResultCombiner {
    public static Boolean combine(List<UserFilter> filters) {
        Boolean result = null;
        String connector = "AND";
        for (UserFilter filter : filters) {
            if ("OPERATOR".equals(filter.type)) {
                connector = filter.connector;
                continue;
            }
            boolean value = Boolean.parseBoolean(filter.value);
            // Once a result exists, the pending connector joins it with the next result; a
            // connector before the first result has no effect.
            if (result == null) result = value;
            else result = "OR".equals(connector) ? result || value : result && value;
            // Reset after each result, so an operator applies only to the next result and two
            // adjacent results are ANDed.
            connector = "AND";
        }
        return result == null || result;
    }
}
