/*
 * Builds the view for one smiley question in a list of questions, reusing plotline_rating_layout.
 * Title, description, image or study video, progress bar and close button are set up as in the
 * numeric rating view, and the low/high label row is always hidden. Each entry of question.options
 * gives its "smiley" string to one tappable TextView in llRatings. A tap restyles that item and,
 * 500 ms later, passes the item's position to answerListener.onAnswer with false; the close button
 * passes true and an empty list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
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

import org.json.JSONException;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Helpers.ViewHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

public class SmileyQuestionView extends LinearLayout {
    public AnswerListener answerListener;
    public Integer questionIndex;
    public Question question;

    /**
     * questions.get throws for an index outside the list; shouldHidePlotline and questionIndex are
     * unboxed below, so neither may be null.
     */
    public SmileyQuestionView(Context context, Integer questionIndex, final List<Question> questions, AnswerListener answerListener, Boolean shouldHidePlotline) {
        super(context);

        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        this.question = questions.get(questionIndex);

        // Attaching the layout to this view must come first, because each findViewById below
        // searches its children.
        LinearLayout.inflate(getContext(), R.layout.plotline_rating_layout, this);

        // rating layout
        LinearLayout rootLayout = findViewById(R.id.rating_layout);
        rootLayout.setBackgroundColor(ResourceHelper.getColor(getContext(), ResourceHelper.backgroundKey, R.color.plotline_background));

        // close button
        ImageView closeButton = findViewById(R.id.close_button);
        // Closing answers with true and no ids, while an item tap sends false and one id.
        closeButton.setOnClickListener(v -> answerListener.onAnswer(question.id, questionIndex, true, new ArrayList<>()));
        int descriptionColor = ResourceHelper.getColor(getContext(), ResourceHelper.descriptionKey, R.color.plotline_description);
        closeButton.setImageDrawable(ResourceHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        // question image
        ImageView questionImageView = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int imageWidth = (int) DisplayUtils.dpToPx(question.imageWidth);
            // A width that converts to zero or less keeps the width from the layout file.
            if (imageWidth > 0) {
                questionImageView.getLayoutParams().width = imageWidth;
            }

            DisplayUtils.loadImage(question.imageUrl, context, questionImageView);
            questionImageView.setVisibility(VISIBLE);
        } else {
            questionImageView.setVisibility(GONE);
            // With no image URL, the study video helper gets the content container and loader view
            // instead.
            ViewHelper.loadStudyVideo(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), question);
        }

        // question text and description text
        TextView textTitle = findViewById(R.id.question_text);
        int titleColor = ResourceHelper.getColor(getContext(), ResourceHelper.titleKey, R.color.plotline_title);
        ViewHelper.applyTextStyle(textTitle, question.title, titleColor, "TEXT_TYPE_TITLE");
        textTitle.setText(question.title);

        TextView textDescription = findViewById(R.id.description_text);
        ViewHelper.applyTextStyle(textDescription, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description must be non-null; an empty one hides the view after styling.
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
        // One is added to the question count, so the bar never fills; with 2 questions, index 0
        // gives 100*1/3 = 33 after integer division.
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
        // Smileys carry no low/high labels, so the label row is hidden whatever the question
        // holds.
        ratingLabelLayout.setVisibility(GONE);

        List<String> smileyList = new ArrayList<>();
        // An option without a "smiley" string is logged and skipped, but the item loop below reads
        // smileyList by option position, so every option needs one or the list runs short.
        for (int i = 0; i < question.options.length(); i++) {
            try {
                String smiley = question.options.getJSONObject(i).getString("smiley");
                smileyList.add(smiley);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int optionTextColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionTextKey, R.color.plotline_option_text);
        int optionBackgroundBorderColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBorderKey, R.color.plotline_option_border);
        int optionBackgroundColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBackgroundKey, R.color.plotline_option_background);

        // 60dp in pixels, rounded to nearest; density 3 gives 180.5, cast to 180.
        int ratingItemHeight = (int)(60 * context.getResources().getDisplayMetrics().density + 0.5f);     // convert to px

        // emoji ratings
        for (int count = 0; count < question.options.length(); count++) {
            TextView tvRating = new TextView(context);
            // Zero-based width with weight 1 gives each smiley an equal share of the spare space
            // in llRatings.
            tvRating.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, ratingItemHeight, 1));
            tvRating.setText(smileyList.get(count));
            tvRating.setGravity(Gravity.CENTER);
            // The pixel value of 10sp is passed to setTextSize, which reads it as sp; at density 3
            // and font scale 1 that is 30sp.
            tvRating.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
            tvRating.setTextColor(optionTextColor);

            // set the starting border as left rounded
            // set the ending border as right rounded
            // for others set the simple border
            Drawable ratingItemBackground;
            // The first position gets the left-rounded shape and the last the right-rounded one; a
            // single option only gets the left shape, because the first test wins.
            if (count == 0) {
                ratingItemBackground = ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, optionBackgroundBorderColor, 1, optionBackgroundColor);
                tvRating.setBackground(ratingItemBackground);
            } else if (count == question.options.length() - 1) {
                ratingItemBackground = ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, optionBackgroundBorderColor, 1, optionBackgroundColor);
                tvRating.setBackground(ratingItemBackground);
            } else {
                ratingItemBackground = ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitembg, optionBackgroundBorderColor, 1, optionBackgroundColor);
                tvRating.setBackground(ratingItemBackground);
            }

            final int finalCount = count;

            // Only the tapped item is restyled; items tapped before keep their selected look.
            tvRating.setOnClickListener(v -> {
                Drawable selectRatingItemBackground;
                        if (finalCount == 0) {
                            // The selected look draws the border in the option text colour over
                            // the normal option background.
                            selectRatingItemBackground = ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, optionTextColor, 1, optionBackgroundColor);
                            tvRating.setBackground(selectRatingItemBackground);
                        } else if (finalCount == question.options.length() - 1) {
                            selectRatingItemBackground = ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, optionTextColor, 1, optionBackgroundColor);
                            tvRating.setBackground(selectRatingItemBackground);
                        } else {
                            selectRatingItemBackground = ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, optionTextColor, 1, optionBackgroundColor);
                            tvRating.setBackground(selectRatingItemBackground);
                        }

                        // The handler uses the click thread's looper, so onAnswer runs on the main
                        // thread 500 ms after the tap, once the selected style has been drawn.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            List<String> selectedOptionIds = new ArrayList<>();
                            // The id sent is the zero-based position, not a value from the option
                            // object; tapping the third smiley sends "2".
                            selectedOptionIds.add(String.valueOf(finalCount));
                            answerListener.onAnswer(question.id, questionIndex, false, selectedOptionIds);
                        }, 500);
                    });
            llRatings.addView(tvRating);
        }
    }
}
