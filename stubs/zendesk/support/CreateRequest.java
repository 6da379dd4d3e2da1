/*
 * Plain fields that the in-memory request provider reads straight back instead of sending them to
 * the help desk.
 */
package zendesk.support;

import java.util.List;

/**
 * Stand-in for the Zendesk SDK's new request: what the end user fills in.
 */
public class CreateRequest {
    private String mSubject;
    private String mDescription;
    private List<String> mTags;
    private List<CustomField> mCustomFields;
    private Long mTicketFormId;

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

    public List<CustomField> getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        mCustomFields = customFields;
    }

    public Long getTicketFormId() {
        return mTicketFormId;
    }

    public void setTicketFormId(Long ticketFormId) {
        mTicketFormId = ticketFormId;
    }
}
