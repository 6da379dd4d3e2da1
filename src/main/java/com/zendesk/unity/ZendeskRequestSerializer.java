/*
 * Converts Zendesk requests, comments and comment responses into JSONObjects for Unity. Each
 * public method builds one flat object with chained puts. It hands nested parts to private
 * helpers: the author to serializeUser, and custom fields to serializeCustomFields. The class
 * holds no state, and JSONException from any put reaches the caller.
 */
package com.zendesk.unity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zendesk.support.Comment;
import zendesk.support.CommentResponse;
import zendesk.support.CustomField;
import zendesk.support.Request;
import zendesk.support.User;

/**
 * Writes Zendesk requests and comments as the JSON sent to Unity, with the PascalCase keys the
 * parameters use. A null field leaves its key out.
 */
public final class ZendeskRequestSerializer {
    private ZendeskRequestSerializer() {
        throw new UnsupportedOperationException("Only static usage");
    }
    public static JSONObject serializeRequest(Request request) throws JSONException {
        // Each put returns the same JSONObject, so one expression builds it; Tags and CustomFields
        // come after because they need a null check first.
        JSONObject json = new JSONObject()
                .put("Id", request.getId())
                .put("Status", request.getStatus())
                .put("RequestSubject", request.getSubject())
                .put("RequestDescription", request.getDescription())
                .put("TicketFormId", request.getTicketFormId());
        if (request.getTags() != null) {
            // The list is wrapped as-is, e.g. tags vip and beta become ["vip","beta"].
            json.put("Tags", new JSONArray(request.getTags()));
        }
        if (request.getCustomFields() != null) {
            json.put("CustomFields", serializeCustomFields(request.getCustomFields()));
        }
        return json;
    }
    /**
     * The author is nested under "Author" when one is given.
     */
    public static JSONObject serializeComment(Comment comment, User author) throws JSONException {
        return new JSONObject()
                .put("Id", comment.getId())
                .put("Body", comment.getBody())
                .put("AuthorId", comment.getAuthorId())
                .put("Author", serializeUser(author));
    }
    /**
     * Same shape as serializeComment, plus the RequestId the response reports.
     */
    public static JSONObject serializeCommentResponse(CommentResponse comment, User author) throws JSONException {
        return new JSONObject()
                .put("Id", comment.getId())
                .put("RequestId", comment.getRequestId())
                .put("Body", comment.getBody())
                .put("AuthorId", comment.getAuthorId())
                .put("Author", serializeUser(author));
    }
    private static JSONObject serializeUser(User user) throws JSONException {
        // Returning null makes the caller's put remove "Author", which is how an absent author is
        // left out.
        if (user == null) {
            return null;
        }
        return new JSONObject()
                .put("Id", user.getId())
                .put("Name", user.getName());
    }
    /**
     * The same shape as the "CustomFields" parameter: each field id a key holding its value.
     */
    private static JSONObject serializeCustomFields(List<CustomField> customFields) throws JSONException {
        JSONObject json = new JSONObject();
        for (CustomField field : customFields) {
            // Ids become string keys, e.g. id 360001 gives key "360001"; two fields with one id
            // keep only the last value.
            json.put(String.valueOf(field.getId()), field.getValue());
        }
        return json;
    }
}
