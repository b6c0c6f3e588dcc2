/*
 * Builds each kind of question view from a one-question list parsed from single-quoted JSON, which
 * JSONObject's parser accepts. It puts the view on screen in a Robolectric activity, drives it
 * with clicks and typing, and checks the strings the shared listener recorded. show() has to run
 * before any interaction so the view is attached and queued main-looper work has run. Taps on
 * single-choice, rating and smiley cells are followed by idle500(), because each of those tests
 * expects the answer only after the clock moves on. Native graphics mode lets drawable colours be
 * read back and lets screenshot() render the rating view to a PNG.
 */
package so.plotline.insights.Modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.OptionModals.OptionView;
import so.plotline.insights.R;

/** Each question view built from its JSON, answered as a user does, with what its listener gets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionViewsTest {
    private FragmentActivity activity;
    /**
     * Holds every listener call in order, one string per call; assertions compare the whole list,
     * so an extra or missing call fails a test just as a wrong answer does.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Formats a call as id, index, dismissal flag, then the answers' own toString, for example "q1
     * 0 false [c]".
     */
    private final AnswerListener listener = (questionId, index, isDismissed, answers) ->
            got.add(questionId + " " + index + " " + isDismissed + " " + answers);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Each view gets a list of one question and is built with index 0, which is why every recorded
     * call carries index 0.
     */
    private List<Question> questions(String json) throws Exception {
        return Collections.singletonList(new Question(new JSONObject(json)));
    }

    /**
     * Returns the view it was given, typed as the caller's class, so a test can construct, attach
     * and keep it in one expression.
     */
    private <T extends View> T show(T view) {
        activity.setContentView(view);
        // Runs everything already queued on the main looper without moving the clock, so layout
        // and posted setup finish before children are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private void idle500() {
        // Advances the main looper's clock by 500 ms and runs whatever falls due in that time,
        // which is what lets a delayed answer reach the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Three options with ids a, b and c; only the second has an icon, which the multi-choice test
     * uses to check how icon options are drawn.
     */
    private static final String OPTIONS = "'options':[{'optionId':'a','optionText':'Red'},"
            + "{'optionId':'b','optionText':'Blue','icon':{'url':'file:///none.png','size':24}},{'optionId':'c','optionText':'Green'}]";

    @Test
    public void singleChoiceTapAnswersWithThatOption() throws Exception {
        MultiChoiceView view = show(new MultiChoiceView(activity, 0,
                questions("{'questionId':'q1','title':'Colour?'," + OPTIONS + "}"), listener, false));
        LinearLayout options = view.findViewById(R.id.options_layout);
        // Taps the clickable row inside the third option, so the expected answer is its id c, not
        // its text Green.
        options.getChildAt(2).findViewById(R.id.ll_option).performClick();
        idle500();
        assertEquals(Arrays.asList("q1 0 false [c]"), got);
    }

    @Test
    public void multiChoiceSendsTheTickedOptionsOnFinish_anIconOptionHasNoCheckbox() throws Exception {
        MultiChoiceQuestionView view = show(new MultiChoiceQuestionView(activity, 0,
                questions("{'questionId':'q2','title':'Colours?','buttonText':'Done'," + OPTIONS + "}"), listener, false));
        LinearLayout options = view.findViewById(R.id.options_layout);
        // Children of the options layout are the OptionView rows in JSON order, so indexes 0 to 2
        // are a, b and c.
        OptionView red = (OptionView) options.getChildAt(0), blue = (OptionView) options.getChildAt(1), green = (OptionView) options.getChildAt(2);
        assertEquals(View.GONE, blue.checkBox.getVisibility());
        assertEquals(View.VISIBLE, blue.optionImage.getVisibility());
        assertEquals(View.VISIBLE, red.checkBox.getVisibility());
        assertEquals(View.GONE, red.optionImage.getVisibility());
        // Clicks toggle: red on, blue on, green on through its own checkbox, then blue off again,
        // leaving a and c ticked; the single expected entry shows no call is made before finish.
        red.optionContainer.performClick();
        blue.optionContainer.performClick();
        green.checkBox.performClick();
        blue.optionContainer.performClick();
        // Clicking the checkbox itself must mark the row selected as well as checked, the same as
        // a container click.
        assertTrue(green.isSelected() && green.checkBox.isChecked());
        view.findViewById(R.id.finish_button).performClick();
        assertEquals(Arrays.asList("q2 0 false [a, c]"), got);
    }

    @Test
    public void openTextSendsTheTypedTextOnFinish() throws Exception {
        OpenTextView view = show(new OpenTextView(activity, 0,
                questions("{'questionId':'q3','title':'Why?','description':'Tell us','hint':'Type here','buttonText':'Send'}"), listener, false));
        EditText text = view.findViewById(R.id.open_text);
        // The hint comes from the question's hint field.
        assertEquals("Type here", text.getHint().toString());
        // A non-empty description is shown; the prompt test checks the empty case.
        assertEquals(View.VISIBLE, view.findViewById(R.id.description_text).getVisibility());
        text.setText("Fast checkout");
        view.findViewById(R.id.finish_button).performClick();
        assertEquals(Arrays.asList("q3 0 false [Fast checkout]"), got);
    }

    @Test
    public void promptAcknowledgesWithSubmit_closeReportsADismissal_emptyDescriptionIsHidden() throws Exception {
        PromptView view = show(new PromptView(activity, 0,
                questions("{'questionId':'q4','title':'Thanks!','description':'','buttonText':'OK'}"), listener, true));
        // An empty description string counts as absent, and the row is hidden rather than shown
        // blank.
        assertEquals(View.GONE, view.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.plotline).getVisibility());
        assertEquals("OK", ((TextView) view.findViewById(R.id.finish_button)).getText().toString());
        // A bold typeface is what the assertion takes as proof that the finish text is drawn as a
        // button.
        assertTrue("styled as a button", ((TextView) view.findViewById(R.id.finish_button)).getTypeface().isBold());
        // Finish then close on the same view gives two calls in that order: SUBMIT as the answer
        // with the flag false, then an empty answer list with the flag true.
        view.findViewById(R.id.finish_button).performClick();
        view.findViewById(R.id.close_button).performClick();
        assertEquals(Arrays.asList("q4 0 false [SUBMIT]", "q4 0 true []"), got);
    }

    /**
     * xxhdpi fixes display density at 3, so screenshot() renders at 360 × 3 = 1080 pixels wide.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void ratingCellSendsItsValue_colourScaleBands() throws Exception {
        RatingQuestionView view = show(new RatingQuestionView(activity, 0, questions("{'questionId':'q5','title':'Recommend us?',"
                + "'minValue':0,'maxValue':10,'colorScale':true,'lowLabel':'Unlikely','highLabel':'Very likely',"
                + "'lowColor':'#FF0000','midColor':'#FFAA00','highColor':'#00AA00'}"), listener, false));
        LinearLayout cells = view.findViewById(R.id.ll_ratings);
        // A range of 0 to 10 inclusive gives 11 cells, and the child index equals the value shown,
        // so getChildAt(7) is the cell for 7.
        assertEquals(11, cells.getChildCount());
        // Expected bands with the colour scale on: 0 and 6 take lowColor, 7 and 8 midColor, 9 and
        // 10 highColor, each as the opaque ARGB form of its hex string.
        int[] expected = {Color.RED, Color.RED, 0xFFFFAA00, 0xFFFFAA00, 0xFF00AA00, 0xFF00AA00};
        int[] values = {0, 6, 7, 8, 9, 10};
        for (int i = 0; i < values.length; i++) {
            TextView cell = (TextView) cells.getChildAt(values[i]);
            assertEquals(String.valueOf(values[i]), cell.getText().toString());
            // Each cell's background is a GradientDrawable filled with its band colour.
            assertEquals(expected[i], ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor());
        }
        // Drawn before the click, so the image shows the row with nothing selected.
        screenshot(view);
        cells.getChildAt(7).performClick();
        idle500();
        assertEquals(Arrays.asList("q5 0 false [7]"), got);
    }

    @Test
    public void smileyCellSendsItsPosition() throws Exception {
        SmileyQuestionView view = show(new SmileyQuestionView(activity, 0, questions("{'questionId':'q6','title':'How was it?',"
                + "'options':[{'smiley':'\uD83D\uDE1E'},{'smiley':'\uD83D\uDE10'},{'smiley':'\uD83D\uDE00'}]}"), listener, false));
        LinearLayout cells = view.findViewById(R.id.ll_ratings);
        assertEquals(3, cells.getChildCount());
        // No lowLabel or highLabel is given, and the label row is expected to be gone.
        assertEquals(View.GONE, view.findViewById(R.id.ll_label).getVisibility());
        // The answer is the tapped cell's position, 1, not its smiley text.
        cells.getChildAt(1).performClick();
        idle500();
        assertEquals(Arrays.asList("q6 0 false [1]"), got);
    }

    private void screenshot(View view) throws Exception {
        // 360 dp converted to pixels; at xxhdpi that is 1080.
        int width = (int) (360 * activity.getResources().getDisplayMetrics().density);
        // Exact width and unspecified height, so the view takes its natural height for that width.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A view has to be measured and laid out before draw, or it draws at zero size.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // A relative path resolved against the run's working directory; FileOutputStream throws if
        // the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/rating-view.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
