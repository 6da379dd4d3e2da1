/*
 * Filled by the in-memory request provider, not taken from a help desk reply.
 */
package zendesk.support;

/**
 * Stand-in for the Zendesk SDK's comment as listed for a request.
 */
public class CommentResponse {
    private final Long mId;
    private final String mRequestId;
    private final String mBody;
    private final Long mAuthorId;

    CommentResponse(Long id, String requestId, String body, Long authorId) {
        mId = id;
        mRequestId = requestId;
        mBody = body;
        mAuthorId = authorId;
    }

    public Long getId() {
        return mId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getBody() {
        return mBody;
    }

    public Long getAuthorId() {
        return mAuthorId;
    }
}
