package zendesk.support;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;

/**
 * Stand-in for the Zendesk SDK's request provider. Requests, comments and users are kept in
 * memory in place of the help desk, and every answer is computed from them. Comments are written
 * by the user of the current Zendesk identity, who has read them; a request's update count is the
 * number of its comments past the count last marked as read.
 */
public class RequestProvider {
    private static final String STATUS_NEW = "new";

    private final Zendesk mZendesk;
    private final Map<String, Request> mRequests = new LinkedHashMap<>();
    private final Map<String, List<CommentResponse>> mComments = new HashMap<>();
    private final Map<String, Integer> mCommentsRead = new HashMap<>();
    private final List<User> mUsers = new ArrayList<>();
    private long mNextId = 1;

    RequestProvider(Zendesk zendesk) {
        mZendesk = zendesk;
    }

    public void createRequest(CreateRequest createRequest, ZendeskCallback<Request> callback) {
        String id = String.valueOf(mNextId++);
        Request request = new Request(id, STATUS_NEW, createRequest);
        mRequests.put(id, request);
        mComments.put(id, new ArrayList<CommentResponse>());
        mCommentsRead.put(id, 0);
        // The description is the request's first comment.
        if (createRequest.getDescription() != null) {
            addComment(id, createRequest.getDescription());
        }
        callback.onSuccess(request);
    }

    public void getAllRequests(ZendeskCallback<List<Request>> callback) {
        callback.onSuccess(new ArrayList<>(mRequests.values()));
    }

    public void getRequest(String requestId, ZendeskCallback<Request> callback) {
        if (!mRequests.containsKey(requestId)) {
            callback.onError(notFound(requestId));
            return;
        }
        callback.onSuccess(mRequests.get(requestId));
    }

    /**
     * The status may list several statuses separated by commas.
     */
    public void getRequests(String status, ZendeskCallback<List<Request>> callback) {
        List<String> statuses = Arrays.asList(String.valueOf(status).split(","));
        List<Request> requests = new ArrayList<>();
        for (Request request : mRequests.values()) {
            if (statuses.contains(request.getStatus())) {
                requests.add(request);
            }
        }
        callback.onSuccess(requests);
    }

    public void addComment(String requestId, EndUserComment comment, ZendeskCallback<Comment> callback) {
        if (!mRequests.containsKey(requestId)) {
            callback.onError(notFound(requestId));
            return;
        }
        CommentResponse added = addComment(requestId, comment.getValue());
        callback.onSuccess(new Comment(added.getId(), added.getBody(), added.getAuthorId()));
    }

    public void getComments(String requestId, ZendeskCallback<CommentsResponse> callback) {
        if (!mRequests.containsKey(requestId)) {
            callback.onError(notFound(requestId));
            return;
        }
        callback.onSuccess(new CommentsResponse(new ArrayList<>(mComments.get(requestId)), new ArrayList<>(mUsers)));
    }

    public void markRequestAsRead(String requestId, int commentCount) {
        mCommentsRead.put(requestId, commentCount);
    }

    /**
     * Every comment of the request counts as unread again.
     */
    public void markRequestAsUnread(String requestId) {
        mCommentsRead.put(requestId, 0);
    }

    /**
     * Only requests with unread comments are listed.
     */
    public void getUpdatesForDevice(ZendeskCallback<RequestUpdates> callback) {
        Map<String, Integer> updates = new HashMap<>();
        for (String requestId : mRequests.keySet()) {
            int unread = mComments.get(requestId).size() - mCommentsRead.get(requestId);
            if (unread > 0) {
                updates.put(requestId, unread);
            }
        }
        callback.onSuccess(new RequestUpdates(updates));
    }

    private CommentResponse addComment(String requestId, String body) {
        User author = currentUser();
        CommentResponse comment = new CommentResponse(mNextId++, requestId, body, author == null ? null : author.getId());
        mComments.get(requestId).add(comment);
        mCommentsRead.put(requestId, mCommentsRead.get(requestId) + 1);
        return comment;
    }

    /**
     * The user of the current identity, added on first use. Null when no identity is set.
     */
    private User currentUser() {
        Identity identity = mZendesk.getIdentity();
        if (!(identity instanceof AnonymousIdentity)) {
            return null;
        }
        String name = ((AnonymousIdentity) identity).getNameIdentifier();
        for (User user : mUsers) {
            if (Objects.equals(user.getName(), name)) {
                return user;
            }
        }
        User user = new User(mNextId++, name);
        mUsers.add(user);
        return user;
    }

    private static ErrorResponse notFound(String requestId) {
        return new ErrorResponse("Request " + requestId + " not found", 404, null, true);
    }
}
