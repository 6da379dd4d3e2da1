/*
 * The fields are read live from the CreateRequest this was made from, so later setter calls show
 * here, unlike the SDK's snapshot of a server reply.
 */
package zendesk.support;

import java.util.List;

/**
 * Stand-in for the Zendesk SDK's request: a created request with its id and status.
 */
public class Request {
    private final String mId;
    private final String mStatus;
    private final CreateRequest mFields;

    Request(String id, String status, CreateRequest fields) {
        mId = id;
        mStatus = status;
        mFields = fields;
    }

    public String getId() {
        return mId;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getSubject() {
        return mFields.getSubject();
    }

    public String getDescription() {
        return mFields.getDescription();
    }

    public List<String> getTags() {
        return mFields.getTags();
    }

    public Long getTicketFormId() {
        return mFields.getTicketFormId();
    }

    public List<CustomField> getCustomFields() {
        return mFields.getCustomFields();
    }
}
