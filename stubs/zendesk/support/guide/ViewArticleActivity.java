package zendesk.support.guide;

import android.app.Activity;

/**
 * Stand-in for the Zendesk SDK's article screen: a plain activity whose intent carries its
 * configurations.
 */
public class ViewArticleActivity extends Activity {
    public static ArticleConfiguration.Builder builder() {
        return new ArticleConfiguration.Builder(null);
    }

    public static ArticleConfiguration.Builder builder(long articleId) {
        return new ArticleConfiguration.Builder(articleId);
    }
}
