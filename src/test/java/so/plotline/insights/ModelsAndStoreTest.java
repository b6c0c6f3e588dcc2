/*
 * Checks the rules the library applies to stored and parsed data: composite event filters joined
 * by AND or OR connectors, ItemValidator's comparison and lookups, study and story parsing, the
 * background story and eligible-flow tasks, and nested layout validation. Each test starts a stub
 * backend and the library through TestSupport, then stores the attribute plan=pro that the
 * ATTRIBUTE filters are judged against. Small JSON helpers build filters, composite events,
 * stories, widgets and layouts from a few arguments. Background tasks report through callbacks,
 * and the tests poll with TestSupport.idleUntil for up to 5 s before asserting.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Database.ItemValidator;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.StudyRegistry;
import so.plotline.insights.Tasks.CompositeEventEvaluator;
import so.plotline.insights.Tasks.EligibleFlowsTask;
import so.plotline.insights.Tasks.StorySearchTask;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.stubs.StubBackend;

/** Composite events, eligibility, story search and the parsing they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelsAndStoreTest {
    private StubBackend backend;
    /**
     * The library's database after start; tests write attributes, widget data and event records
     * into it directly.
     */
    private UserDatabase db;

    @Before
    public void setUp() throws Exception {
        backend = StubBackend.start(new JSONObject());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TestSupport.start(activity, backend.url(), "user-1");
        db = Plotline.getInstance().getDb();
        // Stored user attribute plan=pro: filters asking for pro pass and those asking for free
        // fail until a test stores another value.
        db.attributeDao().insert(new AttributeEntry("plan", "pro"));
    }

    @After
    public void tearDown() {
        backend.stop();
        TestSupport.reset();
    }

    private static JSONObject filter(String property, String operator, String value) throws Exception {
        // Event property filter: compares the event's named property against value with the given
        // operator; the value is always passed as text.
        return new JSONObject().put("type", "PROPERTY").put("property", property).put("operator", operator).put("value", value);
    }

    private static JSONObject connector(String connector) throws Exception {
        // Joins the filter results on either side of it; in propertyFilters, filters and
        // connectors alternate.
        return new JSONObject().put("type", "OPERATOR").put("connector", connector);
    }

    private static JSONObject composite(String name, JSONObject... filters) throws Exception {
        return new JSONObject().put("name", name).put("type", "COMPOSITE_CODE_EVENT")
                .put("propertyFilters", new JSONArray(Arrays.asList(filters)));
    }

    private static boolean matched(JSONObject composite, JSONObject properties) {
        // True when the composite survives filtering against these event properties, that is, when
        // the returned list is non-empty; the list passed in is a modifiable copy.
        return !CompositeEventEvaluator.filterCompositeEvents(new ArrayList<>(Collections.singletonList(composite)), properties).isEmpty();
    }

    private static JSONObject attributeFilter(String value) throws Exception {
        // Filters on the stored user attribute plan rather than on event properties.
        return new JSONObject().put("type", "ATTRIBUTE").put("property", "plan").put("operator", "EQUALS").put("value", value);
    }

    @Test
    public void compositeEventMatchesOnlyPropertiesThatPassItsFilters() throws Exception {
        JSONObject bigOrder = composite("Big USD order", filter("amount", "GREATER_THAN", "100"), connector("AND"),
                filter("currency", "EQUALS", "USD"));
        // 250 > 100 as numbers and currency equals USD, so both sides of AND pass.
        assertTrue(matched(bigOrder, new JSONObject().put("amount", "250").put("currency", "USD")));
        // "99" > "100" as text, so this fails only when amounts are compared as numbers.
        assertFalse(matched(bigOrder, new JSONObject().put("amount", "99").put("currency", "USD")));
        // A missing currency fails its EQUALS filter, so AND fails.
        assertFalse(matched(bigOrder, new JSONObject().put("amount", "250")));
    }

    @Test
    public void studyParsedIntoRegistryIsFoundByItsTriggerEvent() throws Exception {
        StudyRegistry registry = new StudyRegistry();
        // Two studies: nps with two trigger events and a plan=pro user filter, and one with no
        // studyId.
        registry.addStudies(new JSONArray()
                .put(new JSONObject().put("studyId", "nps").put("triggerEvents", new JSONArray().put("checkout").put("refund"))
                        .put("userFilters", new JSONArray().put(attributeFilter("pro"))))
                .put(new JSONObject().put("triggerEvents", new JSONArray().put("checkout")).put("userFilters", new JSONArray())));
        assertEquals(Collections.singleton("nps"), registry.studyIdsByTriggerEvent.get("refund"));
        // checkout maps to nps alone, so the study without an id is not indexed under its trigger.
        assertEquals(Collections.singleton("nps"), registry.studyIdsByTriggerEvent.get("checkout"));
        // type reads STUDY although the JSON has no type field.
        assertEquals("STUDY", registry.studiesById.get("nps").type);
        // userFilters are parsed into objects whose fields, such as property, are read directly.
        assertEquals("plan", registry.studiesById.get("nps").userFilters.get(0).property);
    }

    private static JSONObject story(String storyId, String plan, String... slideIds) throws Exception {
        // Builds a story with an empty thumbnail, its id as title, one plan filter and one slide
        // per id in order, so a slide's index is its position in slideIds.
        JSONArray slides = new JSONArray();
        for (String slideId : slideIds) slides.put(new JSONObject().put("slideId", slideId));
        return new JSONObject().put("storyId", storyId).put("thumbnailImg", "").put("storyTitle", storyId)
                .put("userFilters", new JSONArray().put(attributeFilter(plan))).put("slidesData", slides);
    }

    private static String widgets(String widgetId, JSONObject... stories) throws Exception {
        JSONObject content = new JSONObject().put("active", true).put("stories", new JSONArray(Arrays.asList(stories)));
        // One active STORIES widget with ttl 3,600,000 ms, which is one hour; WidgetData's second
        // argument is the save time that the ttl is measured from.
        return new JSONArray().put(new JSONObject().put("widgetId", widgetId).put("clientElementId", "stories")
                .put("widgetType", "STORIES").put("ttl", 3_600_000).put("content", content)).toString();
    }

    @Test
    public void storySearchFindsStoryAndSlideInFreshEligibleWidgetData() throws Exception {
        long now = System.currentTimeMillis();
        // w-fresh was saved now and is within its hour; w-old was saved two hours ago, past its
        // ttl, and holds another sale story with only slide s1.
        db.widgetDataDao().insertAll(Arrays.asList(
                new WidgetData(widgets("w-fresh", story("free-only", "free", "a"), story("intro", "pro", "a"),
                        story("sale", "pro", "s0", "s1", "s2")), now),
                // Found later, so it would win, were expired data not skipped.
                new WidgetData(widgets("w-old", story("sale", "pro", "s1")), now - 2 * 3_600_000)));
        // Slots for the callback's results; slot 0 is written last and serves as the done flag the
        // poll waits on.
        Object[] found = new Object[4];
        // Searches all stored widget rows for story sale and slide s2 on the task executor.
        TaskExecutor.executeTask(new StorySearchTask("sale", "s2", db.widgetDataDao().getAll(),
                (stories, config, storyIndex, slideIndex) -> {
                    found[1] = stories;
                    found[2] = storyIndex;
                    found[3] = slideIndex;
                    found[0] = true;
                }));
        // Polls for up to 5000 ms until the callback has set slot 0.
        TestSupport.idleUntil(() -> found[0] != null, 5000);
        // The story the user's plan does not pass is dropped before indexing.
        assertEquals(2, ((List<?>) found[1]).size());
        // After free-only is dropped the list is intro then sale, so sale is at index 1 and s2,
        // its third slide, is at index 2.
        assertEquals(1, found[2]);
        assertEquals(2, found[3]);
    }

    @Test
    public void eligibilityFollowsStoredAttributes() throws Exception {
        // Two campaigns that differ only in the plan they require.
        Campaign forPro = new Campaign(new JSONObject().put("id", "c-pro").put("userFilters", new JSONArray().put(attributeFilter("pro"))));
        Campaign forFree = new Campaign(new JSONObject().put("id", "c-free").put("userFilters", new JSONArray().put(attributeFilter("free"))));
        List<List<Campaign>> result = new ArrayList<>();
        // Results are read right after the call, so the callback is expected to run before
        // checkEligibility returns.
        Campaign.checkEligibility(Arrays.asList(forPro, forFree), (eligible, ineligible) -> {
            result.add(eligible);
            result.add(ineligible);
        });
        // With plan=pro, c-pro is eligible and c-free is not.
        assertEquals(Collections.singletonList(forPro), result.get(0));
        assertEquals(Collections.singletonList(forFree), result.get(1));

        // An id is judged by what is stored about it; an unknown one is not shown.
        Plotline.getInstance().getFlowStore().addFlows(new JSONArray().put(new JSONObject().put("id", "f-free")
                .put("userFilters", new JSONArray().put(attributeFilter("free")))));
        // Validation looks up the stored filters of f-free; with plan still pro, it fails.
        assertFalse(ItemValidator.validate("f-free"));
        // Stores plan=free; the next check expects this value, not pro, to be the one read.
        db.attributeDao().insert(new AttributeEntry("plan", "free"));
        assertTrue(ItemValidator.validate("f-free"));
        // An id with nothing stored fails.
        assertFalse(ItemValidator.validate("unknown"));
    }

    @Test
    public void eligibleFlowsTaskReadsStoredAttributesAndEventRecords() throws Exception {
        // Two checkout records with amounts 10 and 250, then a refund record with no properties.
        db.eventRecordDao().insert(new EventRecord("checkout", new JSONObject().put("amount", "10").toString()));
        db.eventRecordDao().insert(new EventRecord("checkout", new JSONObject().put("amount", "250").toString()));
        db.eventRecordDao().insert(new EventRecord("refund", "{}"));
        HashMap<String, Set<String>> events = new HashMap<>();
        events.put("checkout", Collections.singleton("amount"));
        List<Object> result = new ArrayList<>();
        // Asks for the attributes plan and country and for checkout's amount only.
        TaskExecutor.executeTask(new EligibleFlowsTask(Arrays.asList("plan", "country"), events, (attributes, eventValues) -> {
            result.add(attributes);
            result.add(eventValues);
        }));
        TestSupport.idleUntil(() -> !result.isEmpty(), 5000);
        List<?> attributes = (List<?>) result.get(0);
        // country is not stored, so only plan comes back.
        assertEquals(1, attributes.size());
        assertEquals("pro", ((AttributeEntry) attributes.get(0)).value);
        // Of the two checkout amounts the result holds 250, the one inserted second; refund was
        // not asked for and is absent.
        assertEquals("{checkout={amount=250}}", result.get(1).toString());
    }

    @Test
    public void combinerJoinsResultsLeftToRight() throws Exception {
        // true OR false AND false: (true OR false) AND false, where AND-first would give true.
        JSONObject event = composite("e", filter("a", "EQUALS", "1"), connector("OR"), filter("b", "EQUALS", "1"),
                connector("AND"), filter("c", "EQUALS", "1"));
        // (1 OR 0) gives true, then AND c=0 gives false.
        assertFalse(matched(event, new JSONObject().put("a", "1").put("b", "0").put("c", "0")));
        // (0 OR 1) gives true, then AND c=1 gives true.
        assertTrue(matched(event, new JSONObject().put("a", "0").put("b", "1").put("c", "1")));
    }

    @Test
    public void compareUsesNumbersOnlyWhenBothAreNumbers() {
        // Both are numbers, so 9 < 10, whereas text order would put "9" after "10".
        assertTrue(ItemValidator.compare("9", "10") < 0);
        // 2.5 and 2.50 are equal as numbers though their text differs.
        assertTrue(ItemValidator.compare("2.5", "2.50") == 0);
        // 9a is not a number, so both compare as text, and '9' sorts after '1'.
        assertTrue(ItemValidator.compare("9a", "10") > 0);
    }

    @Test
    public void isOneOfSplitsOnCommasWithoutTrimming() throws Exception {
        JSONObject blue = new JSONObject().put("color", "blue");
        // The value list red,blue splits into red and blue, and blue matches.
        assertTrue(matched(composite("e", filter("color", "IS_ONE_OF", "red,blue")), blue));
        // Splitting on the comma alone leaves " blue" with its leading space, which does not equal
        // blue.
        assertFalse(matched(composite("e", filter("color", "IS_ONE_OF", "red, blue")), blue));
        // With the property absent from the event, IS_ONE_OF fails.
        assertFalse(matched(composite("e", filter("color", "IS_ONE_OF", "red,blue")), new JSONObject()));
    }

    private static JSONObject layout(String type, JSONObject... children) throws Exception {
        // Styles with neutral values for every key; removing this whole object is what makes a
        // layout invalid in the test below.
        JSONObject styles = new JSONObject().put("bgColor", "").put("borderSize", 0).put("borderColor", "")
                .put("borderRadius", 0).put("fontSize", 14).put("fontColor", "").put("fontSpacing", 0)
                .put("fontWeight", 400).put("lineHeight", 0).put("textDecoration", new JSONArray()).put("fontFamily", "");
        // With every top-level field set, a layout built here passes validation; children nest
        // under layouts.
        return new JSONObject().put("layoutType", type).put("value", "").put("offsetX", 0).put("offsetY", 0)
                .put("margin", new JSONArray("[0,0,0,0]")).put("padding", new JSONArray("[0,0,0,0]"))
                .put("width", 0).put("height", 0).put("alignX", "CENTER").put("alignY", "CENTER")
                .put("layoutDirection", "VERTICAL").put("layoutWeight", 1)
                .put("layouts", new JSONArray(Arrays.asList(children))).put("styles", styles);
    }

    @Test
    public void layoutIsInvalidWhenAChildIsInvalid() throws Exception {
        JSONObject good = layout("CONTAINER", layout("TEXT"), layout("BUTTON"));
        // A container whose two children are both complete is valid.
        assertTrue(new Layout(good).valid);
        JSONObject noStyles = layout("TEXT");
        // A TEXT layout without its styles object.
        noStyles.remove("styles");
        Layout bad = new Layout(layout("CONTAINER", layout("TEXT"), noStyles));
        // One invalid child makes the parent invalid.
        assertFalse(bad.valid);
        // The parent still keeps its valid child: the invalid one is dropped, leaving 1 of 2.
        assertEquals(1, bad.layouts.size());

    }
}
