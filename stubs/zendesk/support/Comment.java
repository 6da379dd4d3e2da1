package zendesk.support;

/**
 * Stand-in for the Zendesk SDK's comment as added to a request.
 */
public class Comment {
    private final Long mId;
    private final String mBody;
    private final Long mAuthorId;

    Comment(Long id, String body, Long authorId) {
        mId = id;
        mBody = body;
        mAuthorId = authorId;
    }

    public Long getId() {
        return mId;
    }

    public String getBody() {
        return mBody;
    }

    public Long getAuthorId() {
        return mAuthorId;
    }
}
