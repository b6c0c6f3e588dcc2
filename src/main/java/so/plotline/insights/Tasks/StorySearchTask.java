/*
 * Scans stored widget data in the background, parsing each widget and skipping those that are
 * inactive, expired or fail validation. Each remaining widget keeps only the stories whose user
 * filters pass, and the task records the list, config and indices for the story with storyId, plus
 * the index of slideId within it. The results reach the listener on the UI thread.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Database.ItemValidator;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.Widget;

/**
 * Finds the widget whose stories include storyId. If nothing matches, stories and config stay null
 * and both indices stay 0.
 */
public class StorySearchTask extends AsyncTask<Void, Void, Void> {

    public interface StorySearchListener {
        void onStoryFound(List<Story> stories, StoryConfig config, int storyIndex, int slideIndex);
    }

    public final StorySearchListener listener;
    public final List<WidgetData> widgetDataList;

    public String storyId;
    public String slideId;

    /**
     * This refers to the matching widget's own filtered stories list.
     */
    public List<Story> stories;
    public StoryConfig config;
    public int slideIndex = 0;
    public int storyIndex = 0;

    public StorySearchTask(String storyId, String slideId, List<WidgetData> widgetDataList, StorySearchListener listener) {
        this.storyId = storyId;
        this.slideId = slideId;
        this.widgetDataList = widgetDataList;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            for (WidgetData storyWidget : widgetDataList) {
                // A JSON parse error here ends the whole search through the outer catch, keeping
                // whatever was found before it.
                JSONArray storyData = new JSONArray(storyWidget.dataJson);
                for (int m = 0; m < storyData.length(); m++) {
                    Widget appWidget = new Widget(storyData.getJSONObject(m));
                    if (!appWidget.content.active) continue;

                    // Skip if story data expired
                    if ((System.currentTimeMillis() - storyWidget.receivedAt) > appWidget.ttl) {
                        DebugHelper.log("Widget Data Expired; Not used");
                        continue;
                    }

                    // Check if app widget is eligible
                    if (!ItemValidator.validate(appWidget.id)) continue;
                    if (!appWidget.content.active) continue;

                    List<Story> activeStories = new ArrayList<>();
                    for (Story story : appWidget.content.stories) {
                        if (ItemValidator.validate(story.userFilters)) {
                            activeStories.add(story);
                        }
                    }

                    appWidget.content.stories.clear();
                    appWidget.content.stories.addAll(activeStories);

                    if (appWidget.content.stories.size() == 0) continue;

                    // There is no break, so a later matching widget overwrites an earlier one.
                    // slideIndex is 0 when slideId is null or not found in the matching story.
                    for (Story story : appWidget.content.stories) {
                        if (story.storyId.equals(storyId)) {
                            this.stories = appWidget.content.stories;
                            this.config = appWidget.content.config;
                            this.storyIndex = stories.indexOf(story);
                            this.slideIndex = 0;

                            if (slideId != null) {
                                for (Slide slide : story.slides) {
                                    if (slide.slideId.equals(slideId))  {
                                        // There is no break, so if several slides share slideId,
                                        // the last one's index is kept.
                                        slideIndex = story.slides.indexOf(slide);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Something has gone wrong - fail silently.
        }

        return null;
    }

    @Override
    public void onPostExecute(Void status) {
        super.onPostExecute(status);

        // Called even when no story matched, with null stories and config.
        if (listener != null) {
            // storyIndex and slideIndex are meaningful only when stories is non-null.
            listener.onStoryFound(stories, config, storyIndex, slideIndex);
        }
    }
}
