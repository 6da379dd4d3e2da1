package zendesk.support.request;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import zendesk.configurations.Configuration;
import zendesk.configurations.ConfigurationHelper;
import zendesk.support.CustomField;

/**
 * Stand-in for the Zendesk SDK's request configuration: the request id, subject, tags, ticket
 * form and custom fields the request screen is started with.
 */
public final class RequestConfiguration implements Configuration {
    private String mRequestId;
    private String mRequestSubject;
    private List<String> mTags;
    private Long mTicketFormId;
    private List<CustomField> mCustomFields;

    public String getRequestId() {
        return mRequestId;
    }

    public String getRequestSubject() {
        return mRequestSubject;
    }

    public List<String> getTags() {
        return mTags;
    }

    public Long getTicketFormId() {
        return mTicketFormId;
    }

    public List<CustomField> getCustomFields() {
        return mCustomFields;
    }

    public static final class Builder {
        private final RequestConfiguration mConfig = new RequestConfiguration();

        public Builder withRequestId(String requestId) {
            mConfig.mRequestId = requestId;
            return this;
        }

        public Builder withRequestSubject(String requestSubject) {
            mConfig.mRequestSubject = requestSubject;
            return this;
        }

        public Builder withTags(List<String> tags) {
            mConfig.mTags = tags;
            return this;
        }

        public Builder withTicketForm(long ticketFormId, List<CustomField> customFields) {
            mConfig.mTicketFormId = ticketFormId;
            mConfig.mCustomFields = customFields;
            return this;
        }

        public Builder withCustomFields(List<CustomField> customFields) {
            mConfig.mCustomFields = customFields;
            return this;
        }

        public Configuration config() {
            return mConfig;
        }

        public void show(Context context, Configuration... configurations) {
            ConfigurationHelper.show(context, RequestActivity.class, mConfig, Arrays.asList(configurations));
        }
    }
}
