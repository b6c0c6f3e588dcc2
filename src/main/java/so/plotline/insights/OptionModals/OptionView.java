/*
 * Builds one tappable row for a multi-select question. The constructor inflates the layout, styles
 * the text, loads an optional icon with Glide and then wires up taps. Selection lives in the
 * selected field, and setIsSelected is the one place that updates that field together with the
 * check box and the colors. Both the container click and the check box change listener go through
 * setIsSelected, so the field, the box and the background stay in step.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Helpers.ViewHelper;
import so.plotline.insights.R;

public class OptionView extends LinearLayout {
    public CheckBox checkBox;
    public ImageView optionImage;
    public TextView optionText;
    public LinearLayout optionContainer;
    public Boolean hasIcon = false;
    public String optionId;
    /**
     * Starts false, so every option is drawn unselected when it is first built.
     */
    public Boolean selected = false;

    /**
     * Reports this row's own selected field, not the framework View selection state, which the
     * code here does not touch.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Colors are read again on every call from ResourceHelper, with the packaged colors as
     * fallbacks. A selected row gets the selected background bordered in the text color. An
     * unselected row gets the plain background bordered in the border color and has its text color
     * set.
     */
    public void setIsSelected(Boolean selected) {
        this.selected = selected;
        int textColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionTextKey, R.color.plotline_option_text);
        int borderColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBorderKey, R.color.plotline_option_border);
        int backgroundColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBackgroundKey, R.color.plotline_option_background);
        if (selected) {
            // setChecked only notifies the listener when the checked state changes. So the nested
            // setIsSelected call from the check box listener finds the box already checked and
            // stops after one level.
            checkBox.setChecked(true);
            optionContainer.setBackground(ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_optionbgselected, textColor, 1, backgroundColor));
            ResourceHelper.tintCheckBox(checkBox, textColor);
        } else {
            checkBox.setChecked(false);
            optionText.setTextColor(textColor);
            optionContainer.setBackground(ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_optionbg, borderColor, 1, backgroundColor));
            ResourceHelper.tintCheckBox(checkBox, textColor);
        }
    }

    public OptionView(Context context, String id, String text, String iconImageUrl, int iconHeight){
        super(context);

        optionId = id;
        inflate(getContext(), R.layout.plotline_multi_correct_option_layout, this);

        // iconImageUrl must not be null. An empty string means the row has no icon and keeps its
        // check box.
        hasIcon = !iconImageUrl.isEmpty();

        // Cast all the views
        checkBox = findViewById(R.id.checkbox);
        optionImage = findViewById(R.id.option_image);
        optionText = findViewById(R.id.option_text);
        optionContainer = findViewById(R.id.ll_option);

        // Set the option text from passed ones
        optionText.setText(text);
        int textColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionTextKey, R.color.plotline_option_text);
        ViewHelper.applyTextStyle(optionText, text, textColor, "TEXT_TYPE_OPTION_TEXT");

        if (hasIcon) {
            // Set option image
            final int iconHeightPx = (int) DisplayUtils.dpToPx(iconHeight);
            final int cornerRadius = (int) DisplayUtils.dpToPx(2);

            RequestOptions requestOptions = new RequestOptions()
                    .override(iconHeightPx)
                    .fitCenter(); // center vertical

            RoundedCorners roundedCorners = new RoundedCorners(cornerRadius);

            Glide.with(context)
                    .load(iconImageUrl)
                    .apply(requestOptions)
                    .transform(roundedCorners)
                    .into(optionImage);

            // Changes the inflated layout params in place, so the new height applies when the row
            // is next laid out.
            ViewGroup.LayoutParams params = optionImage.getLayoutParams();
            params.height = iconHeightPx;

            // No need to show the checkbox if an image is shown
            checkBox.setVisibility(GONE);
        } else {
            // Hide the option image
            optionImage.setVisibility(GONE);
        }

        // Draws the initial unselected look before any listener is attached, so no callback fires
        // during construction.
        setIsSelected(selected);

        // Set the select state for container
        optionContainer.setOnClickListener(v -> setIsSelected(!selected));

        // Keeps the field in sync when the box itself is tapped. Icon rows hide the box, so for
        // them only the container click changes the state.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setIsSelected(isChecked);
        });
    }

    public String getOptionId() {
        return optionId;
    }
}
