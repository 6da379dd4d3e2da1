package zendesk.support;

import java.util.Locale;

import zendesk.core.Zendesk;

/**
 * Stand-in for the Zendesk SDK's support entry point. Once initialized from an initialized
 * Zendesk, it gives a provider store whose requests are kept in memory.
 */
public enum Support {
    INSTANCE;

    private ProviderStore mProviderStore;
    private Locale mHelpCenterLocaleOverride;

    /**
     * Each initialization starts a new, empty request store. Before Zendesk is initialized the
     * provider store stays null.
     */
    public void init(Zendesk zendesk) {
        mProviderStore = zendesk.provider() == null ? null : new ProviderStore(new RequestProvider(zendesk));
    }

    /**
     * Null until init is called.
     */
    public ProviderStore provider() {
        return mProviderStore;
    }

    public void setHelpCenterLocaleOverride(Locale locale) {
        mHelpCenterLocaleOverride = locale;
    }
}
