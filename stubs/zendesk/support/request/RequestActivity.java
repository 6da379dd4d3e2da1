package zendesk.support.request;

import android.app.Activity;

/**
 * Stand-in for the Zendesk SDK's request screen: a plain activity whose intent carries its
 * configurations.
 */
public class RequestActivity extends Activity {
    public static RequestConfiguration.Builder builder() {
        return new RequestConfiguration.Builder();
    }
}
