package zendesk.support;

/**
 * Stand-in for the Zendesk SDK's comment written by the end user.
 */
public class EndUserComment {
    private String mValue;

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
