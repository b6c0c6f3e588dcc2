/*
 * Builds one row for a single-choice question: it inflates its layout, styles the text and can
 * load an icon with Glide in place of the round indicator. It keeps no selection field, and
 * setState only repaints the indicator and the container. A tap draws the row as selected and,
 * half a second later, reports the option id to the OptionClickListener passed in, which leaves
 * time for the selected look to show. Nothing here returns a row to the unselected look after a
 * tap.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.ViewGroup;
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

public class OptionView2 extends LinearLayout {
    public TextView checkIndicator;
    public ImageView optionImage;
    public TextView optionText;
    public LinearLayout optionContainer;
    /**
     * Set once in the constructor from whether the icon URL is empty.
     */
    public Boolean hasIcon;

    public OptionView2(Context context, String id, String text, String iconImageUrl, int iconHeight, OptionClickListener clickListener){
        super(context);

        inflate(getContext(), R.layout.plotline_single_correct_option_layout, this);

        // iconImageUrl must not be null. An empty string hides the image and keeps the round
        // indicator.
        hasIcon = !iconImageUrl.isEmpty();

        // Cast all the views
        checkIndicator = findViewById(R.id.checkbox);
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

            ViewGroup.LayoutParams params = optionImage.getLayoutParams();
            params.height = iconHeightPx;

            // No need to show the indicator if an image is shown
            checkIndicator.setVisibility(GONE);
        } else {
            // Hide the option image
            optionImage.setVisibility(GONE);
        }

        // Paints the unselected look first, which also sets the text color that the selected
        // branch leaves unchanged.
        setState("UNSELECTED");

        // Set the select state for container
        optionContainer.setOnClickListener(v -> {
            setState("SELECTED");
            // The no-argument Handler binds to the looper of the thread running the click, which
            // is the main thread, so the listener is called there. Each tap schedules its own
            // callback, so several taps before the delay ends report the id more than once.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                clickListener.onOptionClick(id);
            }, 500);
        });
    }

    /**
     * The state is matched exactly against SELECTED. Every other value, UNSELECTED included, takes
     * the else branch, and a null state throws. Colors are read again on each call, with the
     * packaged resources as fallbacks.
     */
    public void setState(String state) {
        int textColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionTextKey, R.color.plotline_option_text);
        int borderColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBorderKey, R.color.plotline_option_border);
        int backgroundColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBackgroundKey, R.color.plotline_option_background);
       
        if (state.equals("SELECTED")) {
            // Selected look: a filled circle tinted in the text color, and a container bordered in
            // the text color.
            checkIndicator.setBackground(ResourceHelper.getTintedDrawable(getContext(),R.drawable.plotline_circle_filled,textColor));
            optionContainer.setBackground(ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_optionbgselected, textColor, 1, backgroundColor));
        } else {
            optionText.setTextColor(textColor);
            // Unselected indicator: an outlined circle with a transparent fill.
            checkIndicator.setBackground(ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_circle, textColor, 1, Color.TRANSPARENT));
            optionContainer.setBackground(ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_optionbg, borderColor, 1, backgroundColor));
        }
    }

    /**
     * Receives the id given to the constructor once the delay after a tap has passed.
     */
    public interface OptionClickListener {
        void onOptionClick(String optionId);
    }
}
