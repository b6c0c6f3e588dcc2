/*
 * Parses one node of a layout tree from JSON, recursively building a child Layout for each entry
 * of "layouts". Spacing, size, alignment, type, weight and the child list are required. Action,
 * video, carousel, grid and floater settings and distribution fall back to defaults when absent.
 * The valid flag is the only failure signal: it becomes true only after every step succeeds, and a
 * missing required key, an invalid child or an invalid Styles leaves it false.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Layout {

    /**
     * Starts false and is set true only at the end of a successful parse, so callers must check it
     * before using the other fields.
     */
    public Boolean valid = false;
    // Spacing parameters
    public Integer offsetX = 0, offsetY = 0;
    public float margin[] = new float[4], padding[] = new float[4];
    public Float width = 0f, height = 0f;
    public Integer landscapeWidth = 400;
    public String alignX = "", alignY = "";
    public String layoutDirection = "", value = "",
            layoutType = "";
    public static String equalValue = "EQUAL", unequalValue = "UNEQUAL";
    /**
     * Stored exactly as read from JSON; the constructor does not check it against equalValue or
     * unequalValue.
     */
    public String distribution = unequalValue;   // Space distribution: EQUAL or UNEQUAL
    public Styles styles = new Styles();
    public Integer layoutWeight = 1;
    public List<Layout> layouts = new ArrayList<>();
    public Action onAction = new Action();
    public VideoSettings videoSettings = new VideoSettings();
    public CarouselSettings carouselSettings = new CarouselSettings();
    public GridSettings gridSettings = new GridSettings();
    public FloaterSettings floaterSettings = new FloaterSettings();

    public Layout(JSONObject layoutJson) {
        try {
            offsetX = layoutJson.getInt("offsetX");
            offsetY = layoutJson.getInt("offsetY");
            JSONArray marginList = layoutJson.getJSONArray("margin");
            // A fresh zeroed array of four, so a shorter JSON list leaves the trailing sides at
            // zero, e.g. [8, 4] gives {8, 4, 0, 0}.
            margin = new float[4];
            for (int i = 0; i < marginList.length(); i++) {
                margin[i] = (float) marginList.getDouble(i);
            }
            JSONArray paddingList = layoutJson.getJSONArray("padding");
            padding = new float[4];
            for (int i = 0; i < paddingList.length(); i++) {
                padding[i] = (float) paddingList.getDouble(i);
            }
            width = (float) layoutJson.getDouble("width");
            height = (float) layoutJson.getDouble("height");
            if (layoutJson.has("landscapeWidth"))
                landscapeWidth = layoutJson.getInt("landscapeWidth");
            alignX = layoutJson.getString("alignX");
            alignY = layoutJson.getString("alignY");
            layoutDirection = layoutJson.getString("layoutDirection");
            value = layoutJson.getString("value");
            layoutType = layoutJson.getString("layoutType");
            layoutWeight = layoutJson.getInt("layoutWeight");
            JSONArray layoutList = layoutJson.getJSONArray("layouts");
            // A malformed onAction object is ignored and the default Action kept, unlike the
            // required keys above, which abort the whole parse.
            if (layoutJson.has("onAction")) {
                try {
                    onAction = new Action(layoutJson.getJSONObject("onAction"));
                } catch (JSONException ignored) {
                }
            }
            layouts.clear();
            for (int i = 0; i < layoutList.length(); i++) {
                Layout layout = new Layout(layoutList.getJSONObject(i));
                // Children are parsed depth first; the first invalid child stops parsing, leaving
                // earlier children in the list and this layout invalid.
                if (!layout.valid) {
                    this.valid = false;
                    return;
                }
                layouts.add(layout);
            }
            if (layoutJson.has("videoSettings"))
                videoSettings = new VideoSettings(layoutJson.getJSONObject("videoSettings"));
            if (layoutJson.has("styles"))
                styles = new Styles(layoutJson.getJSONObject("styles"));
            // Because the default Styles is itself invalid, a layout without a styles key fails
            // here, so styles is required in practice.
            if (!styles.valid) {
                this.valid = false;
                return;
            }
            if (layoutJson.has("carouselSettings"))
                carouselSettings = new CarouselSettings(layoutJson.getJSONObject("carouselSettings"));
            if (layoutJson.has("gridSettings"))
                gridSettings = new GridSettings(layoutJson.getJSONObject("gridSettings"));
            if (layoutJson.has("floaterSettings"))
                floaterSettings = new FloaterSettings(layoutJson.getJSONObject("floaterSettings"));
            if (layoutJson.has("distribution"))
                distribution = layoutJson.getString("distribution");
            this.valid = true;
        } catch (JSONException e) {
            this.valid = false;
            e.printStackTrace();
        }
    }

    public Layout() {
        // Leave all default
    }
}
