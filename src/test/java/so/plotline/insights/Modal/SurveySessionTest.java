/*
 * Drives a two-question study and a one-question prompt through SurveySession's dialog, answering
 * by clicks and typing, then reads what the library sent to a local MockWebServer. Setup starts
 * the server before handing its root URL to TestSupport. Teardown resets the session singleton and
 * test support before shutting the server down, so no dialog or study carries into the next test.
 * Saved answers are picked out by request path and parsed with body(), which undoes gzip when the
 * request says so.
 */
package so.plotline.insights.Modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

import so.plotline.insights.Helpers.SurveySession;
import so.plotline.insights.R;
import so.plotline.insights.TestSupport;

/** A triggered study answered to the end through the library's survey host. */
@RunWith(RobolectricTestRunner.class)
public class SurveySessionTest {
    /**
     * Records every request it receives; takeRequest later returns them in arrival order.
     */
    private final MockWebServer server = new MockWebServer();
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every request, whatever its path, gets the same 200 reply with an empty data object, so
        // no test depends on routing.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"data\":{}}");
            }
        });
        server.start();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TestSupport.start(activity, server.url("/").toString(), "user-1");
    }

    @After
    public void tearDown() throws Exception {
        // The session is a singleton, so without a reset a study from one test would still be held
        // in the next.
        SurveySession.getInstance().reset();
        TestSupport.reset();
        server.shutdown();
    }

    private static JSONObject body(RecordedRequest request) throws Exception {
        Buffer buffer = request.getBody();
        // Only a gzip content-encoding header triggers decompression; any other body is read as
        // plain UTF-8.
        if ("gzip".equals(request.getHeader("content-encoding"))) {
            buffer = new Buffer();
            // Streams the recorded body through a GZIPInputStream into a new buffer.
            buffer.writeAll(Okio.source(new GZIPInputStream(request.getBody().inputStream())));
        }
        return new JSONObject(buffer.readUtf8());
    }

    @Test
    public void eachAnswerIsSavedAndTheLastEndsTheSurvey() throws Exception {
        // The first question is single choice with options a and b and the second is open text;
        // each view type is chosen by questionType.
        SurveySession.getInstance().start(activity, "study-1", new JSONArray("[{'questionId':'q1','questionType':'SINGLE_CORRECT',"
                + "'title':'Colour?','options':[{'optionId':'a','optionText':'Red'},{'optionId':'b','optionText':'Blue'}]},"
                + "{'questionId':'q2','questionType':'OPEN_TEXT','title':'Why?','buttonText':'Send'}]"));
        // Lets the session build and show its dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout options = dialog.findViewById(R.id.options_layout);
        // Picks Blue, whose id b is what the server should receive.
        options.getChildAt(1).findViewById(R.id.ll_option).performClick();
        // Advances 500 ms after the single-choice tap before the open-text field is looked up in
        // the same dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((EditText) dialog.findViewById(R.id.open_text)).setText("Looks nice");
        dialog.findViewById(R.id.finish_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing the last question closes the dialog.
        assertFalse(dialog.isShowing());

        List<JSONObject> saved = new ArrayList<>();
        // Waits up to 5 s for each request and stops after two saves or on a timeout; requests to
        // other paths are skipped.
        for (RecordedRequest r; saved.size() < 2 && (r = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (r.getPath().equals("/sdk/save-response")) saved.add(body(r));
        }
        // The saves are sorted by questionId before indexing, so the assertions do not rely on
        // arrival order.
        saved.sort((x, y) -> x.optString("questionId").compareTo(y.optString("questionId")));
        // Comparing strings checks key order as well as values; only the last answer carries
        // isCompleted true.
        assertEquals("{\"studyId\":\"study-1\",\"questionId\":\"q1\",\"answer\":[\"b\"],\"isCompleted\":false}", saved.get(0).toString());
        assertEquals("{\"studyId\":\"study-1\",\"questionId\":\"q2\",\"answer\":[\"Looks nice\"],\"isCompleted\":true}", saved.get(1).toString());
    }

    @Test
    public void closingAQuestionEndsTheSurveyWithoutSaving() throws Exception {
        SurveySession.getInstance().start(activity, "study-2", new JSONArray("[{'questionId':'q1','questionType':'PROMPT','title':'Hi'}]"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The check comes right after the click with no looper idle, so the dismissal is expected
        // to happen synchronously.
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
        // Drains whatever arrives, giving each request 300 ms, and fails on any save; requests to
        // other paths are allowed.
        for (RecordedRequest r; (r = server.takeRequest(300, TimeUnit.MILLISECONDS)) != null; ) {
            assertNotEquals("/sdk/save-response", r.getPath());
        }
    }
}
