package zendesk.support.guide;

import android.content.Context;

import java.util.List;

import zendesk.configurations.Configuration;
import zendesk.configurations.ConfigurationHelper;

/**
 * Stand-in for the Zendesk SDK's help center configuration: the filters and buttons the help
 * center screen is started with.
 */
public final class HelpCenterConfiguration implements Configuration {
    private List<Long> mCategoryIds;
    private List<Long> mSectionIds;
    private List<String> mLabelNames;
    private boolean mContactUsButtonVisible = true;
    private boolean mShowConversationsMenuButton = true;

    public List<Long> getCategoryIds() {
        return mCategoryIds;
    }

    public List<Long> getSectionIds() {
        return mSectionIds;
    }

    public List<String> getLabelNames() {
        return mLabelNames;
    }

    public boolean isContactUsButtonVisible() {
        return mContactUsButtonVisible;
    }

    public boolean isShowConversationsMenuButton() {
        return mShowConversationsMenuButton;
    }

    public static final class Builder {
        private final HelpCenterConfiguration mConfig = new HelpCenterConfiguration();

        public Builder withArticlesForCategoryIds(List<Long> categoryIds) {
            mConfig.mCategoryIds = categoryIds;
            return this;
        }

        public Builder withArticlesForSectionIds(List<Long> sectionIds) {
            mConfig.mSectionIds = sectionIds;
            return this;
        }

        public Builder withLabelNames(List<String> labelNames) {
            mConfig.mLabelNames = labelNames;
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            mConfig.mContactUsButtonVisible = visible;
            return this;
        }

        public Builder withShowConversationsMenuButton(boolean show) {
            mConfig.mShowConversationsMenuButton = show;
            return this;
        }

        public Configuration config() {
            return mConfig;
        }

        public void show(Context context, List<Configuration> configurations) {
            ConfigurationHelper.show(context, HelpCenterActivity.class, mConfig, configurations);
        }
    }
}
