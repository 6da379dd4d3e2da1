package zendesk.support.guide;

import android.content.Context;

import java.util.List;

import zendesk.configurations.Configuration;
import zendesk.configurations.ConfigurationHelper;

/**
 * Stand-in for the Zendesk SDK's article configuration: the article to view, if any, and the
 * contact us button.
 */
public final class ArticleConfiguration implements Configuration {
    private final Long mArticleId;
    private boolean mContactUsButtonVisible = true;

    private ArticleConfiguration(Long articleId) {
        mArticleId = articleId;
    }

    public Long getArticleId() {
        return mArticleId;
    }

    public boolean isContactUsButtonVisible() {
        return mContactUsButtonVisible;
    }

    public static final class Builder {
        private final ArticleConfiguration mConfig;

        Builder(Long articleId) {
            mConfig = new ArticleConfiguration(articleId);
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            mConfig.mContactUsButtonVisible = visible;
            return this;
        }

        public Configuration config() {
            return mConfig;
        }

        public void show(Context context, List<Configuration> configurations) {
            ConfigurationHelper.show(context, ViewArticleActivity.class, mConfig, configurations);
        }
    }
}
