package zendesk.core;

/**
 * Stand-in for the Zendesk SDK's anonymous identity: a user known only by a name identifier.
 */
public final class AnonymousIdentity implements Identity {
    private final String mNameIdentifier;

    private AnonymousIdentity(String nameIdentifier) {
        mNameIdentifier = nameIdentifier;
    }

    public String getNameIdentifier() {
        return mNameIdentifier;
    }

    public static final class Builder {
        private String mNameIdentifier;

        public Builder withNameIdentifier(String nameIdentifier) {
            mNameIdentifier = nameIdentifier;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(mNameIdentifier);
        }
    }
}
