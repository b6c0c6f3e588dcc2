/*
 * Builds a prompt screen that shows content but takes no input. The constructor inflates a layout
 * and colors the title, description, image or study video, progress bar and branding label from
 * ResourceHelper. It then sets up a finish button. Two paths reach the AnswerListener. The close
 * button sends true with an empty list. The finish button sends false with a one-element list
 * holding the fixed token "SUBMIT". All setup happens in the constructor.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Helpers.ViewHelper;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

public class PromptView extends LinearLayout {
    public AnswerListener answerListener;
    public Question question;
    public Integer questionIndex;
    public PromptView(Context context, Integer currentQuestion, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);

        this.answerListener = answerListener;
        this.questionIndex = currentQuestion;
        // currentQuestion must be a valid index into questions, or get throws here.
        this.question = questions.get(currentQuestion);

        // Must precede every findViewById below, since those look up children added by this
        // inflate.
        inflate(getContext(), R.layout.plotline_prompt_layout, this);

        final LinearLayout whole = findViewById(R.id.prompt_layout);
        whole.setBackgroundColor(ResourceHelper.getColor(getContext(), ResourceHelper.backgroundKey, R.color.plotline_background));

        ImageView closeButton = findViewById(R.id.close_button);
        // Dismissal path: the true flag and an empty list.
        closeButton.setOnClickListener(v -> answerListener.onAnswer(question.id, currentQuestion, true, new ArrayList<>()));
        int colorDescription = ResourceHelper.getColor(getContext(), ResourceHelper.descriptionKey, R.color.plotline_description);
        closeButton.setImageDrawable(ResourceHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, colorDescription));

        ImageView imageView = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int width = (int) DisplayUtils.dpToPx(question.imageWidth);
            // Zero or negative pixel widths leave the inflated width unchanged.
            if(width > 0) imageView.getLayoutParams().width = width;

            DisplayUtils.loadImage(question.imageUrl, context, imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            // With no image URL, ViewHelper gets the content container and loader view to show the
            // question's study video.
            ViewHelper.loadStudyVideo(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), question);
        }

        TextView questionTextView = findViewById(R.id.question_text);
        int colorTitle = ResourceHelper.getColor(getContext(), ResourceHelper.titleKey, R.color.plotline_title);
        ViewHelper.applyTextStyle(questionTextView, question.title, colorTitle, "TEXT_TYPE_TITLE");
        questionTextView.setText(question.title);

        TextView infoTextView = findViewById(R.id.description_text);
        ViewHelper.applyTextStyle(infoTextView, question.description, colorDescription, "TEXT_TYPE_DESCRIPTION");
        // An empty description is removed with GONE instead of shown blank.
        if(question.description.equals("")){
            infoTextView.setVisibility(GONE);
        } else {
            infoTextView.setText(question.description);
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int colorValue = ResourceHelper.getColor(getContext(), ResourceHelper.progressValueKey, R.color.plotline_progress_value);
        int colorBackground = ResourceHelper.getColor(getContext(), ResourceHelper.progressBackgroundKey, R.color.plotline_progress_background);
        ResourceHelper.setProgressColor(progressBar, colorValue);
        ResourceHelper.setProgressBackgroundColor(progressBar, colorBackground);
        // Integer progress with the current question counted as done out of size+1. Index 1 of 4
        // questions gives 200/5 = 40, and the last index 3 gives 400/5 = 80.
        progressBar.setProgress((currentQuestion+1)*100/(questions.size()+1));


        TextView plotlineTextView = findViewById(R.id.plotline);
        plotlineTextView.setTextColor(colorDescription);

        // When hidePlotline is true, the branding label is removed from the layout.
        if (hidePlotline){
            plotlineTextView.setVisibility(GONE);
        }

        TextView finishButton = findViewById(R.id.finish_button);
        int colorButtonBack = ResourceHelper.getColor(getContext(), ResourceHelper.buttonBackgroundKey, R.color.plotline_button_background);
        // The button background is a drawable tinted with the configured button background color.
        finishButton.setBackground(ResourceHelper.getTintedDrawable(getContext(), R.drawable.plotline_button_black, colorButtonBack));
        int colorButtonText = ResourceHelper.getColor(getContext(), ResourceHelper.buttonTextKey, R.color.plotline_button_text);
        ViewHelper.applyTextStyle(finishButton, question.buttonText, colorButtonText, "TEXT_TYPE_BUTTON_TEXT");
        finishButton.setText(question.buttonText);
        // Forced visible because this button is the only way to answer the prompt.
        finishButton.setVisibility(VISIBLE);
        finishButton.setOnClickListener(view -> {
            List<String> optionList = new ArrayList<>();
            // No input exists, so a constant token stands in as the single answer entry.
            optionList.add("SUBMIT");
            answerListener.onAnswer(question.id, currentQuestion, false, optionList);
        });
    }
}
