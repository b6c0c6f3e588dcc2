/*
 * Builds a single-choice question screen inside a LinearLayout. The constructor copies the
 * question's JSON options into a list, inflates a layout and colors it with ResourceHelper values,
 * then adds one OptionView2 row for each option that parses. Each user action ends in one call to
 * the shared AnswerListener with the question id and index. The close button sends true with an
 * empty list. Tapping an option sends false with a one-element list holding that option's id. All
 * setup happens in the constructor, so the view is complete once it is built.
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

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Helpers.ResourceHelper;
import so.plotline.insights.Helpers.ViewHelper;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.Models.Question;
import so.plotline.insights.OptionModals.OptionView2;
import so.plotline.insights.R;

public class MultiChoiceView extends LinearLayout {
    public AnswerListener answerListener;
    public Question question;
    public Integer questionIndex;
    /**
     * Parsed option objects in array order. Entries that fail to parse are left out, so this can
     * be shorter than question.options.length().
     */
    public List<JSONObject> options;
    public MultiChoiceView(Context context, Integer currentQuestion, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);

        this.answerListener = answerListener;
        this.questionIndex = currentQuestion;
        // currentQuestion must be a valid index into questions, or get throws before anything is
        // inflated.
        this.question = questions.get(currentQuestion);

        options = new ArrayList<>();

        for(int i = 0; i < question.options.length(); i++){
            try {
                // A failing entry is logged and skipped, so one bad option does not abort the
                // whole screen.
                options.add(question.options.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Inflating must come before every findViewById below, because those lookups search this
        // layout's children.
        inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);

        final LinearLayout whole = findViewById(R.id.plotline_multi_choice_single_correct_layout);
        whole.setBackgroundColor(ResourceHelper.getColor(getContext(), ResourceHelper.backgroundKey, R.color.plotline_background));

        ImageView closeButton = findViewById(R.id.close_button);
        // The true flag marks a dismissal, and no option ids are sent with it.
        closeButton.setOnClickListener(v -> answerListener.onAnswer(question.id, currentQuestion, true, new ArrayList<>()));
        int colorDescription = ResourceHelper.getColor(getContext(), ResourceHelper.descriptionKey, R.color.plotline_description);
        closeButton.setImageDrawable(ResourceHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, colorDescription));

        ImageView imageView = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // The dp width is converted to pixels. A result of zero or less leaves the layout's
            // own width in place.
            int width = (int) DisplayUtils.dpToPx(question.imageWidth);
            if(width > 0) imageView.getLayoutParams().width = width;

            DisplayUtils.loadImage(question.imageUrl, context, imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            // With no image URL, the image is hidden and ViewHelper gets the content container and
            // loader view, so it can show a study video for the question instead.
            ViewHelper.loadStudyVideo(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), question);
        }

        LinearLayout linearLayout = findViewById(R.id.options_layout);
        TextView questionTextView = findViewById(R.id.question_text);

        int colorTitle = ResourceHelper.getColor(getContext(), ResourceHelper.titleKey, R.color.plotline_title);
        ViewHelper.applyTextStyle(questionTextView, question.title, colorTitle, "TEXT_TYPE_TITLE");
        questionTextView.setText(question.title);

        TextView infoTextView = findViewById(R.id.description_text);
        ViewHelper.applyTextStyle(infoTextView, question.description, colorDescription, "TEXT_TYPE_DESCRIPTION");
        // An empty description is removed with GONE, so it takes no space, rather than being shown
        // blank.
        if(question.description.equals("")){
            infoTextView.setVisibility(GONE);
        } else {
            infoTextView.setText(question.description);
        }

        TextView plotlineTextView = findViewById(R.id.plotline);
        plotlineTextView.setTextColor(colorDescription);

        if (hidePlotline){
            plotlineTextView.setVisibility(GONE);
        }

        for(JSONObject option: options){
            try {
                // The icon is optional. If it is absent or JSON null, the url is "" and the size
                // is 0. For example, {"optionId":"a","optionText":"Yes"} yields ("", 0).
                JSONObject iconObject = (option.has("icon") && !option.isNull("icon")) ? option.getJSONObject("icon") : null;
                String url = iconObject != null ? iconObject.getString("url") : "";
                int size = iconObject != null ? iconObject.getInt("size") : 0;

                // A missing optionId, optionText, icon url or icon size throws JSONException. The
                // catch below then skips only this option's row.
                linearLayout.addView(new OptionView2(context, option.getString("optionId"), option.getString("optionText"), url, size, (optionId) -> {
                    // A fresh list is built on every tap, so each callback receives its own
                    // single-entry list.
                    List<String> optionList = new ArrayList<>();
                    optionList.add(optionId);
                    answerListener.onAnswer(question.id, currentQuestion, false, optionList);
                }));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int colorValue = ResourceHelper.getColor(getContext(), ResourceHelper.progressValueKey, R.color.plotline_progress_value);
        int colorBackground = ResourceHelper.getColor(getContext(), ResourceHelper.progressBackgroundKey, R.color.plotline_progress_background);
        ResourceHelper.setProgressColor(progressBar, colorValue);
        ResourceHelper.setProgressBackgroundColor(progressBar, colorBackground);
        // Progress counts the current question as done and adds one to the total, using integer
        // division. Index 0 of 3 questions gives 1*100/4 = 25, and the last index 2 gives 300/4 =
        // 75. With a valid index the bar stays below 100.
        progressBar.setProgress((currentQuestion+1)*100/(questions.size()+1));
    }
}
