package so.plotline.insights.Listeners;

import java.util.List;

/**
 * Receives the answer to one survey question: the chosen option ids, typed text or rating, or an
 * empty list with isDismissed true when the user closed the question.
 */
public interface AnswerListener {
    /**
     * questionIndex is the question's place in the list the view was built with.
     */
    void onAnswer(String questionId, Integer questionIndex, Boolean isDismissed, List<String> answers);
}
