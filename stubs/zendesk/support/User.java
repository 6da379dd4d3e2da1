package zendesk.support;

/**
 * Stand-in for the Zendesk SDK's user: an id and the name the identity gave.
 */
public class User {
    private final Long mId;
    private final String mName;

    User(Long id, String name) {
        mId = id;
        mName = name;
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
