/*
 * Gives a Unity script static entry points to set up the Zendesk SDK, set locale and identity,
 * open the help center, article, ticket form and ticket list screens, and manage push registration
 * and request updates. Screen methods take JSON strings and turn each one into an SDK
 * configuration through the private parse helpers. They then show the screen on the current Unity
 * activity returned by getContext. Asynchronous methods report back by passing JSON built with
 * CallbackData to CoreUtils.performUnityAction on the given UnityAction. initialize sets up
 * Zendesk.INSTANCE and then Support.INSTANCE, which the other methods read.
 */
package com.zendesk.unity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.unity3d.player.UnityPlayer;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import zendesk.configurations.Configuration;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.CustomField;
import zendesk.support.Request;
import zendesk.support.RequestUpdates;
import zendesk.support.Support;
import zendesk.support.guide.ArticleConfiguration;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.HelpCenterConfiguration;
import zendesk.support.guide.ViewArticleActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.request.RequestConfiguration;
import zendesk.support.requestlist.RequestListActivity;

public final class ZendeskPlugin {
    private static final String TAG = "ZendeskPlugin";
    /**
     * Zendesk is initialized first because Support.INSTANCE.init takes Zendesk.INSTANCE as its
     * argument. getContext throws IllegalStateException if there is no Unity activity yet, and
     * then neither SDK is initialized.
     */
    public static void initialize(String zendeskUrl, String applicationId, String oauthClientId) {
        Zendesk.INSTANCE.init(getContext(), zendeskUrl, applicationId, oauthClientId);
        Support.INSTANCE.init(Zendesk.INSTANCE);
    }
    public static void setUserLocale(String languageCode) {
        // The language code goes straight into a Locale with no checking; for example "de" gives a
        // German locale override for help center content.
        Support.INSTANCE.setHelpCenterLocaleOverride(new Locale(languageCode));
    }
    public static void setUserIdentity(String userIdentifier) {
        // Replaces the identity on Zendesk.INSTANCE with an anonymous one that holds only this
        // name identifier.
        Identity identity = new AnonymousIdentity.Builder()
            .withNameIdentifier(userIdentifier)
            .build();
        Zendesk.INSTANCE.setIdentity(identity);
    }
    /**
     * The article and request JSON each add a configuration to the list passed to show only when
     * non-empty. The help center JSON configures the builder that does the showing, and empty
     * strings keep the SDK defaults.
     */
    public static void showHelpCenter(String viewArticleParamsJson, String helpCenterParamsJson, String requestConfigJson) throws JSONException {
        List<Configuration> configurations = new ArrayList<>();
        if (!TextUtils.isEmpty(viewArticleParamsJson)) {
            ArticleConfiguration.Builder builder = ViewArticleActivity.builder();
            builder = parseArticleConfiguration(builder, viewArticleParamsJson);
            configurations.add(builder.config());
        }
        if (!TextUtils.isEmpty(requestConfigJson)) {
            RequestConfiguration.Builder builder = RequestActivity.builder();
            configurations.add(parseRequestConfiguration(builder, requestConfigJson));
        }
        HelpCenterConfiguration.Builder builder = parseHelpCenterConfiguration(helpCenterParamsJson);
        builder.show(ZendeskPlugin.getContext(), configurations);
    }
    /**
     * A non-empty ticketFormIdString is passed to withRequestId. The request JSON is then applied
     * to the same builder, which both produces the configuration and shows the screen.
     */
    public static void showTicketForm(String ticketFormIdString, String requestConfigJson) throws JSONException {
        RequestConfiguration.Builder builder = RequestActivity.builder();
        if (!TextUtils.isEmpty(ticketFormIdString)) {
            builder.withRequestId(ticketFormIdString);
        }
        Configuration config = parseRequestConfiguration(builder, requestConfigJson);
        builder.show(ZendeskPlugin.getContext(), config);
    }
    /**
     * The request settings are built on a RequestActivity builder and passed as configuration to
     * the list screen, which is shown from a separate RequestListActivity builder.
     */
    public static void showTicketList(String requestConfigJson) throws JSONException {
        RequestConfiguration.Builder requestConfigBuilder = RequestActivity.builder();
        Configuration config = parseRequestConfiguration(requestConfigBuilder, requestConfigJson);
        RequestListActivity.builder().show(ZendeskPlugin.getContext(), config);
    }
    /**
     * Here the article builder shows the screen, and the request and help center configurations
     * travel with it in the list.
     */
    public static void showArticle(long articleId, String viewArticleParamsJson, String helpCenterParamsJson, String requestConfigJson) throws JSONException {
        List<Configuration> configurations = new ArrayList<>();
        ArticleConfiguration.Builder builder = ViewArticleActivity.builder(articleId);
        // The help center configuration is always added. Empty JSON leaves the builders unchanged,
        // so defaults apply.
        builder = parseArticleConfiguration(builder, viewArticleParamsJson);
        if (!TextUtils.isEmpty(requestConfigJson)) {
            RequestConfiguration.Builder requestConfigBuilder = RequestActivity.builder();
            configurations.add(parseRequestConfiguration(requestConfigBuilder, requestConfigJson));
        }
        HelpCenterConfiguration.Builder helpCenterConfigBuilder = parseHelpCenterConfiguration(helpCenterParamsJson);
        configurations.add(helpCenterConfigBuilder.config());
        builder.show(ZendeskPlugin.getContext(), configurations);
    }
    /**
     * The result reaches Unity later through the SDK callback. When no Zendesk provider store is
     * available, an error is reported at once and no registration is attempted.
     */
    public static void registerDeviceToken(String deviceToken, final UnityAction callback) {
        zendesk.core.ProviderStore providerStore = Zendesk.INSTANCE.provider();
        if (providerStore == null) {
            CoreUtils.performUnityAction(callback, CallbackData.createStatusError("Push registration provider is null"));
            return;
        }
        providerStore.pushRegistrationProvider().registerWithDeviceIdentifier(deviceToken, new ZendeskCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // The string returned by the SDK is not forwarded; Unity receives only a success
                // status.
                CoreUtils.performUnityAction(callback, CallbackData.createStatusSuccess());
            }
            @Override
            public void onError(ErrorResponse errorResponse) {
                CoreUtils.performUnityAction(callback, CallbackData.createStatusError(errorResponse.getReason()));
            }
        });
    }
    /**
     * Works like registerDeviceToken but takes no token, and reports only success or the SDK's
     * error reason.
     */
    public static void unregisterDeviceToken(final UnityAction callback) {
        zendesk.core.ProviderStore providerStore = Zendesk.INSTANCE.provider();
        if (providerStore == null) {
            CoreUtils.performUnityAction(callback, CallbackData.createStatusError(""));
            return;
        }
        providerStore.pushRegistrationProvider().unregisterDevice(new ZendeskCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                CoreUtils.performUnityAction(callback, CallbackData.createStatusSuccess());
            }
            @Override
            public void onError(ErrorResponse errorResponse) {
                CoreUtils.performUnityAction(callback, CallbackData.createStatusError(errorResponse.getReason()));
            }
        });
    }
    /**
     * Runs two SDK calls in sequence: the device update query starts only after the full request
     * list loads. A failure in either call reaches Unity as a status error carrying that call's
     * reason.
     */
    public static void getUpdatesForDevice(final UnityAction callback) {
        final zendesk.support.ProviderStore providerStore = Support.INSTANCE.provider();
        if (providerStore == null) {
            CoreUtils.performUnityAction(callback, CallbackData.createStatusError("Provider store is null"));
            return;
        }
        providerStore.requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> requests) {
                providerStore.requestProvider().getUpdatesForDevice(new ZendeskCallback<RequestUpdates>() {
                    @Override
                    public void onSuccess(RequestUpdates requestUpdates) {
                        // The result maps each request id key of the updates map to the value
                        // stored for it.
                        JSONObject json = new JSONObject();
                        for (String requestId : requestUpdates.getRequestUpdates().keySet()) {
                            try {
                                json.put(requestId, requestUpdates.getRequestUpdates().get(requestId));
                            } catch (JSONException e) {
                                // A key that fails to serialize is logged and skipped, so the
                                // remaining ids are still sent.
                                Log.e(TAG, "Failed to serialize request id update " + requestId, e);
                            }
                        }
                        CoreUtils.performUnityAction(callback,CallbackData.createResult(json));
                    }
                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        CoreUtils.performUnityAction(callback, CallbackData.createStatusError(errorResponse.getReason()));
                    }
                });
            }
            @Override
            public void onError(ErrorResponse errorResponse) {
                CoreUtils.performUnityAction(callback, CallbackData.createStatusError(errorResponse.getReason()));
            }
        });
    }
    /**
     * Empty input returns a plain HelpCenterActivity builder. Each key is applied only when it is
     * present and not JSON null, so {"ContactUsButtonVisible": null} changes nothing while
     * {"ContactUsButtonVisible": false} calls withContactUsButtonVisible(false). Malformed JSON or
     * a mistyped value throws JSONException to the show method that called this.
     */
    private static HelpCenterConfiguration.Builder parseHelpCenterConfiguration(String helpCenterJson) throws JSONException {
        HelpCenterConfiguration.Builder helpCenterBuilder = HelpCenterActivity.builder();
        if (TextUtils.isEmpty(helpCenterJson)) {
            return helpCenterBuilder;
        }
        JSONObject helpCenterParams = new JSONObject(helpCenterJson);
        if (helpCenterParams.has("ArticlesForCategoryIds") && !helpCenterParams.isNull("ArticlesForCategoryIds")) {
            helpCenterBuilder.withArticlesForCategoryIds(ZendeskUtils.parseJsonLongArray(helpCenterParams.getJSONArray("ArticlesForCategoryIds")));
        }
        if (helpCenterParams.has("ArticlesForSectionIds") && !helpCenterParams.isNull("ArticlesForSectionIds")) {
            helpCenterBuilder.withArticlesForSectionIds(ZendeskUtils.parseJsonLongArray(helpCenterParams.getJSONArray("ArticlesForSectionIds")));
        }
        if (helpCenterParams.has("LabelNames") && !helpCenterParams.isNull("LabelNames")) {
            helpCenterBuilder.withLabelNames(ZendeskUtils.parseJsonStringArray(helpCenterParams.getJSONArray("LabelNames")));
        }
        if (helpCenterParams.has("ContactUsButtonVisible") && !helpCenterParams.isNull("ContactUsButtonVisible")) {
            helpCenterBuilder.withContactUsButtonVisible(helpCenterParams.getBoolean("ContactUsButtonVisible"));
        }
        if (helpCenterParams.has("ShowConversationsMenuButton") && !helpCenterParams.isNull("ShowConversationsMenuButton")) {
            helpCenterBuilder.withShowConversationsMenuButton(helpCenterParams.getBoolean("ShowConversationsMenuButton"));
        }
        return helpCenterBuilder;
    }
    /**
     * Unlike the other parsers, this returns the built Configuration rather than the builder.
     * Settings are still applied to the caller's builder, which is why showTicketForm can show
     * from its own builder afterwards.
     */
    private static Configuration parseRequestConfiguration(RequestConfiguration.Builder requestConfigBuilder, String requestConfigJson) throws JSONException {
        if (TextUtils.isEmpty(requestConfigJson)) {
            return requestConfigBuilder.config();
        }
        JSONObject requestConfig = new JSONObject(requestConfigJson);
        if (requestConfig.has("Tags") && !requestConfig.isNull("Tags")) {
            requestConfigBuilder.withTags(ZendeskUtils.parseJsonStringArray(requestConfig.getJSONArray("Tags")));
        }
        if (requestConfig.has("RequestSubject") && !requestConfig.isNull("RequestSubject")) {
            requestConfigBuilder.withRequestSubject(requestConfig.getString("RequestSubject"));
        }
        // Custom fields are parsed before the ticket form so that they can be attached to it.
        List<CustomField> customFields = null;
        if (requestConfig.has("CustomFields") && !requestConfig.isNull("CustomFields")) {
            customFields = ZendeskUtils.parseJsonCustomFields(requestConfig.getJSONObject("CustomFields"));
        }
        // With a TicketFormId, the fields always go through withTicketForm, using an empty list
        // when none were given; for example {"TicketFormId": 42} calls withTicketForm(42, []).
        // Without a form id, the fields are set only when the list is non-empty.
        if (requestConfig.has("TicketFormId") && !requestConfig.isNull("TicketFormId")) {
            if (customFields == null) {
                customFields = new ArrayList<>();
            }
            requestConfigBuilder.withTicketForm(requestConfig.getLong("TicketFormId"), customFields);
        } else if (customFields != null && customFields.size() > 0) {
            requestConfigBuilder.withCustomFields(customFields);
        }
        return requestConfigBuilder.config();
    }
    /**
     * Only ContactUsButtonVisible is read and other keys are ignored; empty input returns the
     * builder untouched.
     */
    private static ArticleConfiguration.Builder parseArticleConfiguration(ArticleConfiguration.Builder articleConfigBuilder, String articleConfigJson) throws JSONException {
        if (TextUtils.isEmpty(articleConfigJson)) {
            return articleConfigBuilder;
        }
        JSONObject articleConfig = new JSONObject(articleConfigJson);
        if (articleConfig.has("ContactUsButtonVisible") && !articleConfig.isNull("ContactUsButtonVisible")) {
            articleConfigBuilder.withContactUsButtonVisible(articleConfig.getBoolean("ContactUsButtonVisible"));
        }
        return articleConfigBuilder;
    }
    /**
     * initialize and every show method get their Context here. Without a current Unity activity
     * they throw IllegalStateException, and nothing is initialized or shown.
     */
    private static Context getContext() throws IllegalStateException {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new IllegalStateException("Unity activity is null");
        }
        return activity;
    }
}
