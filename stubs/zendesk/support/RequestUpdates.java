package zendesk.support;

import java.util.Map;

/**
 * Stand-in for the Zendesk SDK's request updates: request id to unread comment count.
 */
public class RequestUpdates {
    private final Map<String, Integer> mRequestUpdates;

    RequestUpdates(Map<String, Integer> requestUpdates) {
        mRequestUpdates = requestUpdates;
    }

    public Map<String, Integer> getRequestUpdates() {
        return mRequestUpdates;
    }
}
