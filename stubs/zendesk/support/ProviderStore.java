package zendesk.support;

/**
 * Stand-in for the Zendesk SDK's support provider store.
 */
public class ProviderStore {
    private final RequestProvider mRequestProvider;

    ProviderStore(RequestProvider requestProvider) {
        mRequestProvider = requestProvider;
    }

    public RequestProvider requestProvider() {
        return mRequestProvider;
    }
}
