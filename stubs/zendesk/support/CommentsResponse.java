package zendesk.support;

import java.util.List;

/**
 * Stand-in for the Zendesk SDK's comment list: the comments and the users who wrote them.
 */
public class CommentsResponse {
    private final List<CommentResponse> mComments;
    private final List<User> mUsers;

    CommentsResponse(List<CommentResponse> comments, List<User> users) {
        mComments = comments;
        mUsers = users;
    }

    public List<CommentResponse> getComments() {
        return mComments;
    }

    public List<User> getUsers() {
        return mUsers;
    }
}
