package so.plotline.insights.Helpers;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Modal.MultiChoiceQuestionView;
import so.plotline.insights.Modal.MultiChoiceView;
import so.plotline.insights.Modal.OpenTextView;
import so.plotline.insights.Modal.PromptView;
import so.plotline.insights.Modal.RatingQuestionView;
import so.plotline.insights.Modal.SmileyQuestionView;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;

/**
 * The survey on screen: shows a study's questions one at a time in a dialog and sends each answer
 * to the backend. Closing a question, cancelling the dialog or reset() ends it. While it shows,
 * Plotline's studyShown flag is set, as for a flow step.
 */
public class SurveySession implements AnswerListener {
    /**
     * One session for the app; start() replaces the state of any earlier survey.
     */
    private static SurveySession instance;
    private Dialog dialog;
    private String studyId;
    private List<Question> questions;
    private int current;

    public static synchronized SurveySession getInstance() {
        if (instance == null) instance = new SurveySession();
        return instance;
    }

    /** Like a flow step, a survey does not start while another step or survey is shown. */
    public void start(Activity activity, String studyId, JSONArray questionsJson) {
        if (Plotline.getInstance().getStudyShown()) return;
        // Clears any earlier survey before parsing. With no dialog up, this leaves studyShown
        // untouched.
        reset();
        List<Question> parsed = new ArrayList<>();
        for (int i = 0; questionsJson != null && i < questionsJson.length(); i++) {
            try {
                parsed.add(new Question(questionsJson.getJSONObject(i)));
            } catch (JSONException e) {
                // A question that fails to parse is skipped, so the later questions move up one
                // index.
                e.printStackTrace();
            }
        }
        // A null activity or no parsable questions shows nothing, and studyShown stays false.
        if (activity == null || parsed.isEmpty()) return;
        this.studyId = studyId;
        this.questions = parsed;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back press or outside tap cancels the dialog, which ends the survey and clears
        // studyShown.
        dialog.setOnCancelListener(d -> reset());
        show(0);
        dialog.show();
        Plotline.getInstance().setStudyShown(true);
        // Set after show() so the full-width size is not replaced by the window's default layout
        // when it appears.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Any type other than the five below shows as a PROMPT. */
    private void show(int index) {
        // Kept so onAnswer can drop answers from views of earlier questions.
        current = index;
        View view;
        switch (questions.get(index).questionType) {
            case "SINGLE_CORRECT": view = new MultiChoiceView(dialog.getContext(), index, questions, this, true); break;
            case "MULTI_CORRECT": view = new MultiChoiceQuestionView(dialog.getContext(), index, questions, this, true); break;
            case "OPEN_TEXT": view = new OpenTextView(dialog.getContext(), index, questions, this, true); break;
            case "RATING": view = new RatingQuestionView(dialog.getContext(), index, questions, this, true); break;
            case "SMILEY": view = new SmileyQuestionView(dialog.getContext(), index, questions, this, true); break;
            default: view = new PromptView(dialog.getContext(), index, questions, this, true);
        }
        dialog.setContentView(view);
    }

    /** Answers to a question no longer on screen (a second tap, or after the end) are dropped. */
    @Override
    public void onAnswer(String questionId, Integer questionIndex, Boolean isDismissed, List<String> answers) {
        // questionIndex is unboxed here, so this compares values, not Integer identity.
        if (dialog == null || questionIndex != current) return;
        // A dismissed question sends no answer to the backend.
        if (isDismissed) {
            reset();
            return;
        }
        boolean isLast = questionIndex == questions.size() - 1;
        // isLast marks the answer to the final question, e.g. index 2 of 3 questions.
        ApiRequests.submitStudyAnswer(studyId, questionId, new JSONArray(answers), isLast);
        if (isLast) reset();
        else show(questionIndex + 1);
    }

    public void reset() {
        // Fields are cleared before dismissing, so a repeated reset or a late onAnswer finds no
        // session. studyShown is only cleared when this survey had a dialog.
        Dialog shown = dialog;
        dialog = null;
        questions = null;
        studyId = null;
        if (shown != null) {
            shown.dismiss();
            Plotline.getInstance().setStudyShown(false);
        }
    }
}
