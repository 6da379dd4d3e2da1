package zendesk.support;

import java.io.Serializable;

/**
 * Stand-in for the Zendesk SDK's custom field: a ticket field id and its value.
 */
public class CustomField implements Serializable {
    private final Long mId;
    private final String mValue;

    public CustomField(Long id, String value) {
        mId = id;
        mValue = value;
    }

    public Long getId() {
        return mId;
    }

    public String getValue() {
        return mValue;
    }
}
