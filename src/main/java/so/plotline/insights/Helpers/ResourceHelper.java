/*
 * Looks up survey colours by resource name with a fallback, checks colour strings, and builds
 * tinted or bordered drawables as well as tints for progress bars and check boxes. Drawables are
 * mutated before they are changed, so each caller's change stays on its own drawable.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import so.plotline.insights.FlowViews.DisplayUtils;

/**
 * Colours and drawables of the survey views. Each colour key names its colour in
 * res/values/colors.xml; an app overrides a colour by defining the same name.
 */
public class ResourceHelper {
    public static final String backgroundKey = "plotline_background", titleKey = "plotline_title",
            descriptionKey = "plotline_description", optionTextKey = "plotline_option_text",
            optionBorderKey = "plotline_option_border", optionBackgroundKey = "plotline_option_background",
            buttonBackgroundKey = "plotline_button_background", buttonTextKey = "plotline_button_text",
            progressValueKey = "plotline_progress_value", progressBackgroundKey = "plotline_progress_background";

    public static int getColor(Context context, String key, int defaultColorRes) {
        // getIdentifier returns 0 when no colour of that name exists, and the default resource is
        // used instead.
        int id = context.getResources().getIdentifier(key, "color", context.getPackageName());
        return ContextCompat.getColor(context, id != 0 ? id : defaultColorRes);
    }

    public static boolean isValidColor(String color) {
        if (color == null || color.isEmpty()) return false;
        try {
            // parseColor throws IllegalArgumentException for strings it cannot read, which becomes
            // false here; callers parse the string again after this check.
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // mutate keeps the tint from changing other drawables loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** A shape drawable with a stroke of strokeWidthDp in strokeColor, filled with fillColor. */
    public static Drawable getBorderedDrawable(Context context, int shapeRes, int strokeColor, int strokeWidthDp, int fillColor) {
        // shapeRes must be a shape resource that loads as a GradientDrawable, or the cast throws
        // ClassCastException.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, shapeRes).mutate();
        // The stroke width is cut to whole pixels, so any fraction from the dp conversion is
        // dropped.
        drawable.setStroke((int) DisplayUtils.dpToPx(strokeWidthDp), strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }

    /** As getBorderedDrawable, with a corner radius; radius and stroke width in dp. */
    public static Drawable getBorderDrawable(Context context, int shapeRes, float radiusDp, int fillColor, float strokeWidthDp, int strokeColor) {
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, shapeRes).mutate();
        // Unlike the stroke width, the radius stays a float in pixels.
        drawable.setCornerRadius(DisplayUtils.dpToPx(radiusDp));
        drawable.setStroke((int) DisplayUtils.dpToPx(strokeWidthDp), strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }

    public static void setProgressColor(ProgressBar progressBar, int color) {
        // A single-colour list tints the bar the same in every state.
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    public static void setProgressBackgroundColor(ProgressBar progressBar, int color) {
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public static void tintCheckBox(CheckBox checkBox, int color) {
        // The tint applies to the box's button drawable in every state.
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(color));
    }
}
