package zendesk.support.requestlist;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

import zendesk.configurations.Configuration;
import zendesk.configurations.ConfigurationHelper;

/**
 * Stand-in for the Zendesk SDK's request list screen: a plain activity whose intent carries the
 * configurations it was shown with.
 */
public class RequestListActivity extends Activity {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public void show(Context context, Configuration... configurations) {
            ConfigurationHelper.show(context, RequestListActivity.class, null, Arrays.asList(configurations));
        }
    }
}
