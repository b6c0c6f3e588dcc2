package so.plotline.insights.Models;

/**
 * The font a Styles asks for. Only a font with a URL is custom, since only that one must be
 * loaded.
 */
public class FontStyle {
    public String fontFamily = "", fontUrl = "";
    public Integer fontWeight = 0;

    public FontStyle(Styles styles) {
        // Null strings become "", so hasCustomFont can call isEmpty safely.
        if (styles.fontFamily != null) fontFamily = styles.fontFamily;
        if (styles.fontUrl != null) fontUrl = styles.fontUrl;
        fontWeight = styles.fontWeight;
    }

    public boolean hasCustomFont() {
        return !fontUrl.isEmpty();
    }
}
