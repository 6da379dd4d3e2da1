/*
 * Drives ZendeskPlugin and ZendeskRequestProvider as Unity calls them and checks two kinds of
 * output. Calls that report back append a JSON to results through the UnityAction, and last idles
 * the main looper before returning the newest one. Calls that open screens start an activity on
 * the Unity activity; started checks its class and returns the Configuration list from
 * EXTRA_CONFIGURATIONS, and find picks one of them by type. Requests are made with create, which
 * returns the new id for the read, filter, comment and mark calls that follow.
 */
package com.zendesk.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zendesk.configurations.Configuration;
import zendesk.configurations.ConfigurationHelper;
import zendesk.support.guide.ArticleConfiguration;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.HelpCenterConfiguration;
import zendesk.support.guide.ViewArticleActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.request.RequestConfiguration;
import zendesk.support.requestlist.RequestListActivity;

/**
 * The Zendesk bridge as Unity calls it. The first test, by name, runs before anything
 * initializes the SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZendeskTest {
    /**
     * Grows through a test; only the newest entry is ever read.
     */
    private final List<JSONObject> results = new ArrayList<>();
    private final UnityAction action = new UnityAction() {
        @Override
        public void invoke() {
        }

        @Override
        public void invoke(JSONObject params) {
            results.add(params);
        }
    };
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        CoreUtils.registerUnityMessageListener((method, message) -> { });
    }

    private JSONObject last() {
        // Idling first lets results posted to the main looper arrive; if none has arrived, get
        // throws IndexOutOfBoundsException.
        shadowOf(getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    private List<Configuration> started(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The extra holds the list of Configuration objects that the screen was started with.
        return (List<Configuration>) intent.getSerializableExtra(ConfigurationHelper.EXTRA_CONFIGURATIONS);
    }

    /**
     * Returns the first configuration of the given type, or null when there is none, which lets
     * tests assert that a configuration was not passed.
     */
    private static <T> T find(List<Configuration> configurations, Class<T> type) {
        for (Configuration c : configurations) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        return null;
    }

    private String create(String json) throws JSONException {
        ZendeskRequestProvider.createRequest(json, action);
        // The new request's id is in Result.Id.
        return last().getJSONObject("Result").getString("Id");
    }

    @Test
    public void a_callsBeforeInitializeReportNullProvider() {
        ZendeskPlugin.registerDeviceToken("token", action);
        // Each call here reports through the action rather than throwing, except getAllRequests
        // below.
        assertEquals("Push registration provider is null", last().optString("Error"));
        ZendeskPlugin.unregisterDeviceToken(action);
        // optBoolean defaults to true, so this passes only if Success is present and false.
        assertFalse(last().optBoolean("Success", true));
        ZendeskPlugin.getUpdatesForDevice(action);
        assertEquals("Provider store is null", last().optString("Error"));
        // getAllRequests throws NullPointerException with this message instead of reporting to the
        // action.
        try {
            ZendeskRequestProvider.getAllRequests(action);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Support provider is null", e.getMessage());
        }
    }

    @Test
    public void screens() throws Exception {
        ZendeskPlugin.initialize("https://example.zendesk.com", "app", "client");
        // Locale and identity are set after initialize and before any screen is shown.
        ZendeskPlugin.setUserLocale("de");
        ZendeskPlugin.setUserIdentity("player-1");
        // The first argument becomes the request id, and the subject and tags come from the JSON.
        ZendeskPlugin.showTicketForm("42", "{\"RequestSubject\":\"Help\",\"Tags\":[\"a\"]}");
        RequestConfiguration request = find(started(RequestActivity.class), RequestConfiguration.class);
        assertEquals("42", request.getRequestId());
        assertEquals("Help", request.getRequestSubject());
        assertEquals(Arrays.asList("a"), request.getTags());
        ZendeskPlugin.showTicketList("{\"Tags\":[\"b\"]}");
        // The ticket list opens RequestListActivity but still carries its tags in a
        // RequestConfiguration.
        assertEquals(Arrays.asList("b"), find(started(RequestListActivity.class), RequestConfiguration.class).getTags());
    }

    @Test
    public void pushAndUpdates() throws Exception {
        ZendeskPlugin.initialize("https://example.zendesk.com", "app", "client");
        ZendeskPlugin.registerDeviceToken("token", action);
        assertTrue(last().getBoolean("Success"));
        String id = create("{\"RequestDescription\":\"It crashed\"}");
        // Marking the request unread makes the update count for its id 1. Marking it read with 1
        // removes the id from the updates.
        ZendeskRequestProvider.markRequestAsUnread(id);
        ZendeskPlugin.getUpdatesForDevice(action);
        assertEquals(1, last().getJSONObject("Result").getInt(id));
        ZendeskRequestProvider.markRequestAsRead(id, 1);
        ZendeskPlugin.getUpdatesForDevice(action);
        assertFalse(last().getJSONObject("Result").has(id));
        ZendeskPlugin.unregisterDeviceToken(action);
        assertTrue(last().getBoolean("Success"));
        // The first unregister succeeds, so a second one finds no registered device.
        ZendeskPlugin.unregisterDeviceToken(action);
        assertEquals("No device is registered", last().getString("Error"));
    }

    @Test
    public void requestsAndComments() throws Exception {
        ZendeskPlugin.initialize("https://example.zendesk.com", "app", "client");
        // The identity set here later appears as the comment author's name.
        ZendeskPlugin.setUserIdentity("player-1");
        String id = create("{\"RequestSubject\":\"Crash\",\"Tags\":[\"android\"]}");
        ZendeskRequestProvider.getAllRequests(action);
        JSONObject request = last().getJSONObject("Result").getJSONArray("Requests").getJSONObject(0);
        assertEquals(id, request.getString("Id"));
        assertEquals("Crash", request.getString("RequestSubject"));
        assertEquals("android", request.getJSONArray("Tags").getString(0));
        ZendeskRequestProvider.getRequest(id, action);
        assertEquals("Crash", last().getJSONObject("Result").getString("RequestSubject"));
        // A newly created request matches status new and not solved.
        ZendeskRequestProvider.getRequestsByStatus("new", action);
        assertEquals(id, last().getJSONObject("Result").getJSONArray("Requests").getJSONObject(0).getString("Id"));
        ZendeskRequestProvider.getRequestsByStatus("solved", action);
        assertEquals(0, last().getJSONObject("Result").getJSONArray("Requests").length());

        ZendeskRequestProvider.addComment(id, "More info", action);
        assertEquals("More info", last().getJSONObject("Result").getString("Body"));
        ZendeskRequestProvider.getComments(id, action);
        JSONObject comment = last().getJSONObject("Result").getJSONArray("Comments").getJSONObject(0);
        assertEquals("More info", comment.getString("Body"));
        assertEquals("player-1", comment.getJSONObject("Author").getString("Name"));

        // An unknown id is reported as an HTTP error with status 404 and the id in the message.
        ZendeskRequestProvider.getRequest("missing", action);
        JSONObject error = last();
        assertEquals("Request missing not found", error.getString("Error"));
        assertEquals(404, error.getInt("Status"));
        assertTrue(error.getBoolean("HttpError"));
    }

    @Test
    public void malformedJson() {
        ZendeskPlugin.initialize("https://example.zendesk.com", "app", "client");
        // Broken syntax, Tags as a string instead of an array, and a non-numeric TicketFormId each
        // reach the action as a JSON parsing error.
        for (String json : new String[] {"{oops", "{\"Tags\":\"a\"}", "{\"TicketFormId\":\"x\"}"}) {
            ZendeskRequestProvider.createRequest(json, action);
            assertTrue(last().optString("Error").startsWith("JSON parsing error"));
        }
        try {
            // showHelpCenter does not report the parse error: it throws JSONException and starts
            // no screen.
            ZendeskPlugin.showHelpCenter("", "{\"LabelNames\":5}", "");
            fail();
        } catch (JSONException expected) {
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void ticketFormAndCustomFields() throws Exception {
        ZendeskPlugin.initialize("https://example.zendesk.com", "app", "client");
        // With TicketFormId 123 and no CustomFields key, the form id is set and the field list is
        // empty.
        ZendeskPlugin.showTicketForm(null, "{\"TicketFormId\":123}");
        RequestConfiguration config = find(started(RequestActivity.class), RequestConfiguration.class);
        assertEquals(Long.valueOf(123), config.getTicketFormId());
        assertTrue(config.getCustomFields().isEmpty());
        // Each CustomFields entry becomes a field keyed by its id, here 5 with the value gold, and
        // no form id is set.
        ZendeskPlugin.showTicketForm("", "{\"CustomFields\":{\"5\":\"gold\"}}");
        config = find(started(RequestActivity.class), RequestConfiguration.class);
        assertNull(config.getTicketFormId());
        assertEquals("gold", config.getCustomFields().get(0).getValue());
        // An empty CustomFields object gives null rather than an empty list.
        ZendeskPlugin.showTicketForm("", "{\"CustomFields\":{}}");
        assertNull(find(started(RequestActivity.class), RequestConfiguration.class).getCustomFields());

        // The created request echoes only the keys that carry values: CustomFields without
        // TicketFormId here, and TicketFormId without the empty CustomFields below.
        ZendeskRequestProvider.createRequest("{\"CustomFields\":{\"5\":\"gold\"}}", action);
        JSONObject request = last().getJSONObject("Result");
        assertEquals("gold", request.getJSONObject("CustomFields").getString("5"));
        assertFalse(request.has("TicketFormId"));
        ZendeskRequestProvider.createRequest("{\"TicketFormId\":9,\"CustomFields\":{}}", action);
        request = last().getJSONObject("Result");
        assertEquals(9, request.getLong("TicketFormId"));
        assertFalse(request.has("CustomFields"));
    }

    @Test
    public void helpCenterAndArticleScreens() throws Exception {
        // The three JSON arguments feed the article, help-center and request configurations in
        // that order. ContactUsButtonVisible false in the first argument affects only the article
        // configuration.
        ZendeskPlugin.showHelpCenter("{\"ContactUsButtonVisible\":false}",
                "{\"ArticlesForCategoryIds\":[1,2],\"ArticlesForSectionIds\":null,\"LabelNames\":[\"x\"],"
                        + "\"ShowConversationsMenuButton\":false}", "{\"Tags\":[\"t\"]}");
        List<Configuration> configurations = started(HelpCenterActivity.class);
        HelpCenterConfiguration helpCenter = find(configurations, HelpCenterConfiguration.class);
        assertEquals(Arrays.asList(1L, 2L), helpCenter.getCategoryIds());
        // A JSON null for section ids stays null rather than becoming an empty list.
        assertNull(helpCenter.getSectionIds());
        assertEquals(Arrays.asList("x"), helpCenter.getLabelNames());
        assertFalse(helpCenter.isShowConversationsMenuButton());
        assertTrue(helpCenter.isContactUsButtonVisible());
        assertFalse(find(configurations, ArticleConfiguration.class).isContactUsButtonVisible());
        assertEquals(Arrays.asList("t"), find(configurations, RequestConfiguration.class).getTags());

        // An article id with empty remaining arguments passes no RequestConfiguration, and the
        // help-center configuration keeps contact-us visible.
        ZendeskPlugin.showArticle(360077, "{\"ContactUsButtonVisible\":false}", "", "");
        configurations = started(ViewArticleActivity.class);
        assertEquals(Long.valueOf(360077), find(configurations, ArticleConfiguration.class).getArticleId());
        assertFalse(find(configurations, ArticleConfiguration.class).isContactUsButtonVisible());
        assertTrue(find(configurations, HelpCenterConfiguration.class).isContactUsButtonVisible());
        assertNull(find(configurations, RequestConfiguration.class));
    }
}
