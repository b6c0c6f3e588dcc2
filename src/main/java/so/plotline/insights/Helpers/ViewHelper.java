package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import so.plotline.insights.Models.Question;

/**
 * Text styles and media of the survey views.
 */
public class ViewHelper {
    /**
     * Colours a survey text and sizes it by its type: TEXT_TYPE_TITLE, TEXT_TYPE_DESCRIPTION,
     * TEXT_TYPE_OPTION_TEXT or TEXT_TYPE_BUTTON_TEXT.
     */
    public static void applyTextStyle(TextView view, String text, int color, String textType) {
        view.setTextColor(color);
        switch (textType) {
            case "TEXT_TYPE_TITLE":
                // Sizes are in sp, so they follow the user's font-size setting.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                view.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case "TEXT_TYPE_BUTTON_TEXT":
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                view.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case "TEXT_TYPE_DESCRIPTION":
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                break;
            // TEXT_TYPE_OPTION_TEXT and any unknown type get 15 sp in the default weight.
            default:
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
    }

    /**
     * Plays the question's video, if it has one, in the content area in place of the loader, which
     * shows until the video is ready.
     */
    public static void loadStudyVideo(Context context, LinearLayout content, ImageView loader, Question question) {
        // A null or empty URL hides the loader and adds no video.
        if (question.videoUrl == null || question.videoUrl.isEmpty()) {
            loader.setVisibility(View.GONE);
            return;
        }
        VideoView videoView = new VideoView(context);
        // Inserted at the loader's index, so the video takes its place and the loader moves below
        // it.
        content.addView(videoView, content.indexOfChild(loader),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loader.setVisibility(View.VISIBLE);
        // The loader hides only once the video is prepared, and playback starts on its own.
        videoView.setOnPreparedListener(player -> {
            loader.setVisibility(View.GONE);
            videoView.start();
        });
        // The URI is set last, so the prepared listener is already registered when preparation
        // ends.
        videoView.setVideoURI(Uri.parse(question.videoUrl));
    }
}
