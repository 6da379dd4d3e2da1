/*
 * Lets Unity create requests, add comments, read requests and comments, and mark requests read or
 * unread through the Zendesk Support request provider. Each asynchronous method hands the SDK a
 * ZendeskUnityCallback paired with an inline converter. The converter turns the SDK result into a
 * JSONObject through ZendeskRequestSerializer, and the callback delivers that JSON to the
 * UnityAction. Every method gets the provider through getProvider. When Support has no provider
 * store, getProvider throws to the caller instead of reporting through the callback.
 */
package com.zendesk.unity;

import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zendesk.support.Comment;
import zendesk.support.CommentResponse;
import zendesk.support.CommentsResponse;
import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.EndUserComment;
import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.RequestProvider;
import zendesk.support.Support;
import zendesk.support.User;

public final class ZendeskRequestProvider {
    /**
     * The comment text is wrapped in an EndUserComment, and the created Comment comes back
     * serialized as the Result.
     */
    public static void addComment(String requestId, String comment, final UnityAction callback) {
        EndUserComment endUserComment = new EndUserComment();
        endUserComment.setValue(comment);
        getProvider().addComment(requestId, endUserComment, new ZendeskUnityCallback<Comment>(callback, new ZendeskUnityConverter<Comment>() {
            @Override
            public JSONObject convert(Comment comment) throws JSONException {
                return ZendeskRequestSerializer.serializeComment(comment, null);
            }
        }));
    }
    /**
     * Copies optional keys from the JSON into a CreateRequest, skipping keys that are absent or
     * JSON null. Invalid JSON or a mistyped value stops here and is reported as a status error
     * before any request is sent; with a null callback the error is dropped.
     */
    public static void createRequest(String requestParamsJson, final UnityAction callback) {
        try {
            JSONObject requestParams = new JSONObject(requestParamsJson);
            CreateRequest createRequest = new CreateRequest();
            if (requestParams.has("RequestSubject") && !requestParams.isNull("RequestSubject")) {
                createRequest.setSubject(requestParams.getString("RequestSubject"));
            }
            if (requestParams.has("RequestDescription") && !requestParams.isNull("RequestDescription")) {
                createRequest.setDescription(requestParams.getString("RequestDescription"));
            }
            if (requestParams.has("Tags") && !requestParams.isNull("Tags")) {
                createRequest.setTags(ZendeskUtils.parseJsonStringArray(requestParams.getJSONArray("Tags")));
            }
            if (requestParams.has("CustomFields") && !requestParams.isNull("CustomFields")) {
                List<CustomField> customFields = ZendeskUtils.parseJsonCustomFields(requestParams.getJSONObject("CustomFields"));
                // An empty custom field object leaves the request's custom fields unset.
                if (customFields != null && customFields.size() > 0) {
                    createRequest.setCustomFields(customFields);
                }
            }
            if (requestParams.has("TicketFormId") && !requestParams.isNull("TicketFormId")) {
                createRequest.setTicketFormId(requestParams.getLong("TicketFormId"));
            }
            getProvider().createRequest(createRequest, new ZendeskUnityCallback<Request>(callback, new ZendeskUnityConverter<Request>() {
                @Override
                public JSONObject convert(Request request) throws JSONException {
                    return ZendeskRequestSerializer.serializeRequest(request);
                }
            }));
        } catch (JSONException e) {
            if (callback != null) {
                CoreUtils.performUnityAction(callback, CallbackData.createStatusError("JSON parsing error "+e.getMessage()));
            }
        }
    }
    /**
     * Results arrive as {"Requests": [...]}, with one serialized request per element in list
     * order. A null list makes the converter return null.
     */
    public static void getAllRequests(final UnityAction callback) {
        getProvider().getAllRequests(new ZendeskUnityCallback<List<Request>>(callback, new ZendeskUnityConverter<List<Request>>() {
            @Override
            public JSONObject convert(List<Request> requestList) throws JSONException {
                if (requestList == null) {
                    return null;
                }
                JSONArray requests = new JSONArray();
                for (int i = 0; i < requestList.size(); i++) {
                    requests.put(ZendeskRequestSerializer.serializeRequest(requestList.get(i)));
                }
                return new JSONObject().put("Requests", requests);
            }
        }));
    }
    /**
     * Each comment's author is found by a linear scan of the response's users for a matching
     * getAuthorId, so the cost grows with comments times users. When the id is null or no user
     * matches, the serializer receives a null author.
     */
    public static void getComments(String requestId, final UnityAction callback) {
        getProvider().getComments(requestId, new ZendeskUnityCallback<CommentsResponse>(callback, new ZendeskUnityConverter<CommentsResponse>() {
            @Override
            public JSONObject convert(CommentsResponse commentsResponse) throws JSONException {
                if (commentsResponse == null) {
                    return null;
                }
                JSONArray comments = new JSONArray();
                for (int i = 0; i < commentsResponse.getComments().size(); i++) {
                    CommentResponse commentResponse = commentsResponse.getComments().get(i);
                    User author = null;
                    if (commentResponse.getAuthorId() != null) {
                        for (User u : commentsResponse.getUsers()) {
                            if (commentResponse.getAuthorId().equals(u.getId())) {
                                author = u;
                                break;
                            }
                        }
                    }
                    JSONObject commentJson = ZendeskRequestSerializer.serializeCommentResponse(commentResponse, author);
                    comments.put(commentJson);
                }
                return new JSONObject().put("Comments", comments);
            }
        }));
    }
    public static void getRequest(String requestId, final UnityAction callback) {
        getProvider().getRequest(requestId, new ZendeskUnityCallback<Request>(callback, new ZendeskUnityConverter<Request>() {
            @Override
            public JSONObject convert(Request request) throws JSONException {
                return ZendeskRequestSerializer.serializeRequest(request);
            }
        }));
    }
    /**
     * Produces the same output shape as getAllRequests, but the status string is passed unchanged
     * to the provider to filter requests.
     */
    public static void getRequestsByStatus(String status, final UnityAction callback) {
        getProvider().getRequests(status, new ZendeskUnityCallback<List<Request>>(callback, new ZendeskUnityConverter<List<Request>>() {
            @Override
            public JSONObject convert(List<Request> requests) throws JSONException {
                if (requests == null) {
                    return null;
                }
                JSONArray requestsJson = new JSONArray();
                for (int i = 0; i < requests.size(); i++) {
                    requestsJson.put(ZendeskRequestSerializer.serializeRequest(requests.get(i)));
                }
                return new JSONObject().put("Requests", requestsJson);
            }
        }));
    }
    /**
     * Takes no callback, so Unity gets no confirmation of this or of markRequestAsUnread.
     */
    public static void markRequestAsRead(String requestId, int numberOfCommentsReadUp) {
        getProvider().markRequestAsRead(requestId, numberOfCommentsReadUp);
    }
    public static void markRequestAsUnread(String requestId) {
        getProvider().markRequestAsUnread(requestId);
    }
    private static RequestProvider getProvider() {
        ProviderStore providerStore = Support.INSTANCE.provider();
        // A missing provider store becomes a NullPointerException with this message, thrown before
        // any callback is created.
        Objects.requireNonNull(providerStore, "Support provider is null");
        return providerStore.requestProvider();
    }
}
