package zendesk.core;

import android.content.Context;

/**
 * Stand-in for the Zendesk SDK's core entry point. It keeps the identity and, once initialized,
 * a provider store. No help desk is contacted.
 */
public enum Zendesk {
    INSTANCE;

    private ProviderStore mProviderStore;
    private Identity mIdentity;

    /**
     * Each initialization starts a new provider store.
     */
    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        mProviderStore = new ProviderStore();
    }

    /**
     * Null until init is called.
     */
    public ProviderStore provider() {
        return mProviderStore;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    public Identity getIdentity() {
        return mIdentity;
    }
}
