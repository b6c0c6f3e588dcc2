/*
 * Turns a flow step's layout tree into Android views. createView themes the context and passes the
 * step's root layout to createStepView. createStepView switches on each node's layoutType, builds
 * the matching widget and recurses into child layouts, either directly or through createGridLayout
 * for grids and horizontal scrollers. If any node yields null (an unknown type, a text that
 * resolves to null, a video on older Android, or an invalid grid), each enclosing level also
 * returns null, so the whole tree is dropped. Taps are forwarded to the FlowActionListener with
 * the step id, and the collect methods walk the same layout tree to gather template keys, media
 * URLs, video nodes and font requests.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.WebView.WebFlowView;
import so.plotline.insights.Helpers.FontHelpers;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Helpers.TextHelpers;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class FlowViewFactory {
    /**
     * Wraps the caller's context in the plotline_modal theme so every view built below inherits
     * its attributes, then builds from the step's root layout, which gets LinearLayout params.
     */
    public static View createView(Context context, FlowStep f, FlowActionListener callback){
        context = new ContextThemeWrapper(context, R.style.plotline_modal);
        return createStepView(context, f.layout, f, callback, false);
    }

    /**
     * Clamps a dp height to the screen height in dp, which is the pixel height DisplayUtils
     * reports divided by the display density. For example, 2400 px at density 3.0 gives 800 dp, so
     * a height of 1000 becomes 800. Values of 0 and -1 are below any screen size and pass through
     * unchanged, so applySize can still read them as unset and match-parent.
     */
    public static Float capHeight(Context context, Float height) {
        Float maxHeight = DisplayUtils.getScreenHeight(context) / context.getResources().getDisplayMetrics().density;
        if (height > maxHeight) {
            height = maxHeight;
        }

        return height;
    }

    /**
     * Same clamp as capHeight, but against the screen width in dp.
     */
    public static Float capWidth(Context context, Float width) {
        Float maxWidth = DisplayUtils.getScreenWidth(context) / context.getResources().getDisplayMetrics().density;
        if (width > maxWidth) {
            width = maxWidth;
        }

        return width;
    }

    /**
     * Renders only a question that has a layout and no options. It uses a blank FlowStep and no
     * callback, so taps in the result report nothing. Any other question yields null.
     */
    public static View createQuestionView(Context context, Question q) {
        if (q.layout != null && q.options == null) {
            return createStepView(context, q.layout, new FlowStep(), null, false);
        }
        return null;
    }

    /**
     * Builds one view for layout node l and, for composite types, its children recursively. The
     * step f supplies the step id for callbacks and the variables for templates. An unknown
     * layoutType falls through to null, and a null layoutType makes the switch throw
     * NullPointerException.
     */
    public static View createStepView(Context context, final Layout l, final FlowStep f, final FlowActionListener callback, boolean isFrameLayout) {
        final Styles s = l.styles;

        String type = l.layoutType;
        switch (type) {
            case "CONTAINER": {
                MaterialCardView androidCard = new MaterialCardView(context);
                LinearLayout container = new LinearLayout(context);
                LinearLayout.LayoutParams outerContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                ViewGroup.LayoutParams cardLayoutParams;
                // isFrameLayout is true only for the first child of a VIDEO node. Otherwise the
                // card gets LinearLayout params that carry the layout's weight.
                if (!isFrameLayout) {
                    cardLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, l.layoutWeight);
                } else {
                    cardLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // Padding arrays are in top, right, bottom, left order, while setPadding takes
                // left, top, right, bottom, hence indices 3, 0, 1, 2. The padding goes on the
                // inner container, not the card.
                container.setPadding((int)DisplayUtils.dpToPx(l.padding[3]), (int)DisplayUtils.dpToPx(l.padding[0]), (int)DisplayUtils.dpToPx(l.padding[1]), (int)DisplayUtils.dpToPx(l.padding[2]));
                container.setLayoutParams(outerContainerParams);
                container.setOrientation(orientationFromString(l.layoutDirection));
                container.setGravity(gravityFromString(l.alignX));

                // One child that comes back null aborts this container, and through it every
                // ancestor.
                for (Layout childLayout: l.layouts) {
                    View childView = createStepView(context, childLayout, f, callback, false);
                    if (childView == null) {
                        return null;
                    }

                    // With equal distribution every child gets a weight of 1
                    if(l.distribution.equals(Layout.equalValue)){
                        // A zero width plus weight 1 lets the parent share space evenly. These
                        // params replace the ones the child built for itself, so the child's own
                        // margins are set again here.
                        LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1);
                        childLayoutParams.setMargins((int)DisplayUtils.dpToPx(childLayout.margin[3]), (int)DisplayUtils.dpToPx(childLayout.margin[0]), (int)DisplayUtils.dpToPx(childLayout.margin[1]), (int)DisplayUtils.dpToPx(childLayout.margin[2]));
                        childView.setLayoutParams(childLayoutParams);
                    }
                    container.addView(childView);
                }

                // The container's size is applied to the inner LinearLayout. The card itself
                // changes only for a -1 (match parent) width or height; otherwise it wraps the
                // container.
                applySize(container, capWidth(context, l.width), capHeight(context, l.height));
                if (l.width == -1) {
                    cardLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (l.height == -1) {
                    cardLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                // The background colour goes on the inner container, and the card background is
                // set transparent below, so only the container paints.
                if (ResourceHelper.isValidColor(s.bgColor)) {
                    container.setBackgroundColor(Color.parseColor(s.bgColor));
                }

                androidCard.setLayoutParams(cardLayoutParams);
                androidCard.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                // cardLayoutParams has the static type ViewGroup.LayoutParams, so the margin-only
                // overload is chosen. That overload skips FrameLayout params, so a card built with
                // isFrameLayout gets no margins.
                applyMargins(androidCard, cardLayoutParams, l);
                androidCard.addView(container);
                if (s.borderRadius != null) {
                    androidCard.setRadius(DisplayUtils.dpToPx(s.borderRadius));
                }
                if (s.borderSize != null) {
                    androidCard.setStrokeWidth((int)DisplayUtils.dpToPx(s.borderSize));
                }
                if (ResourceHelper.isValidColor(s.borderColor)) {
                    androidCard.setStrokeColor(Color.parseColor(s.borderColor));
                }
                // Zero elevation keeps the card from drawing a shadow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    androidCard.setCardElevation(0);
                }

                // The close button is added only to the step's root layout. f.layout == l compares
                // references, so nested containers never get one.
                if (f != null && f.showCloseButton && f.layout == l) {
                    ImageView closeIcon = new ImageView(context);
                    closeIcon.setImageResource(R.drawable.plotline_ic_close);
                    if (ResourceHelper.isValidColor(f.closeButtonColor)) {
                        closeIcon.setImageDrawable(ResourceHelper.getTintedDrawable(context, R.drawable.plotline_ic_close, Color.parseColor(f.closeButtonColor)));
                    }
                    closeIcon.setAdjustViewBounds(true);
                    closeIcon.setScaleType(ImageView.ScaleType.FIT_XY);

                    MaterialCardView androidCardView = new MaterialCardView(context);
                    androidCardView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    androidCardView.setRadius(360);

                    // The button is a square of closeButtonSize plus padding on both sides, in dp.
                    // For example, size 16 and padding 4 give a 24 dp card with 4 dp content
                    // padding around the icon. Gravity END with no vertical gravity puts it at the
                    // card's top end corner, over the container.
                    FrameLayout.LayoutParams closeIconCardParams = new FrameLayout.LayoutParams((int)DisplayUtils.dpToPx(f.closeButtonSize + f.closeButtonPadding*2), (int)DisplayUtils.dpToPx(f.closeButtonSize + f.closeButtonPadding*2));
                    androidCardView.setContentPadding((int)DisplayUtils.dpToPx(f.closeButtonPadding),(int)DisplayUtils.dpToPx(f.closeButtonPadding),(int)DisplayUtils.dpToPx(f.closeButtonPadding),(int)DisplayUtils.dpToPx(f.closeButtonPadding));
                    closeIconCardParams.gravity = Gravity.END;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        androidCardView.setElevation(0);
                    }

                    androidCardView.setLayoutParams(closeIconCardParams);
                    androidCardView.addView(closeIcon);
                    // Closing reports the step id with no action, and both trailing flags are
                    // true, unlike the content taps elsewhere.
                    androidCardView.setOnClickListener(v -> {
                        if(callback != null) {
                            callback.onAction(f.stepId, null, null, null , null, true, true);
                        }
                    });
                    androidCard.addView(androidCardView);
                }

                // A WIDGET card becomes clickable only when its action has both a non-empty action
                // and a non-empty effect.
                if (f.type.equals("WIDGET") && !(l.onAction.action.isEmpty() || l.onAction.effect.isEmpty())) {
                    androidCard.setOnClickListener(v -> {
                        if(callback != null) {
                            callback.onAction(f.stepId, l.onAction.action, l.onAction.effect, l.onAction.target , l.onAction.platform, false, false);
                        }
                    });
                }

                return androidCard;
            }
            case "GRID": {
                // createGridLayout returns null for an empty or invalid grid, which drops this
                // node and its ancestors.
                LinearLayout androidContainer = createGridLayout(context, f, l, callback, s, false);

                if (androidContainer == null) {
                    return null;
                }

                MaterialCardView androidCard = new MaterialCardView(context);
                // The card fills the parent's width and wraps the grid's height unless the layout
                // asks for -1. The grid's own sizing is applied inside createGridLayout.
                LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                androidCard.setLayoutParams(cardLayoutParams);
                androidCard.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                if (l.width == -1) {
                    cardLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (l.height == -1) {
                    cardLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                // The cast picks the margin-only overload, so the card gets the layout's margins
                // while its padding is applied to the grid container instead.
                applyMargins(androidCard, (ViewGroup.LayoutParams) cardLayoutParams, l);
                androidCard.addView(androidContainer);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    androidCard.setCardElevation(0);
                }

                return androidCard;
            }
            case "HORIZONTALSCROLL": {
                // Built as a ragged grid (isHorizontal true): the last row need not be full, and
                // each cell gets a fixed size.
                LinearLayout androidContainer = createGridLayout(context, f, l, callback, s, true);

                if (androidContainer == null) {
                    return null;
                }

                HorizontalScrollView scrollContainer = new HorizontalScrollView(context);
                scrollContainer.setHorizontalScrollBarEnabled(false);
                LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the top and bottom margins are set on the scroller. The left and right
                // margins become the outer margins of the first and last cells inside
                // createGridLayout, so they scroll with the content.
                scrollLayoutParams.setMargins(0,(int)DisplayUtils.dpToPx(l.margin[0]),0,(int)DisplayUtils.dpToPx(l.margin[2]));

                if (l.width == -1) {
                    scrollLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (l.height == -1) {
                    scrollLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                scrollContainer.setLayoutParams(scrollLayoutParams);
                scrollContainer.addView(androidContainer);

                return scrollContainer;
            }
            case "TEXT": {
                MaterialTextView textView = new MaterialTextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, l.layoutWeight);
                textView.setLayoutParams(layoutParams);
                applySize(textView, capWidth(context, l.width), capHeight(context, l.height));

                // Template placeholders are filled from the step's variables before display. A
                // null result drops this element and, through the null checks above it, the whole
                // tree.
                String textValue = resolveTemplate(l.value, f);

                if (textValue == null) {
                    return null;
                }

                // The final false keeps the text visible while a custom font loads.
                applyTextStyle(context, l, s, textView, textValue, false);
                applyMargins(textView, layoutParams, l);

                return textView;
            }
            case "BUTTON": {
                MaterialTextView textView = new MaterialTextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, l.layoutWeight);
                textView.setLayoutParams(layoutParams);
                applySize(textView, capWidth(context, l.width), capHeight(context, l.height));

                String textValue = resolveTemplate(l.value, f);

                if (textValue == null) {
                    return null;
                }

                // Animated styling needs Lollipop or later. Older devices and buttons that do not
                // animate use the plain text style.
                if (s.shouldAnimate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TextHelpers.applyAnimatedTextStyle(context, l, s, textView, textValue);
                } else {
                    applyTextStyle(context, l, s, textView, textValue, false);
                }

                applyMargins(textView, layoutParams, l);
                // This is set after the params are attached, but the view shares the same params
                // object, so the gravity still applies at the next layout pass.
                layoutParams.gravity = gravityFromString(l.alignX);

                // A button always reports a tap to the callback; without an action it reports one
                // with a null action and effect.
                if(l.onAction != null) {
                    textView.setOnClickListener(v -> {
                        if(callback != null) {
                            callback.onAction(f.stepId, l.onAction.action, l.onAction.effect, l.onAction.target, l.onAction.platform, true , false);
                        }
                    });
                } else {
                    textView.setOnClickListener(v -> {
                        if(callback != null) {
                            callback.onAction(f.stepId, null, null, null , null, true , false);
                        }
                    });
                }

                return textView;
            }
            case "IMAGE": {
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, l.layoutWeight);
                layoutParams.gravity = gravityFromString(l.alignX);
                imageView.setLayoutParams(layoutParams);
                applyMargins(imageView, layoutParams, l);
                applySize(imageView, capWidth(context, l.width), capHeight(context, l.height));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // With one dimension unset, applySize leaves it WRAP_CONTENT and adjustViewBounds
                // sizes it from the image's aspect ratio. With both set, FIT_XY stretches the
                // image to the given box.
                if (l.width == 0 || l.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }
                if (ResourceHelper.isValidColor(s.bgColor)) {
                    imageView.setBackgroundColor(Color.parseColor(s.bgColor));
                }

                // The image is loaded from the URL held in the layout's value.
                DisplayUtils.loadImage(l.value, context, imageView);

                imageView.setOnClickListener(v -> {
                    if(callback != null) {
                        callback.onAction(f.stepId, l.onAction.action, l.onAction.effect, l.onAction.target, l.onAction.platform, true, false);
                    }
                });

                return imageView;
            }
            case "SHAPEABLEIMAGE": {
                ShapeableImageView imageView = new ShapeableImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, l.layoutWeight);
                layoutParams.gravity = gravityFromString(l.alignX);
                imageView.setLayoutParams(layoutParams);
                applyMargins(imageView, layoutParams, l);
                applySize(imageView, capWidth(context, l.width), capHeight(context, l.height));

                // The corner radius is in dp and applies to all four corners of the shape. Unlike
                // IMAGE, this view gets no click listener.
                if (s.borderRadius != null) {
                    imageView.setShapeAppearanceModel(imageView.getShapeAppearanceModel().withCornerSize(DisplayUtils.dpToPx(s.borderRadius)));
                }

                if (ResourceHelper.isValidColor(s.bgColor)) {
                    imageView.setBackgroundColor(Color.parseColor(s.bgColor));
                }

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (l.width == 0 || l.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }
                DisplayUtils.loadImage(l.value, context, imageView);

                return imageView;
            }
            case "VIDEO": {
                // Video needs an API level above 23 (Marshmallow). On older devices this node
                // returns null, which drops the whole step view.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    return null;
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, l.layoutWeight);
                layoutParams.gravity = gravityFromString(l.alignX);

                View pausedView = null;
                // The first child is the overlay shown while paused. Only a CONTAINER child is
                // built with FrameLayout params, so the child's params are copied into FrameLayout
                // params, margins and size kept.
                if(l.layouts.size() > 0) {
                    pausedView = createStepView(context, l.layouts.get(0), f, callback, true);
                    if (pausedView == null) {
                        return null;
                    }
                    FrameLayout.LayoutParams pausedViewLayoutParams  = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) pausedView.getLayoutParams());
                    pausedViewLayoutParams.gravity = gravityFromString(l.layouts.get(0).alignX);
                    pausedView.setLayoutParams(pausedViewLayoutParams);
                }
                // The progress callback reports watch percentage only when both a current flow id
                // and a step id are present.
                StoryView storyView = new StoryView(context, l, pausedView, f, percentWatched -> {
                    // The flow and journey ids are read from the shared flow store each time
                    // progress is reported, not when the view is built.
                    String flowId = Plotline.getInstance().getFlowStore().flowId;
                    String journeyId = Plotline.getInstance().getFlowStore().journeyId;
                    if (flowId != null && !flowId.isEmpty() && f.stepId != null && !f.stepId.isEmpty()) {
                        ApiRequests.trackFlowAction(flowId, f.stepId, journeyId, "videoWatched", percentWatched, false, null);
                    }
                });
                storyView.setLayoutParams(layoutParams);
                applyMargins(storyView, layoutParams, l);
                applySize(storyView, capWidth(context, l.width), capHeight(context, l.height));

                return storyView;
            }
            case "CAROUSEL": {
                List<View> cardsList = new ArrayList<>();
                // All cards are built up front in layout order, and one null card aborts the
                // carousel.
                for (int i = 0; i < l.layouts.size(); i++) {
                    View childView = createStepView(context, l.layouts.get(i), f, callback, false);
                    if (childView == null) {
                        return null;
                    }
                    cardsList.add(childView);
                }
                CarouselView carouselView = new CarouselView(context, l, cardsList);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, l.layoutWeight);
                carouselView.setLayoutParams(layoutParams);
                applyMargins(carouselView, layoutParams, l);
                applySize(carouselView, capWidth(context, l.width), capHeight(context, l.height));

                return carouselView;
            }
            case "WEBVIEW": {
                // The web view receives the step id and callback like the other interactive
                // elements. Its transparent background lets the parent's colour show through.
                WebView w = new WebFlowView(context, l, f.stepId, callback);
                w.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, l.layoutWeight);
                w.setLayoutParams(layoutParams);
                applySize(w, capWidth(context, l.width), capHeight(context, l.height));
                applyMargins(w, layoutParams, l);
                layoutParams.gravity = gravityFromString(l.alignX);

                return w;
            }
            default: {
                break;
            }
        }

        return null;
    }

    // Fills the template placeholders of a value from the step's variables
    public static String resolveTemplate(String value, FlowStep f) {
        // Only values that contain template keys go through fillTemplate, so plain text is
        // returned as given and f.variables is read only when keys exist.
        String valueToTransfer = value;
        if(DisplayUtils.getTemplateKeys(value).size() > 0) {
            valueToTransfer = DisplayUtils.fillTemplate(value, f.variables);
        }
        return valueToTransfer;
    }

    // Returns the Gravity corresponding to a given alignment
    public static int gravityFromString(String layoutGravity) {
        // Unknown strings map to NO_GRAVITY, and a null string makes the switch throw
        // NullPointerException.
        switch (layoutGravity) {
            case "TOP": {
                return Gravity.TOP;
            }
            case "BOTTOM": {
                return Gravity.BOTTOM;
            }
            case "START": {
                return Gravity.START;
            }
            case "END": {
                return Gravity.END;
            }
            case "CENTER": {
                return Gravity.CENTER;
            }
            default: {
                return Gravity.NO_GRAVITY;
            }
        }
    }

    /**
     * Decorations are applied as HTML, so the value itself is also parsed as markup.
     */
    public static void setStyledText(List<String> textDecoration, TextView v, String value) {
        v.setText(applyTextDecoration(textDecoration, value));
    }

    /**
     * Builds opening and closing HTML tags for BOLD, ITALIC, UNDERLINE and STRIKETHROUGH entries,
     * wraps the value in them and parses the result with Html.fromHtml. With an empty list the
     * value is parsed unwrapped.
     */
    public static CharSequence applyTextDecoration(List<String> textDecoration, String value) {
        StringBuilder starting = new StringBuilder();
        StringBuilder ending = new StringBuilder();

        for (int i = 0; i < textDecoration.size(); i++) {
            if (textDecoration.contains("BOLD")) {
                starting.append("<b>");
                ending.append("</b>");
            }

            if (textDecoration.contains("ITALIC")) {
                starting.append("<i>");
                ending.append("</i>");
            }

            if (textDecoration.contains("UNDERLINE")) {
                starting.append("<u>");
                ending.append("</u>");
            }

            if (textDecoration.contains("STRIKETHROUGH")) {
                starting.append("<s>");
                ending.append("</s>");
            }
        }
        value = starting + value + ending;

        return Html.fromHtml(value);
    }

    public static void applyTextStyle(Context context, Layout l, Styles s, TextView v, String value, Boolean shouldHideBeforeLoading){
        // A background is drawn only when fill colour, border size, border radius and border
        // colour are all present. If any one is missing, the text keeps its default background,
        // even when a fill colour was given.
        if (ResourceHelper.isValidColor(s.bgColor) && s.borderSize != null && s.borderRadius != null && ResourceHelper.isValidColor(s.borderColor)) {
            Drawable borderDrawable = ResourceHelper.getBorderDrawable(context, R.drawable.plotline_corner_radius, s.borderRadius, Color.parseColor(s.bgColor), s.borderSize, Color.parseColor(s.borderColor));
            v.setBackground(borderDrawable);
        }

        if (s.fontSize != null) {
            // The font size is in scaled pixels, so it follows the user's font-size setting.
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, s.fontSize);
        }

        if (ResourceHelper.isValidColor(s.fontColor)) {
            v.setTextColor(Color.parseColor(s.fontColor));
        }

        if (s.fontSpacing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.setLetterSpacing(s.fontSpacing);
        }

        // All-caps is turned off so the text shows as given, whatever the theme sets.
        v.setAllCaps(false);
        v.setGravity(gravityFromString(l.alignX));

        setStyledText(s.textDecoration, v, value);

        FontStyle fontStyle = new FontStyle(s);

        if (fontStyle.hasCustomFont()) {
            // Hide until loaded with the specified font
            if (shouldHideBeforeLoading) {
                v.setVisibility(View.INVISIBLE);
            }

            // The font loads through a callback, and the typeface is applied (and a hidden view
            // revealed) only when a font arrives. A null font keeps the default typeface, and a
            // view hidden above stays invisible.
            FontHelpers.loadFont(context, fontStyle, font -> {
                if (font != null) {
                    v.setTypeface(font);
                    v.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Width and height use one encoding: a positive value is dp converted to pixels, -1 means
     * match parent, and 0 or any other value leaves the existing param (usually WRAP_CONTENT)
     * untouched. The view must already have layout params. For example, width 120 gives a fixed
     * 120 dp width, and width -1 fills the parent.
     */
    public static void applySize(View view, float width, float height) {
        if(width > 0) {
            view.getLayoutParams().width = (int)DisplayUtils.dpToPx(width);
        }

        if(height > 0) {
            view.getLayoutParams().height = (int)DisplayUtils.dpToPx(height);
        }

        if (width == -1) {
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        if (height == -1) {
            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Chosen by callers whose params are typed LinearLayout.LayoutParams. Besides margins, it also
     * sets the view's own padding, both taken from the layout's top, right, bottom, left arrays.
     */
    public static void applyMargins(View view, LinearLayout.LayoutParams layoutParams, Layout l){
        layoutParams.setMargins((int)DisplayUtils.dpToPx(l.margin[3]), (int)DisplayUtils.dpToPx(l.margin[0]), (int)DisplayUtils.dpToPx(l.margin[1]), (int)DisplayUtils.dpToPx(l.margin[2]));
        view.setPadding((int)DisplayUtils.dpToPx(l.padding[3]), (int)DisplayUtils.dpToPx(l.padding[0]), (int)DisplayUtils.dpToPx(l.padding[1]), (int)DisplayUtils.dpToPx(l.padding[2]));
    }

    /**
     * Chosen when params are typed ViewGroup.LayoutParams. It sets margins only when the params
     * really are LinearLayout params; FrameLayout or plain params are left unchanged, and padding
     * is never touched.
     */
    public static void applyMargins(View view, ViewGroup.LayoutParams layoutParams, Layout l){
        if(layoutParams instanceof LinearLayout.LayoutParams){
            ((LinearLayout.LayoutParams)layoutParams).setMargins((int)DisplayUtils.dpToPx(l.margin[3]), (int)DisplayUtils.dpToPx(l.margin[0]), (int)DisplayUtils.dpToPx(l.margin[1]), (int)DisplayUtils.dpToPx(l.margin[2]));
        }
    }

    /**
     * Only the exact string HORIZONTAL yields a horizontal layout. Any other string gives
     * vertical, and null throws NullPointerException.
     */
    public static int orientationFromString(String layoutDirection) {
        switch (layoutDirection) {
            case "HORIZONTAL": {
                return LinearLayout.HORIZONTAL;
            }
            default: {
                return LinearLayout.VERTICAL;
            }
        }
    }

    /**
     * Walks the tree parent before children, collecting template keys from TEXT and BUTTON values,
     * and keeps duplicates. Every node visited must have a non-null layouts list.
     */
    public static List<String> collectTextValues(Layout layout) {
        List<String> res = new ArrayList<>();
        if(layout.layoutType.equals("TEXT") || layout.layoutType.equals("BUTTON")) {
            res.addAll(DisplayUtils.getTemplateKeys(layout.value));
        }

        for(Layout l: layout.layouts) {
            res.addAll(collectTextValues(l));
        }

        return res;
    }

    /**
     * Walks the tree parent before children, collecting the URL values of IMAGE and SHAPEABLEIMAGE
     * nodes. For each VIDEO node with settings it also adds the control-icon URLs in the order
     * pause, play, mute, unmute, expand, minimize, skipping empty ones. Duplicates are kept.
     */
    public static List<String> collectMediaUrls(Layout layout) {
        List<String> res = new ArrayList<>();

        if(layout.layoutType.equals("IMAGE") || layout.layoutType.equals("SHAPEABLEIMAGE")) {
            res.add(layout.value);
        }

        if (layout.layoutType.equals("VIDEO") && layout.videoSettings != null) {
            VideoSettings videoSettings = layout.videoSettings;
            List<String> imageUrls = new ArrayList<String>();
            if (videoSettings.pauseButtonUrl != null && !videoSettings.pauseButtonUrl.isEmpty()) {
                imageUrls.add(videoSettings.pauseButtonUrl);
            }
            if (videoSettings.playButtonUrl != null && !videoSettings.playButtonUrl.isEmpty()) {
                imageUrls.add(videoSettings.playButtonUrl);
            }
            if (videoSettings.muteUrl != null && !videoSettings.muteUrl.isEmpty()) {
                imageUrls.add(videoSettings.muteUrl);
            }
            if (videoSettings.unmuteUrl != null && !videoSettings.unmuteUrl.isEmpty()) {
                imageUrls.add(videoSettings.unmuteUrl);
            }
            if (!videoSettings.expandUrl.isEmpty()) {
                imageUrls.add(videoSettings.expandUrl);
            }
            if (!videoSettings.minimizeUrl.isEmpty()) {
                imageUrls.add(videoSettings.minimizeUrl);
            }
            res.addAll(imageUrls);
        }

        for(Layout l: layout.layouts) {
            res.addAll(collectMediaUrls(l));
        }

        return res;
    }

    /**
     * Collects VIDEO nodes that have both settings and a source value, parent before children. A
     * node missing either is skipped, but its children are still searched.
     */
    public static List<Layout> collectVideoSteps(Layout layout) {
        List<Layout> res = new ArrayList<>();

        if(layout.layoutType.equals("VIDEO") && layout.videoSettings != null && layout.value != null) {
            res.add(layout);
        }

        for(Layout l: layout.layouts) {
            res.addAll(collectVideoSteps(l));
        }

        return res;
    }

    public static List<FontStyle> collectFontRequests(Layout layout) {
        List<FontStyle> res = new ArrayList<>();
        // A node without styles ends the walk at that node: its children are not visited, so their
        // fonts are not collected.
        if (layout.styles == null) {
            return res;
        }

        FontStyle style = new FontStyle(layout.styles);

        if(style.hasCustomFont()) {
            res.add(style);
        }

        for(Layout l: layout.layouts) {
            res.addAll(collectFontRequests(l));
        }

        return res;
    }

    /**
     * Depth-first search in child order that returns the first StoryView found, which may be root
     * itself, or null when there is none.
     */
    public static StoryView findStoryView(View root) {
        if (root == null) {
            return  null;
        }

        if (root instanceof StoryView) {
            return (StoryView)root;
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;
            for (int i = 0; i < group.getChildCount(); i ++) {
                StoryView res = findStoryView(group.getChildAt(i));
                if (res != null) {
                    return res;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Lays children out as horizontal rows stacked in a vertical LinearLayout. Returns null when
     * columns is not positive, there are no items, a regular grid is not full, or any child fails
     * to build.
     */
    public static LinearLayout createGridLayout(Context context, FlowStep f, Layout l, FlowActionListener callback, Styles s, Boolean isHorizontal) {
        LinearLayout androidContainer = new LinearLayout(context);

        androidContainer.setOrientation(LinearLayout.VERTICAL);
        androidContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        GridSettings gridSettings = l.gridSettings;
        if (gridSettings.columns <= 0 || l.layouts.isEmpty()) {
            return null;
        }

        int itemsCount = l.layouts.size();
        int numColumns = gridSettings.columns;
        // Rows are rounded up, so 5 items in 2 columns give 3 rows.
        int numRows = (int) Math.ceil((double) itemsCount / numColumns);

        // A regular grid must fill every row: 5 items in 2 columns returns null, while 6 items
        // give 3 full rows. Horizontal mode accepts a short last row.
        if (!isHorizontal && itemsCount % numColumns != 0) {
            return null;
        }

        int currentChild = 0;
        for (int row = 0; row < numRows; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            for (int col = 0; col < numColumns; col++) {
                // Guards the short last row in horizontal mode, where cells past itemsCount are
                // simply not created.
                if (currentChild < itemsCount) {
                    Layout childLayout = l.layouts.get(currentChild++);
                    View childView = createStepView(context, childLayout, f, callback, false);
                    if (childView == null) {
                        return null;
                    }

                    // Weight 1 on a wrapped width shares the row's spare width evenly between
                    // cells, and a MATCH_PARENT height makes the cells in a row equally tall.
                    LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1
                    );

                    // Horizontal cells take a fixed size in dp from the width and height of the
                    // child's first nested layout, so each child needs at least one nested layout
                    // with both set. For example, 150 by 200 gives a 150 by 200 dp cell.
                    if (isHorizontal) {
                        int width = (int) DisplayUtils.dpToPx(childLayout.layouts.get(0).width.floatValue());
                        int height = (int) DisplayUtils.dpToPx(childLayout.layouts.get(0).height.floatValue());
                        childLayoutParams = new LinearLayout.LayoutParams(width, height);
                    }

                    // For a CONTAINER child this is the inner LinearLayout inside the card. Its
                    // params are replaced so it fills the whole cell, which discards the size set
                    // when it was built.
                    if (childView instanceof ViewGroup && ((ViewGroup) childView).getChildCount() > 0) {
                        ((ViewGroup) childView).getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ));
                    }

                    // The column gap goes before every column but the first, and the row gap above
                    // every row but the first. In horizontal mode the outer cells take the
                    // layout's side margins: with 3 columns, gap 8 and side margins 16, the left
                    // margins are 16, 8, 8 and the right margins 0, 0, 16.
                    int columnGap = (col != 0) ? (int) DisplayUtils.dpToPx(gridSettings.columnGap) : 0;

                    int marginLeft = (isHorizontal && col == 0) ? (int) DisplayUtils.dpToPx(l.margin[3]) : columnGap;
                    int marginRight = (isHorizontal && col == numColumns - 1) ? (int) DisplayUtils.dpToPx(l.margin[1]) : 0;
                    int marginTop = (row != 0) ? (int) DisplayUtils.dpToPx(gridSettings.rowGap) : 0;

                    childLayoutParams.setMargins(marginLeft, marginTop, marginRight, 0);

                    childView.setLayoutParams(childLayoutParams);
                    rowLayout.addView(childView);
                }
            }

            androidContainer.addView(rowLayout);
        }

        // Padding and size go on the grid container itself, using the same top, right, bottom,
        // left order as elsewhere.
        androidContainer.setPadding(
                (int) DisplayUtils.dpToPx(l.padding[3]),
                (int) DisplayUtils.dpToPx(l.padding[0]),
                (int) DisplayUtils.dpToPx(l.padding[1]),
                (int) DisplayUtils.dpToPx(l.padding[2])
        );

        if (ResourceHelper.isValidColor(s.bgColor)) {
            androidContainer.setBackgroundColor(Color.parseColor(s.bgColor));
        }

        applySize(androidContainer, capWidth(context, l.width), capHeight(context, l.height));

        return androidContainer;
    }
}
