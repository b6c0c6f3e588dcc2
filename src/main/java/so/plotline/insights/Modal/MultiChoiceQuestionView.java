/*
 * Builds one multi-select question screen from question data and reports the result through
 * AnswerListener. It shows the question image, or falls back to loadStudyVideo when there is no
 * image URL. It then adds the title, description, one OptionView per parsable option, a progress
 * bar and the finish button. Close reports the question as skipped with an empty list. Finish
 * reports the ids of the selected options in display order.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Helpers.ViewHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.OptionModals.OptionView;
import so.plotline.insights.R;

public class MultiChoiceQuestionView extends LinearLayout {
    public Question question;
    public AnswerListener answerListener;
    public List<JSONObject> options;
    /**
     * Position of this question in the questions list; sent back with every answer and used to
     * compute progress.
     */
    public Integer questionIndex;

    public MultiChoiceQuestionView(Context context, Integer index, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = index;
        this.question = questions.get(index);

        options = new ArrayList<>();
        // An option that fails to parse is skipped, so options can be shorter than
        // question.options.
        for (int i = 0; i < question.options.length(); i++) {
            try {
                options.add(this.question.options.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LinearLayout.inflate(getContext(), R.layout.plotline_multi_choice_multi_correct_layout, this);

        LinearLayout container = this.findViewById(R.id.plotline_multi_choice_multi_correct_layout);
        int backgroundColor = ResourceHelper.getColor(this.getContext(), ResourceHelper.backgroundKey, R.color.plotline_background);
        container.setBackgroundColor(backgroundColor);

        //Close button
        ImageView closeButton = this.findViewById(R.id.close_button);
        // true marks the answer as dismissed; the selection list is always empty here.
        closeButton.setOnClickListener(v -> answerListener.onAnswer(question.id, index, true, new ArrayList<>()));
        int descriptionColor = ResourceHelper.getColor(this.getContext(), ResourceHelper.descriptionKey, R.color.plotline_description);
        Drawable closeDrawable = ResourceHelper.getTintedDrawable(this.getContext(), R.drawable.plotline_ic_close, descriptionColor);
        closeButton.setImageDrawable(closeDrawable);


        //Set the image
        ImageView questionImageView = this.findViewById(R.id.question_image);
        // No image URL means the image view is hidden and the content layout and loader view are
        // handed to loadStudyVideo.
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            //There is an image, set it up
            // Check for width
            int imageWidth = (int) DisplayUtils.dpToPx(question.imageWidth);
            // Only a positive width overrides the layout; an imageWidth of 0 keeps the width from
            // the XML.
            if (imageWidth > 0) {
                questionImageView.getLayoutParams().width = imageWidth;
            }
            DisplayUtils.loadImage(question.imageUrl, context, questionImageView);
            questionImageView.setVisibility(View.VISIBLE);
        } else {
            //No Image, hide the view
            questionImageView.setVisibility(View.GONE);
            LinearLayout contentLayout = this.findViewById(R.id.ll_content);
            ImageView imageView = this.findViewById(R.id.study_video_loader);
            ViewHelper.loadStudyVideo(context, contentLayout, imageView, question);
        }

        //Set the text and description
        TextView questionText = this.findViewById(R.id.question_text);
        int titleColor = ResourceHelper.getColor(this.getContext(), ResourceHelper.titleKey, R.color.plotline_title);
        ViewHelper.applyTextStyle(questionText, question.title, titleColor, "TEXT_TYPE_TITLE");
        questionText.setText(question.title);

        TextView descriptionText = this.findViewById(R.id.description_text);
        ViewHelper.applyTextStyle(descriptionText, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // The style is applied first, and an empty description then hides the view.
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }


        // Setup the Options
        LinearLayout optionsLayout = this.findViewById(R.id.options_layout);
        //Add the option views
        for (JSONObject j: options) {
            try {
                JSONObject icon = null;
                // The icon is optional: if it is absent or JSON null, the option gets url "" and
                // size 0. An icon without url or size throws, and the whole option is skipped.
                if (j.has("icon") && !j.isNull("icon")) {
                    icon = j.getJSONObject("icon");
                }
                String iconUrl = icon != null? icon.getString("url"): "";
                int size = icon != null? icon.getInt("size"): 0;
                OptionView v = new OptionView(context, j.getString("optionId"), j.getString("optionText"), iconUrl, size);
                optionsLayout.addView(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Progress Bar
        ProgressBar progressBar = this.findViewById(R.id.progressbar);
        int progressColor = ResourceHelper.getColor(getContext(), ResourceHelper.progressValueKey, R.color.plotline_progress_value);
        int progressBackground = ResourceHelper.getColor(getContext(), ResourceHelper.progressBackgroundKey, R.color.plotline_progress_background);
        ResourceHelper.setProgressColor(progressBar, progressColor);
        ResourceHelper.setProgressBackgroundColor(progressBar, progressBackground);
        // Integer math with one extra slot: with 3 questions, index 0 gives 100/4 = 25 and index 2
        // gives 300/4 = 75, so progress stays below 100.
        progressBar.setProgress((index + 1)*100/(questions.size() + 1));

        TextView plotlineTextView = this.findViewById(R.id.plotline);
        plotlineTextView.setTextColor(descriptionColor);
        // Hides the branding text; the Boolean is unboxed here, so it must not be null.
        if (hidePlotline) {
            plotlineTextView.setVisibility(GONE);
        }
        // Setup the finish button
        TextView finishButton = this.findViewById(R.id.finish_button);
        int finishButtonBackgroundColor = ResourceHelper.getColor(getContext(), ResourceHelper.buttonBackgroundKey, R.color.plotline_button_background);
        finishButton.setBackground(ResourceHelper.getTintedDrawable(getContext(), R.drawable.plotline_button_black, finishButtonBackgroundColor));
        int finishButtonTextColor = ResourceHelper.getColor(getContext(), ResourceHelper.buttonTextKey, R.color.plotline_button_text);
        ViewHelper.applyTextStyle(finishButton, question.buttonText, finishButtonTextColor, "TEXT_TYPE_BUTTON_TEXT");
        finishButton.setText(question.buttonText);
        finishButton.setVisibility(VISIBLE);
        // Walks the option views in the order shown and collects the ids of the selected ones. It
        // reports false for dismissal, and the list is empty when nothing is selected.
        finishButton.setOnClickListener(v -> {
            List<String> selectedOptions = new ArrayList<>();
            for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                OptionView o = (OptionView) optionsLayout.getChildAt(i);
                if(o.isSelected()) {
                    selectedOptions.add(o.getOptionId());
                }
            }
            answerListener.onAnswer(question.id, index, false, selectedOptions);
        });
    }
}
