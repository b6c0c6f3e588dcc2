package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Grid layout: the number of columns (0, the default, shows no grid) and the gaps in dp.
 */
public class GridSettings {
    public int columns = 0;
    public float columnGap = 0, rowGap = 0;

    public GridSettings(JSONObject gridJson) {
        // gridJson must not be null. A non-numeric value gives the default 0.
        columns = gridJson.optInt("columns", 0);
        // Read as a double and narrowed to float.
        columnGap = (float) gridJson.optDouble("columnGap", 0);
        rowGap = (float) gridJson.optDouble("rowGap", 0);
    }

    public GridSettings() {
        // Leave all default
    }
}
