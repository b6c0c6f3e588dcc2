/*
 * Builds an open-text question screen. The constructor inflates a layout and colors the title,
 * description, image or study video, progress bar and branding label from ResourceHelper. It then
 * styles an EditText and a finish button. Two paths reach the AnswerListener. The close button
 * reports a dismissal with true and an empty list. The finish button reports false with a
 * one-element list holding the field's text at tap time, which may be an empty string. All wiring
 * happens during construction.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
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

public class OpenTextView extends LinearLayout {
    public AnswerListener answerListener;
    public Question question;
    public Integer questionIndex;

    public OpenTextView(Context context, Integer currentQuestion, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);

        this.answerListener = answerListener;
        this.questionIndex = currentQuestion;
        // currentQuestion must index into questions, or get throws before the layout is inflated.
        this.question = questions.get(currentQuestion);
        
        // Must run before the findViewById calls, which search the children this inflate adds.
        inflate(getContext(), R.layout.plotline_open_text_layout, this);

        final LinearLayout whole = findViewById(R.id.open_text_layout);
        whole.setBackgroundColor(ResourceHelper.getColor(getContext(), ResourceHelper.backgroundKey, R.color.plotline_background));

        ImageView closeButton = findViewById(R.id.close_button);
        // Dismissal path: the true flag and an empty list, with no typed text sent.
        closeButton.setOnClickListener(v -> answerListener.onAnswer(question.id, currentQuestion, true, new ArrayList<>()));
        int colorDescription = ResourceHelper.getColor(getContext(), ResourceHelper.descriptionKey, R.color.plotline_description);
        closeButton.setImageDrawable(ResourceHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, colorDescription));

        ImageView imageView = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int width = (int) DisplayUtils.dpToPx(question.imageWidth);
            // Only a positive pixel width overrides the layout; zero or less keeps the inflated
            // width.
            if(width > 0) imageView.getLayoutParams().width = width;
            
            DisplayUtils.loadImage(question.imageUrl, context, imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            // With no image URL, ViewHelper is handed the content container and loader so it can
            // show the question's study video.
            ViewHelper.loadStudyVideo(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), question);
        }

        TextView questionTextView = findViewById(R.id.question_text);
        int colorTitle = ResourceHelper.getColor(getContext(), ResourceHelper.titleKey, R.color.plotline_title);
        ViewHelper.applyTextStyle(questionTextView, question.title, colorTitle, "TEXT_TYPE_TITLE");
        questionTextView.setText(question.title);

        TextView infoTextView = findViewById(R.id.description_text);
        ViewHelper.applyTextStyle(infoTextView, question.description, colorDescription, "TEXT_TYPE_DESCRIPTION");
        // An empty description is hidden with GONE so it leaves no gap.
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
        // Integer progress where the current question counts as done out of size+1. Index 1 of 2
        // questions gives 2*100/3 = 66.
        progressBar.setProgress((currentQuestion+1)*100/(questions.size()+1));


        TextView plotlineTextView = findViewById(R.id.plotline);
        plotlineTextView.setTextColor(colorDescription);

        // When hidePlotline is true, the branding label is removed from the layout.
        if (hidePlotline){
            plotlineTextView.setVisibility(GONE);
        }

        EditText openText = findViewById(R.id.open_text);

        openText.setHint(question.hint);
        int borderColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBorderKey, R.color.plotline_option_border);
        int backgroundColor = ResourceHelper.getColor(getContext(), ResourceHelper.optionBackgroundKey, R.color.plotline_option_background);
        int colorText = ResourceHelper.getColor(getContext(), ResourceHelper.optionTextKey, R.color.plotline_option_text);
        // The input gets a bordered background with border width 1, built from the option border
        // and option background colors.
        openText.setBackground(ResourceHelper.getBorderedDrawable(getContext(), R.drawable.plotline_textbg, borderColor, 1, backgroundColor));
        // The hint uses the description color, so it reads like secondary text.
        openText.setHintTextColor(colorDescription);
        // Styling runs on the field's text at construction time. Later typing does not call
        // applyTextStyle again.
        ViewHelper.applyTextStyle(openText, String.valueOf(openText.getText()), colorText, "TEXT_TYPE_OPTION_TEXT");

        TextView finishButton = findViewById(R.id.finish_button);
        int colorButtonBack = ResourceHelper.getColor(getContext(), ResourceHelper.buttonBackgroundKey, R.color.plotline_button_background);
        finishButton.setBackground(ResourceHelper.getTintedDrawable(getContext(), R.drawable.plotline_button_black, colorButtonBack));
        int colorButtonText = ResourceHelper.getColor(getContext(), ResourceHelper.buttonTextKey, R.color.plotline_button_text);
        ViewHelper.applyTextStyle(finishButton, question.buttonText, colorButtonText, "TEXT_TYPE_BUTTON_TEXT");
        finishButton.setText(question.buttonText);
        // Forced visible so the answer can be submitted, whatever the layout's default visibility.
        finishButton.setVisibility(VISIBLE);
        finishButton.setOnClickListener(view -> {
            List<String> optionList = new ArrayList<>();
            // The text is read when the button is tapped, not when the view is built. An untouched
            // field sends an empty string as the single entry.
            optionList.add(String.valueOf(openText.getText()));
            answerListener.onAnswer(question.id, currentQuestion, false, optionList);
        });
    }
}
