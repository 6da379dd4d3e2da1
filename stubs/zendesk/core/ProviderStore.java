package zendesk.core;

/**
 * Stand-in for the Zendesk SDK's core provider store.
 */
public class ProviderStore {
    private final PushRegistrationProvider mPushRegistrationProvider = new PushRegistrationProvider();

    public PushRegistrationProvider pushRegistrationProvider() {
        return mPushRegistrationProvider;
    }
}
