/*
 * Parses text and box styling from JSON into a Styles whose valid flag tells callers whether all
 * required keys were read. Every field up to fontFamily is required, while fontURL and
 * shouldAnimate are optional. clone gives a shallow copy, so the copy and the original share one
 * textDecoration list.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Styles implements Cloneable {

    public Boolean valid = false;
    public String bgColor = "";
    public Integer borderSize = 0;
    public String borderColor = "";
    public Integer borderRadius = 0;
    public Float fontSize = 0f;
    public String fontColor = "";
    public Float fontSpacing = 0f;
    public Integer fontWeight = 0;
    public Integer lineHeight = 0;
    public List<String> textDecoration = new ArrayList<>();
    public String fontFamily = "";
    public String fontUrl = "";
    public Boolean shouldAnimate = false;

    public Styles(JSONObject stylesJson) {
        try {
            bgColor = stylesJson.getString("bgColor");
            borderSize = stylesJson.getInt("borderSize");
            borderColor = stylesJson.getString("borderColor");
            borderRadius = stylesJson.getInt("borderRadius");
            fontSize = (float) stylesJson.getDouble("fontSize");
            fontColor = stylesJson.getString("fontColor");
            fontSpacing = (float) (stylesJson.getDouble("fontSpacing"));
            fontWeight = stylesJson.getInt("fontWeight");
            lineHeight = stylesJson.getInt("lineHeight");
            JSONArray textDecorationList = stylesJson.getJSONArray("textDecoration");
            textDecoration = new ArrayList<>();
            for (int i = 0; i < textDecorationList.length(); i++) {
                textDecoration.add(textDecorationList.getString(i));
            }
            fontFamily = stylesJson.getString("fontFamily");
            // Set before the optional keys, but a shouldAnimate value that getBoolean cannot read
            // as a boolean still throws, and the catch resets valid to false.
            valid = true;
            if (stylesJson.has("fontURL"))
                fontUrl = stylesJson.getString("fontURL");
            // The isNull check keeps an explicit JSON null from reaching getBoolean, leaving
            // shouldAnimate false.
            if (stylesJson.has("shouldAnimate") && !stylesJson.isNull("shouldAnimate"))
                    shouldAnimate = stylesJson.getBoolean("shouldAnimate");
        } catch (JSONException e) {
            valid = false;
            e.printStackTrace();
        }
    }

    @Override
    public Styles clone() {
        try {
            return (Styles) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // Falls back to an all-default, invalid Styles if cloning is refused.
            return new Styles();
        }
    }

    public Styles() {
        // Leave all default
    }
}
