/*
 * Builds the view for one numeric rating question in a list of questions. It inflates
 * plotline_rating_layout, styles the title, description, image or study video, progress bar and
 * low/high labels with colors from ResourceHelper, then adds one tappable TextView for each
 * integer from question.minValue to question.maxValue. A tap restyles that item and, 500 ms later,
 * passes its value to answerListener.onAnswer with false. The close button calls the same listener
 * with true and an empty list. When colorScale is set and the range is exactly 0 to 10, items are
 * filled with the question's low, mid or high color instead of the option colors.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Helpers.ViewHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

public class RatingQuestionView extends LinearLayout {
    public AnswerListener answerListener;
    public Integer questionIndex;
    /**
     * The entry at questionIndex in the list given to the constructor; the click handlers read its
     * id and bounds when they fire, not when they are built.
     */
    public Question question;

    /**
     * questions.get throws if questionIndex is outside the list, and shouldHidePlotline and
     * questionIndex are unboxed below, so neither may be null.
     */
    public RatingQuestionView(final Context context, final Integer questionIndex, final List<Question> questions, final AnswerListener answerListener, Boolean shouldHidePlotline) {
        super(context);

        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        this.question = questions.get(questionIndex);

        // The layout is attached to this view, so every findViewById below searches its children;
        // this call must come before them.
        LinearLayout.inflate(getContext(), R.layout.plotline_rating_layout, this);

        LinearLayout rootLayout = findViewById(R.id.rating_layout);
        int backgroundColor = ResourceHelper.getColor(getContext(), ResourceHelper.backgroundKey, R.color.plotline_background);
        rootLayout.setBackgroundColor(backgroundColor);

        // close button
        ImageView closeButton = findViewById(R.id.close_button);
        // A close answers the question with true and no selected ids, unlike an item tap, which
        // passes false and one id.
        closeButton.setOnClickListener(v -> answerListener.onAnswer(question.id, questionIndex, true, new ArrayList<>()));
        int descriptionColor = ResourceHelper.getColor(getContext(), ResourceHelper.descriptionKey, R.color.plotline_description);
        closeButton.setImageDrawable(ResourceHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        // question image
        ImageView questionImageView = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // A width that converts to zero or less leaves the width from the layout file
            // unchanged.
            int imageWidth = (int) DisplayUtils.dpToPx(question.imageWidth);
            if (imageWidth > 0) {
                questionImageView.getLayoutParams().width = imageWidth;
            }

            DisplayUtils.loadImage(question.imageUrl, context, questionImageView);
            questionImageView.setVisibility(VISIBLE);
        } else {
            questionImageView.setVisibility(GONE);
            // Without an image URL the image view is removed and the study video helper gets the
            // content container and loader view instead.
            ViewHelper.loadStudyVideo(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), question);
        }

        // question text and description text
        TextView textTitle = findViewById(R.id.question_text);
        int titleColor = ResourceHelper.getColor(getContext(), ResourceHelper.titleKey, R.color.plotline_title);
        ViewHelper.applyTextStyle(textTitle, question.title, titleColor, "TEXT_TYPE_TITLE");
        textTitle.setText(question.title);

        TextView textDescription = findViewById(R.id.description_text);
        ViewHelper.applyTextStyle(textDescription, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description must not be null here; an empty one hides the view, though its style was
        // already applied above.
        if (question.description.equals("")) {
            textDescription.setVisibility(View.GONE);
        } else {
            textDescription.setText(question.description);
        }

        // progress bar
        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressColor = ResourceHelper.getColor(getContext(), ResourceHelper.progressValueKey, R.color.plotline_progress_value);
        int progressBackgroundColor = ResourceHelper.getColor(getContext(), ResourceHelper.progressBackgroundKey, R.color.plotline_progress_background);
        ResourceHelper.setProgressColor(progressBar, progressColor);
        ResourceHelper.setProgressBackgroundColor(progressBar, progressBackgroundColor);
        // The denominator is one more than the question count, so even the last question stays
        // below full; with 4 questions, index 3 gives 100*4/5 = 80, and integer division
        // truncates.
        progressBar.setProgress(100 * (questionIndex + 1) / (questions.size() + 1));

        // plotline text
        TextView plotlineTextView = findViewById(R.id.plotline);
        plotlineTextView.setTextColor(descriptionColor);

        if (shouldHidePlotline) {
            plotlineTextView.setVisibility(GONE);
        }

        // rating layout
        LinearLayout llRatings = findViewById(R.id.ll_ratings);

        // rating label layout
        LinearLayout ratingLabelLayout = findViewById(R.id.ll_label);
        TextView lowLabel = findViewById(R.id.low_label);
        TextView highLabel = findViewById(R.id.high_label);

        int optionTextColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionTextKey, R.color.plotline_option_text);
        int optionBackgroundColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBackgroundKey, R.color.plotline_option_background);
        int optionBackgroundBorderColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBorderKey, R.color.plotline_option_border);

        // Both labels show only if both are non-empty; if either is empty the whole label row is
        // hidden.
        if (!question.lowLabel.equals("") && !question.highLabel.equals("")) {
            lowLabel.setText(question.lowLabel);
            highLabel.setText(question.highLabel);
        } else {
            ratingLabelLayout.setVisibility(GONE);
        }

        // Styling runs even when the label row is hidden, so both label strings must still be
        // non-null.
        ViewHelper.applyTextStyle(lowLabel, question.lowLabel, optionTextColor, "TEXT_TYPE_OPTION_TEXT");
        ViewHelper.applyTextStyle(highLabel, question.highLabel, optionTextColor, "TEXT_TYPE_OPTION_TEXT");
        highLabel.setGravity(Gravity.END);

        // Converts 60dp to pixels, rounding to nearest; at density 2.75 this is 165 + 0.5 = 165.5,
        // cast to 165.
        int ratingItemHeight = (int)(60 * context.getResources().getDisplayMetrics().density + 0.5f);     // convert to px

        // 0-10 scale whose items are colored by range
        boolean isTenPointRating = false;

        // The coloured scale needs all three conditions; a 1 to 10 scale with colorScale on still
        // uses the plain option colours.
        if (question.colorScale && question.minValue == 0 && question.maxValue == 10) {
            isTenPointRating = true;
        }

        // The bounds are inclusive, so 0 to 10 yields 11 items; if minValue is greater than
        // maxValue no items are added.
        for (int count = question.minValue; count <= question.maxValue; count++) {
            // prepare the linear layout view for the rating item
            TextView tvRating = new TextView(context);
            // Zero-based width with weight 1 lets every item take an equal share of the spare
            // space in llRatings.
            tvRating.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, ratingItemHeight, 1));
            tvRating.setText(String.valueOf(count));
            tvRating.setTextColor(optionTextColor);
            tvRating.setGravity(Gravity.CENTER);
            // applyDimension returns pixels, but setTextSize reads its argument as sp; at density
            // 3 and font scale 1, 5sp becomes 15, which is then shown as 15sp.
            tvRating.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics()));

            // set the starting border as left rounded
            // set the ending border as right rounded
            // for others set the simple border
            Drawable ratingItemBackground;
            // The first item gets the left-rounded shape and the last the right-rounded one; when
            // minValue equals maxValue the single item only gets the left shape.
            if (count == question.minValue) {
                ratingItemBackground = ResourceHelper.getBorderedDrawable(getContext(),  R.drawable.plotline_ratingitemleftbg,  optionBackgroundBorderColor,  1,  optionBackgroundColor);
                tvRating.setBackground(ratingItemBackground);
            }
            else if (count == question.maxValue) {
                ratingItemBackground = ResourceHelper.getBorderedDrawable(getContext(),  R.drawable.plotline_ratingitemrightbg,  optionBackgroundBorderColor,  1,  optionBackgroundColor);
                tvRating.setBackground(ratingItemBackground);
            } else {
                ratingItemBackground = ResourceHelper.getBorderedDrawable(getContext(),  R.drawable.plotline_ratingitembg,  optionBackgroundBorderColor,  1,  optionBackgroundColor);
                tvRating.setBackground(ratingItemBackground);
            }

            // On the coloured scale this block replaces the colour and background set above.
            if (isTenPointRating) {
                tvRating.setTextColor(Color.WHITE);
                tvRating.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));

                int bgcolor = 0;
                // Bands by value: 0 to 6 use lowColor, 7 and 8 use midColor, 9 and 10 use
                // highColor; for example 7 gets midColor. Color.parseColor throws
                // IllegalArgumentException if the string cannot be parsed.
                if (count <= 6) {
                    bgcolor = Color.parseColor(question.lowColor);
                } else if (count <= 8) {
                    bgcolor = Color.parseColor(question.midColor);
                } else {
                    bgcolor = Color.parseColor(question.highColor);
                }

                int backgroundResource = R.drawable.plotline_ratingitembg;
                if (count == question.minValue) {
                    backgroundResource = R.drawable.plotline_ratingitemleftbg;
                } else if (count == question.maxValue) {
                    backgroundResource = R.drawable.plotline_ratingitemrightbg;
                }
                // The unselected coloured item is bordered with the root background colour, so
                // neighbouring items look separated by a gap.
                ratingItemBackground = ResourceHelper.getBorderedDrawable(getContext(),  backgroundResource,  backgroundColor,  1,  bgcolor);
                tvRating.setBackground(ratingItemBackground);
            }

            // set the clicklistener for each of the rating option view
            final int finalCount = count;
            final boolean finalisTenPointRating = isTenPointRating;

            // The handler only restyles the tapped item; backgrounds of items tapped earlier are
            // left as they are.
            tvRating.setOnClickListener(v -> {
                Drawable selectRatingItemBackground;
                // change the background of each rating option item based on the section it lies in
                if (finalCount == question.minValue) {
                    // Selection is shown by drawing the border in the option text colour on the
                    // selected-shape drawable.
                    selectRatingItemBackground = ResourceHelper.getBorderedDrawable(getContext(),  R.drawable.plotline_ratingitemleftbgselected,  optionTextColor,  1,  optionBackgroundColor);
                    tvRating.setBackground(selectRatingItemBackground);
                }
                else if(finalCount == question.maxValue) {
                    selectRatingItemBackground = ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, optionTextColor,  1,  optionBackgroundColor);
                    tvRating.setBackground(selectRatingItemBackground);
                } else {
                    selectRatingItemBackground = ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, optionTextColor,  1,  optionBackgroundColor);
                    tvRating.setBackground(selectRatingItemBackground);
                }

                // On the coloured scale the selected drawable above is replaced: border and fill
                // both use the band colour, so the background-coloured gap around the item
                // disappears.
                if (finalisTenPointRating) {
                    int bgcolor = 0;
                    if (finalCount <= 6) {
                        bgcolor = Color.parseColor(question.lowColor);
                    } else if (finalCount <= 8) {
                        bgcolor = Color.parseColor(question.midColor);
                    } else {
                        bgcolor = Color.parseColor(question.highColor);
                    }

                    int backgroundResource = R.drawable.plotline_ratingitembg;
                    if (finalCount == question.minValue) {
                        backgroundResource = R.drawable.plotline_ratingitemleftbg;
                    } else if (finalCount == question.maxValue) {
                        backgroundResource = R.drawable.plotline_ratingitemrightbg;
                    }
                    selectRatingItemBackground = ResourceHelper.getBorderedDrawable(getContext(),  backgroundResource,  bgcolor,  1,  bgcolor);
                    tvRating.setBackground(selectRatingItemBackground);
                }

                // new Handler() binds to the looper of the click thread, so the answer is
                // delivered on the main thread after 500 ms, leaving time for the selected style
                // to show.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    List<String> selectedOptionIds = new ArrayList<>();
                    // The reported id is the rating value itself as a string, e.g. "7" for the
                    // item labelled 7.
                    selectedOptionIds.add(String.valueOf(finalCount));
                    answerListener.onAnswer(question.id, questionIndex, false, selectedOptionIds);
                }, 500);
            });

            llRatings.addView(tvRating);
        }
    }
}
